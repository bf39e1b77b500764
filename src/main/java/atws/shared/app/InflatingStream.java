/*
 * Supplies deflate decompression for compressed payloads. registerInflater installs a factory, so
 * CompressedSource creates an InflatingStream for each byte array; its single InflaterInputStream
 * wraps the source input.
 */
package atws.shared.app;

import app.text.CompressedSource;
import app.text.Decompressor;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decompresses deflated data from the underlying input.
 */

public class InflatingStream extends CompressedSource {

    public final InflaterInputStream inflater;

    public InflatingStream(byte[] data) {
        super(data);
        inflater = new InflaterInputStream(getInput());
    }

    // decompression entry point
    @Override
    public InputStream openStream() {
        // The same stream comes back on every call, so all callers share its read position.
        return inflater;
    }

    public static class InflatingStreamFactory implements Factory {
        public InflatingStreamFactory() {}

        @Override
        public Decompressor create(byte[] data) {
            return new InflatingStream(data);
        }
    }

    public static void registerInflater() {
        CompressedSource.setFactory(new InflatingStreamFactory());
    }
}
