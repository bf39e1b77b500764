package lorvavia.core;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class Pbkdf2HmacTest {
    @Test
    public void derivesTheStandardKeyIncludingAPartialLastBlock() throws Exception {
        char[] password = "secret".toCharArray();
        byte[] salt = "salty".getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new String(password).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] derived = new byte[40];

        Pbkdf2Hmac.deriveKey(mac, salt, 1000, derived, 40);

        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, 1000, 40 * 8)).getEncoded();
        assertArrayEquals(expected, derived);
    }
}
