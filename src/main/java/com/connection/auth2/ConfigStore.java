package com.connection.auth2;

/**
 * The answer to an authentication challenge: the id of the challenge answered, then the encrypted
 * answer as a length-prefixed block, laid out as the challenge itself (ParsedResponse) is read.
 */
public class ConfigStore extends IntPair {

    public ByteBlock payload;

    public ConfigStore(byte[] answer, int challengeId) {
        // the first value is IntPair's own default
        super(3, challengeId);
        payload = new ByteBlock(answer);
    }

    @Override
    public byte[] toBytes() {
        byte[] prefix = super.toBytes();
        byte[] payloadBytes = payload.getSuffixBytes();
        byte[] bytes = new byte[prefix.length + payloadBytes.length];
        System.arraycopy(prefix, 0, bytes, 0, prefix.length);
        System.arraycopy(payloadBytes, 0, bytes, prefix.length, payloadBytes.length);
        return bytes;
    }
}
