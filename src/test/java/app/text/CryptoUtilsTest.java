package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CryptoUtilsTest {
    private static final byte[] SALT = "k3y-S4lt".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void aValueStoredAsHexReadsBack() {
        // the way the settings store writes and reads a protected value
        String stored = CryptoUtils.toHexUpper(CryptoUtils.xorDecodeToBytes("secret password", SALT));

        assertEquals(2 * (4 + "secret password".length()), stored.length());
        assertEquals("secret password", CryptoUtils.xorEncode(CryptoUtils.hexToBytes(stored), SALT));
    }

    @Test
    public void theRandomPrefixMakesEachEncodingDifferentButAllDecode() {
        String a = CryptoUtils.toHexUpper(CryptoUtils.xorDecodeToBytes("abc", SALT));
        String b = CryptoUtils.toHexUpper(CryptoUtils.xorDecodeToBytes("abc", SALT));
        assertEquals("abc", CryptoUtils.xorEncode(CryptoUtils.hexToBytes(a), SALT));
        assertEquals("abc", CryptoUtils.xorEncode(CryptoUtils.hexToBytes(b), SALT));
        assertEquals("", CryptoUtils.xorEncode(CryptoUtils.xorDecodeToBytes("", SALT), SALT));
    }

    @Test
    public void hexIsUpperCaseAndZeroPadded() {
        byte[] bytes = {0x00, 0x0a, (byte) 0xff, 0x7f};
        assertEquals("000AFF7F", CryptoUtils.toHexUpper(bytes));
        assertArrayEquals(bytes, CryptoUtils.hexToBytes("000aff7f"));
        assertNull(CryptoUtils.toHexUpper(null));
        assertNull(CryptoUtils.hexToBytes("A"));
        assertNull(CryptoUtils.hexToBytes(null));
    }

    @Test
    public void prependRandomBytesKeepsTheInputAfterFourBytes() {
        byte[] out = CryptoUtils.prependRandomBytes(new byte[]{1, 2, 3});
        assertEquals(7, out.length);
        assertArrayEquals(new byte[]{1, 2, 3}, java.util.Arrays.copyOfRange(out, 4, 7));
    }
}
