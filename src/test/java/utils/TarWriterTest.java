package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class TarWriterTest {
    @Test
    public void writesAnEntryThatATarReaderAccepts() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TarWriter writer = new TarWriter(out);
        byte[] data = "hello tar".getBytes(StandardCharsets.US_ASCII);

        writer.writeBytes(data, "log.txt");
        writer.finish();

        byte[] tar = out.toByteArray();
        // a header block, one data block padded with zeros, two zero blocks
        assertEquals(4 * 512, tar.length);
        assertEquals("log.txt", field(tar, 0, 100));
        assertEquals(data.length, Long.parseLong(field(tar, 124, 12), 8));
        assertEquals("hello tar", new String(tar, 512, data.length, StandardCharsets.US_ASCII));
        // the checksum: the sum of the header bytes with the checksum field taken as spaces
        long sum = 0;
        for (int i = 0; i < 512; i++) {
            sum += (i >= 148 && i < 156) ? ' ' : (tar[i] & 0xff);
        }
        assertEquals(sum, Long.parseLong(field(tar, 148, 8), 8));
    }

    @Test
    public void gathersShortReadsIntoWholeBlocks() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[600];
        Arrays.fill(data, (byte) 'x');
        // a stream that yields at most 100 bytes a read, as a network or inflating stream may
        InputStream trickle = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };

        TarWriter writer = new TarWriter(out);
        writer.writeEntry(trickle, data.length, "log.txt", 0);
        writer.finish();

        byte[] tar = out.toByteArray();
        // a header block, two data blocks holding the 600 bytes together, two zero blocks
        assertEquals(5 * 512, tar.length);
        assertArrayEquals(data, Arrays.copyOfRange(tar, 512, 512 + data.length));
    }

    private static String field(byte[] tar, int offset, int length) {
        return new String(tar, offset, length, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
    }
}
