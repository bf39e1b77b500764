/*
 * Creates an encrypted token from key bytes, or refreshes an existing one, for a given session
 * token type.
 */
package app.text;

import com.connection.auth2.EncryptedPayload;
import com.connection.auth2.XYZSessionTokenType;

public interface SessionTokenService {

	EncryptedPayload createToken(byte[] keyBytes, XYZSessionTokenType loginStatus);

	EncryptedPayload refreshToken(EncryptedPayload refreshToken, XYZSessionTokenType loginStatus);

}
