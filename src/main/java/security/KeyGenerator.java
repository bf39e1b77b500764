package security;

import java.security.SecureRandom;

/** Makes the client's random key bytes (Control.clientKeyBytes), one key per app run. */
public class KeyGenerator {
	private static final int KEY_LENGTH = 16;

	public static byte[] generate() {
		byte[] key = new byte[KEY_LENGTH];
		new SecureRandom().nextBytes( key );
		return key;
	}
}
