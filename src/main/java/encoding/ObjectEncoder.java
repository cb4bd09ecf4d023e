package encoding;

import java.io.IOException;

/**
 * Declares a single encode call that takes the object and an untyped context, reporting failures
 * as IOException.
 */
public interface ObjectEncoder<T> {

  void encode(Object object, Object ctx) throws IOException;
}
