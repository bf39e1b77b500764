package com.connection.auth2;

public class ParsedResponse extends IntPair {

    public ByteBlock payload;

    public ParsedResponse() {
        super(2, 0);
    }

    public byte[] getPayloadBytes() {
        return payload.getBytes();
    }

    public boolean parseChunk(int length, byte[] inputBytes, int offset) {
        byte[] shorts = new byte[4];
        System.arraycopy(inputBytes, 4, shorts, 0, 4);
        boolean fullBlock = length < 8 + AuthenticationMessage2.decodeInt(shorts) ? false : true;

        System.arraycopy(inputBytes, (offset + 12), shorts, 0, 4);
        setSecond(AuthenticationMessage2.decodeInt(shorts));

        // Payload length, followed by the payload itself
        System.arraycopy(inputBytes, (offset + 16), shorts, 0, 4);
        int payloadLength = AuthenticationMessage2.decodeInt(shorts);

        if (length != ((offset + 20) + payloadLength)) {
            return fullBlock;
        }

        byte[] block = new byte[payloadLength];
        System.arraycopy(inputBytes, (offset + 20), block, 0, payloadLength);
        payload = new ByteBlock(block);

        return fullBlock;
    }

}
