/*
 * Abstract base for decompressors that read from an in-memory byte array. Subclasses supply
 * openStream, and readInto drains that stream into an output buffer in 128-byte chunks. Instances
 * are made through the static create, which hands the bytes to the Factory installed with
 * setFactory. setFactory must run before create, or the null factory throws.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import utils.CommonUtils2;

public abstract class CompressedSource implements Decompressor {
  public static Factory factory;

  public final ByteArrayInputStream input;

  public interface Factory {
    Decompressor create(byte[] paramArrayOfbyte);
  }

  public static void setFactory(Factory paramFactory) { factory = paramFactory; }

  public static Decompressor create(byte[] paramArrayOfbyte) { return factory.create(paramArrayOfbyte); }

  public CompressedSource(byte[] paramArrayOfbyte) { this.input = new ByteArrayInputStream(paramArrayOfbyte); }

  public abstract InputStream openStream();

  // Returns -1 when the stream is empty from the start.
  @Override
  public int readInto(ByteArrayOutputStream paramByteArrayOutputStream) throws IOException {
    try {
      InputStream inputStream = openStream();
      byte[] arrayOfByte = new byte[128];
      int i = inputStream.read(arrayOfByte);
      if (i != -1) {
        paramByteArrayOutputStream.write(arrayOfByte, 0, i);
      } 
      int j = 0;
      // After the first read, reading continues only while available() reports bytes. The returned
      // count is the sum of every chunk written.
      while (inputStream.available() != 0 && j != -1) {
        j = inputStream.read(arrayOfByte);
        if (j != -1) {
          i += j;
          paramByteArrayOutputStream.write(arrayOfByte, 0, j);
        } 
      } 
      inputStream.close();
      return i;
    } catch (IOException iOException) {
      CommonUtils2.logErrorMessage("Error decompressing: " + iOException);
      throw iOException;
    } 
  }

  public ByteArrayInputStream getInput() { return this.input; }

  @Override
  public void skip(int paramInt) {
    try {
      this.input.skip(paramInt);
    } catch (Exception exception) {
      CommonUtils2.logErrorMessage("Error: could not skip bytes - " + exception);
    } 
  }
}
