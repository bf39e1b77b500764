/*
 * Contract for writing decoded bytes into a buffer and skipping input.
 */
package app.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface Decompressor {
  int readInto(ByteArrayOutputStream paramByteArrayOutputStream) throws IOException;

  void skip(int paramInt);
}
