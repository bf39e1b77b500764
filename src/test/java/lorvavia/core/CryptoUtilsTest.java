package lorvavia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CryptoUtilsTest {
    @Test
    public void padToBlock16LeftPadsWithZeros() {
        byte[] padded = CryptoUtils.padToBlock16(new byte[]{1, 2, 3});
        assertEquals(16, padded.length);
        for (int i = 0; i < 13; i++) {
            assertEquals(0, padded[i]);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, java.util.Arrays.copyOfRange(padded, 13, 16));

        byte[] block = new byte[16];
        assertSame(block, CryptoUtils.padToBlock16(block));
        assertEquals(32, CryptoUtils.padToBlock16(new byte[17]).length);
    }

    @Test
    public void stripLeadingZeroDropsEveryLeadingZeroByte() {
        assertArrayEquals(new byte[]{5, 0}, CryptoUtils.stripLeadingZero(new byte[]{0, 0, 5, 0}));
        byte[] noZero = {5, 0};
        assertSame(noZero, CryptoUtils.stripLeadingZero(noZero));
        assertEquals(0, CryptoUtils.stripLeadingZero(new byte[]{0, 0}).length);
        assertEquals(0, CryptoUtils.stripLeadingZero(new byte[0]).length);
    }

    @Test
    public void hexConversions() {
        assertEquals("00ff7f0a", CryptoUtils.bytesToHex(new byte[]{0, (byte) 0xff, 0x7f, 0x0a}));
        // BigInteger keeps a sign byte in front of a high first digit
        assertArrayEquals(new byte[]{0, (byte) 0xff}, CryptoUtils.hexToBytes("ff"));
        assertEquals("0000000000000000000000000000000000414243", CryptoUtils.utf8ToHex("ABC"));
        assertArrayEquals(new byte[]{3, 0}, CryptoUtils.xorBytes(new byte[]{1, 2, 9}, new byte[]{2, 2, 9}, 2));
    }

    @Test
    public void digestHashesTheDataWithoutLeadingZeros() {
        assertArrayEquals(CryptoUtils.digest("SHA-1", "abc".getBytes()),
                CryptoUtils.digest("SHA-1", new byte[]{0, 0, 'a', 'b', 'c'}));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoUtils.bytesToHex(CryptoUtils.digest("SHA-1", "abc".getBytes())));
    }
}
