package encoding;

import java.io.IOException;

/**
 * Takes a single string or boolean value; add returns a context for chaining.
 */
public interface ValueEncoderContext {
  ValueEncoderContext add(String value) throws IOException;

  ValueEncoderContext add(boolean value) throws IOException;
}
