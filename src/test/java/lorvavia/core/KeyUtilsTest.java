package lorvavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyUtilsTest {
    @Test
    public void aScannedSessionKeyMustBeFourGroupsOfFour() {
        assertTrue(KeyUtils.isValidKeyFormat("ab12-CD34-ef56-GH78"));
        assertFalse(KeyUtils.isValidKeyFormat("ab12-CD34-ef56-GH7"));
        assertFalse(KeyUtils.isValidKeyFormat("ab12-CD34-ef56-GH789"));
        assertFalse(KeyUtils.isValidKeyFormat("ab12_CD34-ef56-GH78"));
        assertFalse(KeyUtils.isValidKeyFormat("ab12-CD34-ef5!-GH78"));
        assertFalse(KeyUtils.isValidKeyFormat(null));
    }

    @Test
    public void hashesAreHexOfSha1OrOtherwiseSha256() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", KeyUtils.hashWithAlgorithm("SHA-1", "abc"));
        String sha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(sha256, KeyUtils.hashWithAlgorithm("SHA-256", "abc"));
        assertEquals(sha256, KeyUtils.hashWithAlgorithm(null, "abc"));
        assertEquals(sha256, KeyUtils.hashWithAlgorithm("MD5", "abc"));
    }
}
