package encoding;

import java.io.IOException;

/**
 * Encodes one value into an untyped context, reporting failures as IOException.
 */
public interface ValueEncoder<T> {
  void encode(Object value, Object ctx) throws IOException;
}
