/*
 * Handshake payload built from a fixed "1" and the given id.
 */
package app.fundinfo;

import webcommand.HandshakePayloadBase;

public class MfundsWebHandler extends HandshakePayloadBase {
    public MfundsWebHandler(String id) {
        super("1", id);
    }
}
