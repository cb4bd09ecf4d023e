package encoding;

import java.io.IOException;

/**
 * Accepts named fields as objects, ints or longs; each add returns a context, so calls can be
 * chained.
 */
public interface ObjectEncoderContext {

  ObjectEncoderContext add(FieldDescriptor name, Object value) throws IOException;

  ObjectEncoderContext add(FieldDescriptor name, int value) throws IOException;

  ObjectEncoderContext add(FieldDescriptor name, long value) throws IOException;
}
