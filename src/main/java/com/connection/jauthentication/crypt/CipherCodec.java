package com.connection.jauthentication.crypt;

public interface CipherCodec {
    boolean isReady();
    /** strict base64 encoded string*/
    String encrypt2(String msgToSend);
    /** base64 encoded string*/
    byte[] decrypt2(String msgToDecrypt);
}
