/*
 * Writes a tar archive to an output stream. writeEntry emits, for each file, a 512-byte header
 * from buildHeader followed by the data padded to whole 512-byte blocks. finish then writes two
 * zero blocks and closes the stream, so no entry may be written after it.
 */
package utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarWriter {

    public OutputStream m_os;
    /**
     * Digit table for toRadixString; with bits = 3 only '0' to '7' are reached.
     */
    public final static char[] DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'y', 'z',
    };

    /**
     * Sums the bytes as signed Java bytes, with the checksum field already holding spaces. The
     * octal text is right-aligned to end at index 5, leaving index 6 a space and index 7 a NUL.
     * For example, a sum of 4000 is "7640", placed at 8 - 4 - 2 = 2.
     */
    public static void writeChecksum(byte[] header, byte[] checksum) {
        int sum = 0;
        for (int i = 0; i < header.length; i++) {
            sum += header[i];
        }

        String octalSum = Integer.toOctalString(sum);

        copyInto(checksum, octalSum.getBytes(), 8 - octalSum.length() - 2);

        // final char of checksum must be \0 according to spec
        checksum[checksum.length - 1] = 0;
    }

    /**
     * Copies only as far as dst has room and drops the rest, so a filename longer than 100 bytes
     * is cut off silently.
     */
    public static void copyInto(byte[] dst, byte[] src, int offset) {
        for (int i = 0; i < src.length; i++) {
            if (offset + i >= dst.length) {
                break;
            }
            dst[offset + i] = src[i];
        }
    }

    /**
     * Unsigned conversion in radix 2^bits; the do-while makes 0 produce "0". With bits = 3, 1000
     * becomes "1750", since 1*512 + 7*64 + 5*8 + 0 = 1000.
     */
    public static String toRadixString(long value, int bits) {
        char[] buf = new char[64];
        int charPos = buf.length;
        int radix = 1 << bits;
        long mask = radix - 1;
        do {
            buf[--charPos] = DIGITS[(int) (value & mask)];
            value >>>= bits;
        } while (value != 0);
        return new String(buf, charPos, (buf.length - charPos));
    }

    /**
     * Field offsets are name 0, mode 100, uid 108, gid 116, size 124, mtime 136, checksum 148 and
     * type flag 156, where '0' marks a regular file. Numeric fields are space-filled with the
     * octal right-aligned to end one byte before the field end: a 1000-byte file puts "1750" at 12
     * - 4 - 1 = 7. At most 11 octal digits fit.
     */
    public static byte[] buildHeader(String filename, long fileSize, long timeStamp) {
        byte[] header = new byte[512];
        byte[] name = new byte[100];
        byte[] uid = new byte[]{0x20, 0x20, 0x20, 0x20, 0x20, '0', 0x20, 0x00};
        byte[] gid = new byte[]{0x20, 0x20, 0x20, 0x20, 0x20, '0', 0x20, 0x00};
        byte[] fsize = new byte[12];
        byte[] modTime = new byte[12];
        byte[] checksum = new byte[8];

        copyInto(name, filename.getBytes(), 0);

        // Name
        copyInto(header, name, 0);

        // Mode
        copyInto(header, new byte[]{0x20, 0x20, 0x20, '7', '7', '7', 0x20, 0x00}, 100);

        // Uid
        copyInto(header, uid, 108);

        // Gid
        copyInto(header, gid, 116);

        // Fsize
        String octalString = toRadixString(fileSize, 3);
        fill(fsize, (byte) 0x20);
        copyInto(fsize, octalString.getBytes(), 12 - octalString.length() - 1);
        copyInto(header, fsize, 124);

        // Mod time
        octalString = toRadixString(timeStamp, 3);
        fill(modTime, (byte) 0x20);
        copyInto(modTime, octalString.getBytes(), 12 - octalString.length() - 1);
        copyInto(header, modTime, 136);

        // Checksum
        header[156] = '0';

        // The checksum must be computed with this field as spaces and with the type flag already
        // set, so both are written first and the real value is copied over afterwards.
        fill(checksum, (byte) 0x20);
        copyInto(header, checksum, 148);

        writeChecksum(header, checksum);
        copyInto(header, checksum, 148);

        return header;
    }

    public static void fill(byte[] arr, byte value) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    /**
     * The header is built from fileSize alone, while the body is whatever data yields, so the two
     * must agree or later entries fall out of block alignment. The stream is closed even when
     * writing fails.
     */
    public final void writeEntry(InputStream data, long fileSize, String filename, long timeStamp) throws IOException {

        try {
            byte[] header = buildHeader(filename,fileSize,timeStamp);

            m_os.write(header);
            m_os.flush();

            copyStream(data);
        } finally {
            data.close();
        }
    }

    public void writeSimpleEntry(InputStream data, long fileSize, String filename) throws IOException {
        writeEntry( data, fileSize, filename, 0);
    }

    public void writeBytes(byte[] data, String filename) throws IOException {
        ByteArrayInputStream delegate = new ByteArrayInputStream(data);
        writeEntry( delegate, data.length, filename, 0);
    }

    /**
     * Two zero blocks mark the end of the archive. The underlying stream is closed here too.
     */
    public void finish() throws IOException {
        byte[] footer = new byte[512];
        m_os.write(footer);
        m_os.write(footer);
        m_os.flush();
        m_os.close();
    }

    /**
     * Every write is a full 512-byte block: short reads are gathered until the block is full, and
     * the buffer is zeroed after each write so the last block has zero padding behind the data.
     */
    public final void copyStream(InputStream data) throws IOException {
        byte[] buf = new byte[512];
        int filled = 0;
        int n;
        while ((n = data.read(buf, filled, buf.length - filled)) != -1) {
            filled += n;
            if (filled < buf.length) {
                continue;
            }
            m_os.write(buf);
            m_os.flush();
            fill(buf, (byte) 0);
            filled = 0;
        }
        // A 1000-byte stream gives one full block, then a second holding 488 bytes followed by 24
        // zeros. An empty stream writes nothing.
        if (filled > 0) {
            m_os.write(buf);
            m_os.flush();
        }
    }

    public TarWriter(OutputStream os) {
        m_os = os;
    }
}
