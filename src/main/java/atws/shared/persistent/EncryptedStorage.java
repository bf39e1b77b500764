/*
 * Implements the encrypt and decrypt hooks of the encoded list storage by delegating to
 * AesHmacCrypt; subclasses still supply the key and the field mapping.
 */
package atws.shared.persistent;

import utils.CommonUtils2;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import utils.AesHmacCrypt;

public abstract class EncryptedStorage<T> extends EncodedListStorage<T> {

    public EncryptedStorage(String deviceEncodedValue) {
        super(deviceEncodedValue);
    }

    @Override
    public String decrypt(String encoded) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return AesHmacCrypt.decrypt(encoded);
    }

    @Override
    public String encrypt(String encoded) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // A null input is turned into an empty string before encryption.
        return AesHmacCrypt.encrypt(CommonUtils2.nullToEmpty(encoded));
    }
}
