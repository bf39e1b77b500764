package com.connection.auth2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.function.IntConsumer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import control.Control;

/**
 * AES-128 (javax.crypto, "AES/ECB/PKCS5Padding") keyed by the client's 16 random key bytes
 * (Control.getClientKeyBytes()): 16 bytes is an AES-128 key, and the challenge answer XORs whole
 * 16-byte blocks of the output, so equal input gives equal output block by block (no IV).
 */
public class EncryptionProvider {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final EncryptionProvider INSTANCE = new EncryptionProvider();

    public static EncryptionProvider getInstance() {
        return INSTANCE;
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Control.getInstance().getClientKeyBytes(), ALGORITHM));
        return cipher;
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    /** Closing the returned stream writes the last (padded) block and closes out. */
    public OutputStream encryptingStream(OutputStream out) throws IOException {
        try {
            return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public InputStream decryptingStream(InputStream in) throws IOException {
        try {
            return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Encrypts all of in into out, telling onIndex the index (0, 1, ...) of each chunk as it is
     * written; out is closed at the end so the last block (and any encoding over out) is complete.
     */
    public void encrypt(InputStream in, OutputStream out, IntConsumer onIndex) throws IOException {
        try (OutputStream cos = encryptingStream(out)) {
            byte[] buf = new byte[1024];
            int len;
            int index = 0;
            while ((len = in.read(buf)) >= 0) {
                cos.write(buf, 0, len);
                onIndex.accept(index++);
            }
        }
    }
}
