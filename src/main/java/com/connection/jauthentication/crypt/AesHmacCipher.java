/*
 * Encrypts and decrypts text messages with AES-CBC plus an HMAC-SHA1 tag, using key material
 * sliced from a session's key block. One instance serves one direction, chosen in the constructor,
 * and sets ready only when every setup step succeeded. encrypt2 pads, encrypts, appends a MAC over
 * the current IV and ciphertext, and Base64-encodes; the last ciphertext block then becomes the
 * next IV. decrypt2 checks length and MAC, decrypts and advances its IV the same way, so messages
 * must be decrypted in the order they were encrypted, with none skipped.
 */
package com.connection.jauthentication.crypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.text.CommonUtils2;
import app.text.Logger;

public final class AesHmacCipher implements CipherCodec {

    public final CipherAlgorithm algorithm;
    public boolean encrypt;

    public Cipher cipher;

    public final Logger logger;

    public byte[] iv;
    public byte[] macKey;
    public byte[] aesKey;
    public boolean ready;

    public AesHmacCipher(CipherSession session, boolean encrypt, Logger logger) {
        // The session must be a CipherAlgorithm; any other implementation makes this cast throw.
        this.algorithm = (CipherAlgorithm)session;
        this.logger = logger;
        // Without key material the object keeps ready false and a null cipher and keys, so
        // encrypt2 and decrypt2 reject every call.
        if(!algorithm.isInitialized()) {
            logger.warning("Error: CipherContext is not inited");
            return;
        }
        this.encrypt = encrypt;
        //iv = 16, macKey = 20, aesKey = 16
        iv = new byte[16];
        macKey = new byte[20];
        aesKey = new byte[16];

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (Exception e) {
            this.logger.warning("Error: Cipher creating error");
            return;
        }

        // Of the 104-byte key block the encryptor takes AES key bytes 0-15, IV 32-47 and MAC key
        // 64-83, while the decryptor takes 16-31, 48-63 and 84-103, so the two directions never
        // share key material.
        if(this.encrypt) {
            try {
                System.arraycopy(algorithm.getKeyBlock(), 0, aesKey, 0, aesKey.length);
                System.arraycopy(algorithm.getKeyBlock(), 32, iv, 0, iv.length);
                System.arraycopy(algorithm.getKeyBlock(), 64, macKey, 0, macKey.length);
                initCipher(Cipher.ENCRYPT_MODE, aesKey);
            }
            catch(Exception e) {
                this.logger.warning("Error: Cipher init error "+e.getMessage()+" : "+e.toString());
                return;
            }
        } else {
            try {
                System.arraycopy(algorithm.getKeyBlock(), 16, aesKey, 0, aesKey.length);
                System.arraycopy(algorithm.getKeyBlock(), 48, iv, 0, iv.length);
                System.arraycopy(algorithm.getKeyBlock(), 84, macKey, 0, macKey.length);
                initCipher(Cipher.DECRYPT_MODE, aesKey);
            }
            catch(Exception e) {
                this.logger.warning("Error: Cipher init error");
                return;
            }
        }

        // ready stays false unless the cipher reports 16-byte blocks, which the padding and the IV
        // slices assume.
        if(cipher.getBlockSize() != 16) // AES Spec
            return;

        ready = true;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public String encrypt2(final String msgToSend) {
        if(!encrypt || !ready || CommonUtils2.isEmptyText(msgToSend)) {
            logger.warning("You try to encrypt the message with decryptor; or encryptor is inValid; or message of zero length");
            return null;
        }

        byte[] msgBytes = msgToSend.getBytes();
        final int blockSize = cipher.getBlockSize();
        // Padding always adds 1 to 16 bytes, each holding the pad count: a 5-byte message gets 11
        // bytes of value 11 for 16 in all, and a 16-byte message gets a whole extra block of value
        // 16 for 32.
        int rest = msgBytes.length % blockSize;
        rest = (blockSize - rest);
        int paddingLength = msgBytes.length + rest;
        byte[] paddingMsg = new byte[paddingLength];
        Arrays.fill(paddingMsg, (byte) rest);
        System.arraycopy(msgBytes, 0, paddingMsg, 0, msgBytes.length);

        // The last 20 bytes are reserved for the HMAC-SHA1 tag.
        int length = paddingMsg.length + 20;
        byte[] encryptedMsg = new byte[length];

        int updatedSize;
        try {
            updatedSize = cipher.update(paddingMsg, 0, paddingMsg.length, encryptedMsg);
            cipher.doFinal();
        }
        catch(Exception e) {
            logger.warning("CipherContext error: encrypt(): encryption error");
            return null;
        }
        // update must have produced exactly the padded length; the MAC is then written at that
        // offset, filling the reserved tail.
        if(updatedSize == encryptedMsg.length-20 && updatedSize >= blockSize) {
            if(!computeOrVerifyMac(macKey, iv, encryptedMsg, updatedSize)) {
                logger.warning("CipherContext error: encrypt(): MAC calc failed");
                return null;
            }

            // The last ciphertext block becomes the IV for the next message and the cipher is
            // re-initialised with it; a failed re-init is only logged, and this message is still
            // returned.
            System.arraycopy(encryptedMsg, updatedSize - blockSize, iv, 0, blockSize);
            try {
                initCipher(Cipher.ENCRYPT_MODE, aesKey);
            }
            catch(Exception e) {
                logger.warning("CipherContext.encrypt: cipher reinit failed");
            }
        }
        else {
            logger.warning("CipherContext error: encrypt(): wrong length");
            return null;
        }

        return CommonUtils2.base64Encode(encryptedMsg);
    }

    public final boolean verifyMac(byte[] sha1Key, byte[] iv, byte[] data) {
        return computeOrVerifyMac(sha1Key, iv, data, null);
    }
    /**
     * HMAC-SHA1 keyed with sha1Key over iv followed by data without its last 20 bytes. With a null
     * offset the tag is compared with those last 20 bytes; otherwise it is written into data at
     * offset and true is returned. Any exception, such as data shorter than 20 bytes, gives false.
     */
    public final boolean computeOrVerifyMac(byte[] sha1Key, byte[] iv, byte[] data, Integer offset) {
        SecretKeySpec keySpec = new SecretKeySpec(sha1Key, "SHA1");
        boolean result = false;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            mac.update(iv);
            byte[] body = new byte[data.length-20];
            System.arraycopy(data, 0, body, 0, data.length-20);
            mac.update(body);
            byte[] generatedMac = mac.doFinal();
            if(offset == null) {
                byte[] mac0 = new byte[20];
                System.arraycopy(data, data.length - 20, mac0, 0, 20);
                result = Arrays.equals(generatedMac, mac0);
            }
            else {
                System.arraycopy(generatedMac, 0, data, offset, 20);
                result = true;
            }
        } catch (Exception e) {
            logger.warning("Error during MAC generating/verification");
        }

        return result;
    }

    @Override
    public byte[] decrypt2(String msgToDecrypt) {
        if(encrypt || !ready || CommonUtils2.isEmptyText(msgToDecrypt)) {
            logger.warning("You try to decrypt the message with encryptor; or decryptor is inValid; or message of zero length");
            return null;
        }
        int blockSize = cipher.getBlockSize();
        byte[] oMsg = CommonUtils2.base64Decode(msgToDecrypt);
        final int length = oMsg.length-20;
        // Needs one or more 16-byte cipher blocks plus the tag: 52 bytes (32 + 20) passes, while
        // 40 fails because its 20-byte body is not a whole number of blocks.
        if(oMsg.length < blockSize + 20 // at least must have one encrypted block and MAC tail
                || length % blockSize != 0) {
            logger.warning("CipherContext error: decrypt(): wrong msg length");
            return null;
        }

        // The MAC is checked over the current IV and ciphertext before decrypting, so a tampered
        // or out-of-order message is rejected and leaves the IV unchanged.
        if(!verifyMac(macKey, iv, oMsg)) {
            logger.warning("CipherContext error: decrypt(): MAC mismatch");
            return null;
        }

        byte[] buffer = new byte[length];
        byte[] input = null;
        byte[] output = null;
        byte[] decrypted;
        try {
            if (oMsg.length % blockSize == 0) {
                output = new byte[oMsg.length];
            } else {
                // For a 52-byte message this gives ceil(52 / 16) = 4 blocks, 64 bytes.
                int s = (int) Math.ceil((float) oMsg.length / blockSize) * blockSize;
                output = new byte[s];
            }
            int offset = 0;
            int c;
            while((c = cipher.update(oMsg, 0, length, output)) != 0) {
                if (c == length) {
                    break;
                }
                System.arraycopy(output, 0, buffer, offset, c);
                offset += c;
            }
            // doFinal checks and removes PKCS5 padding, which has the same form encrypt2 adds by
            // hand; copyOf trims buffer to the bytes actually written.
            input = cipher.doFinal();
            System.arraycopy(input, 0, buffer, offset, input.length);
            decrypted = Arrays.copyOf(buffer, offset + input.length);
        }
        catch(Exception e) {
            logger.warning("CipherContext error: decrypt(): decryption error: "+e);
            return null;
        }

        // As in encrypt2, the last ciphertext block before the tag becomes the next IV.
        System.arraycopy(oMsg, oMsg.length-20-blockSize, iv, 0, blockSize);
        try {
            initCipher(Cipher.DECRYPT_MODE, aesKey);
        }
        catch(Exception e) {
            logger.warning("CipherContext.decrypt: cipher reinit failed");
        }

        return decrypted;
    }


    /**
     * Reads the iv field as it stands, so callers set iv before calling.
     */
    public final void initCipher(int encryptOrDecMode, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        IvParameterSpec ips = new IvParameterSpec(iv);
        SecretKeySpec kspec = new SecretKeySpec(key, "AES");
        cipher.init(encryptOrDecMode, kspec, ips);
    }

}
