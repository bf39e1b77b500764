package com.connection.auth2;

/**
 * The server's authentication result (AUTH_RES, class id 1693) of the plain challenge exchange,
 * read as the challenge itself (ParsedResponse) is: the result code follows the class id, at the
 * place of the challenge id. A result code of 1 accepts the authentication; the code and its
 * place are placeholders until the server's are known.
 */
public class ConidExchange extends IntPair {

    /** The result code that accepts the authentication. */
    public static final int ACCEPTED = 1;

    public boolean complete;

    public ConidExchange() {
        super(2, 0);
    }

    /** Reads the result code; a packet too short to hold it leaves the result refused. */
    public boolean parse(int length, byte[] inputBytes, int offset) {
        if (inputBytes == null || length < offset + 16 || length > inputBytes.length) {
            complete = false;
            return false;
        }
        byte[] ints = new byte[4];
        System.arraycopy(inputBytes, offset + 12, ints, 0, 4);
        setSecond(AuthenticationMessage2.decodeInt(ints));
        complete = true;
        return true;
    }

    public boolean isAccepted() {
        return complete && getSecond() == ACCEPTED;
    }
}
