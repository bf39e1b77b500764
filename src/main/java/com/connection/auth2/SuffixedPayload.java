package com.connection.auth2;

public class SuffixedPayload extends IntPair {

    public ByteBlock payload;

    public SuffixedPayload(String string) {
        super(3, 0);
        payload = new ByteBlock(string.getBytes());
    }

    @Override
    public byte[] toBytes() {
        byte[] prefix = super.toBytes();
        byte[] payloadBytes = payload.getSuffixBytes();

        byte[] bytes = new byte[prefix.length + payloadBytes.length];
        for (int i = 0; i < prefix.length; i++) {
            bytes[i] = prefix[i];
        }
        for (int i = 0; i < payloadBytes.length; i++) {
            bytes[prefix.length + i] = payloadBytes[i];
        }
        return bytes;
    }

}
