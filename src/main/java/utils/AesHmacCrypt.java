/*
 * Encrypts text with AES under a key hashed from one password, signs the ciphertext with
 * HMAC-SHA256 under a key hashed from a second password, and packs signature then ciphertext into
 * URL-safe Base64 without padding or line breaks. Decryption reverses these steps and checks the
 * signature before decrypting. encrypt and decrypt use the seed from Control as the cipher
 * password and the secret key value as the HMAC password, so both ends must use the same two
 * passwords in the same roles. Both directions time themselves and log a forced message when a
 * call takes longer than half a second. The other helpers wrap the same Base64 flags and a
 * repeating-key XOR.
 */
package utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import control.Control;

/** Provides basic AES+HMAC encryption and decryption functionality. */
@SuppressWarnings( "nls" )
public class AesHmacCrypt {
  /**
   * Half a second in nanoseconds (500,000,000), compared against differences of System.nanoTime.
   */
  public static final long slowThresholdNanos = TimeUnit.MILLISECONDS.toNanos( 500 );
  public static String getSeed() { return Control.getSeedValue(); }
  public static String getDefaultKey() { return Control.getSecretKeyValue(); }

  /**
   * Treats the input as Base64 text: its UTF-8 bytes are decoded with the same URL-safe flags the
   * encoders use, and the decoded bytes are read back as UTF-8.
   */
  public static String base64DecodeString( String base64String ) throws UnsupportedEncodingException {
    byte[] base64Bytes = base64String.getBytes( "UTF-8" );
    String msg = new String( base64DecodeBytes( base64Bytes ), "UTF-8" );
    return msg;
  }

  public static byte[] base64DecodeBytes( byte[] base64Bytes ) {
    return Base64.decode( base64Bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE );
  }

  public static String decrypt( String encData ) 
    throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    return decryptWithKeys( encData, getSeed(), getDefaultKey() );
  }

  /** Decodes what StringUtils.encryptWithMac encoded with the device's MAC address (the callers' pair). */
  public static String decryptWithMac( String encData ) {
    return StringUtils.decryptWithMac( encData );
  }

  /** XORs the bytes with the default key, repeated over their length; applying it twice restores them. */
  public static byte[] xorWithDefaultKey( byte[] data ) throws UnsupportedEncodingException {
    byte[] key = getDefaultKey().getBytes( "UTF-8" );
    byte[] result = new byte[data.length];
    // The key bytes repeat in a cycle: with a 3-byte key, data byte 4 uses key byte 1 (4 % 3). An
    // empty default key makes the modulo throw ArithmeticException.
    for( int i = 0; i < data.length; i++ ) {
      result[i] = (byte) ( data[i] ^ key[i % key.length] );
    }
    return result;
  }

  public static String decryptWithKeys( String encData, String encKey, String hmacKey ) 
    throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    long s = System.nanoTime();

    // Decodes with the same URL-safe, unpadded flags that encryptWithKeys encodes with.
    byte[] encMessage = Base64.decode( encData, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE );

    // slice hmac signature and encrypted message
    byte[] hmac = Arrays.copyOfRange( encMessage, 0, 32 );
    // Bytes 0 to 31, taken above, are the HMAC-SHA256 tag that encryptWithKeys writes first; the
    // rest is ciphertext. Fewer than 32 decoded bytes make this copy throw
    // IllegalArgumentException because its start is past its end.
    byte[] encBytes = Arrays.copyOfRange( encMessage, 32, encMessage.length );

    // sanity check
    byte[] decHmacKeyBytes = deriveKey( hmacKey );
    SecretKeySpec verifyKey = new SecretKeySpec( decHmacKeyBytes, "HMACSHA256" );
    Mac verifyMac = Mac.getInstance( "HMACSHA256" );
    verifyMac.init( verifyKey );

    // generate and cmp signatures
    byte[] verifyHmac = verifyMac.doFinal( encBytes );
    // The tag is recomputed over the ciphertext and compared before any decryption, so a wrong
    // HMAC password or altered data fails here with InvalidKeyException instead of yielding
    // garbled text.
    if( !Arrays.equals( hmac, verifyHmac ) ) {
      throw new InvalidKeyException( "HMAC signatures does not match!" );
    }

    // decrypt the message
    byte[] decKeyBytes = deriveKey( encKey );
    // The cipher key comes from encKey alone, so passing the tag check above says nothing about
    // whether this password is correct.
    SecretKeySpec decKey = new SecretKeySpec( decKeyBytes, "AES" );
    Cipher cipher = Cipher.getInstance( "AES" );
    cipher.init( Cipher.DECRYPT_MODE, decKey );
    byte[] decBytes = cipher.doFinal( encBytes );

    // log slow decryption
    long d = System.nanoTime() - s;
    // d is the time since entry, covering decoding, verification and decryption; only runs over
    // the threshold are logged, always with the force flag set.
    if( d > slowThresholdNanos ) {
      CommonUtils2.logMessageWithFlag( "AesHmacCrypt.decrypt took " + d + "ns", true );
    }

    return new String( decBytes, "UTF-8" );
  }

  public static String base64EncodeString( String rawString ) throws UnsupportedEncodingException {
    byte[] rawBytes = rawString.getBytes( "UTF-8" );
    return new String( base64EncodeBytes( rawBytes ), "UTF-8" );
  }

  /**
   * Uses the same URL-safe, unpadded, unwrapped flags as the cipher output, so base64DecodeBytes
   * can read its result.
   */
  public static byte[] base64EncodeBytes( byte[] rawBytes ) {
    return Base64.encode( rawBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE );
  }

  public static String encrypt( String rawMessage ) 
    throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    return encryptWithKeys( rawMessage, getSeed(), getDefaultKey() );
  }

  /**
   * decryptWithKeys depends on this layout: the 32-byte tag comes first, then the ciphertext, and
   * the tag covers only the ciphertext. Example: a 16-byte ciphertext gives a 48-byte packed
   * array, which encodes to exactly 64 Base64 characters with no padding.
   */
  public static String encryptWithKeys( String rawMessage, String encKeyPassword, String hmacKeyPassword ) 
    throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    long s = System.nanoTime();

    // encrypt message
    byte[] encKeyBytes = deriveKey( encKeyPassword );
    SecretKeySpec encKey = new SecretKeySpec( encKeyBytes, "AES" );
    Cipher cipher = Cipher.getInstance( "AES" );
    cipher.init( Cipher.ENCRYPT_MODE, encKey );

    // build output message
    byte[] encMessage = cipher.doFinal( rawMessage.getBytes( "UTF-8" ) );

    // generate signature 
    byte[] hmacKeyBytes = deriveKey( hmacKeyPassword );
    SecretKeySpec hmacKey = new SecretKeySpec( hmacKeyBytes, "HMACSHA256" );
    Mac hmac = Mac.getInstance( "HMACSHA256" );
    hmac.init( hmacKey );

    // sign the message
    byte[] message = hmac.doFinal( encMessage );

    // glue together hmac signature with message
    byte gluedMessage[] = new byte[ encMessage.length + message.length ];
    // The signature goes at offset 0 and the ciphertext right after it, at offset 32 for
    // HMAC-SHA256; decryptWithKeys slices at that same fixed offset.
    System.arraycopy( message, 0, gluedMessage, 0, message.length );
    System.arraycopy( encMessage, 0, gluedMessage, message.length, encMessage.length );

    // new String uses the platform default charset, but Base64 output is plain ASCII, so the text
    // reads the same under any common charset.
    String base64String = new String( Base64.encode( gluedMessage, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE ) );

    long d = System.nanoTime() - s;
    if( d > slowThresholdNanos ) {
      CommonUtils2.logMessageWithFlag( "AesHmacCrypt.encrypt took " + d + "ns", true );
    }

    return base64String;
  }

  /**
   * Hashes the UTF-8 bytes of the password with SHA-256 to give a 32-byte key, used as an AES-256
   * key or as an HMAC key; the same password always gives the same key. Text that isEmptyText
   * reports as empty is rejected with InvalidKeyException before hashing.
   */
  public static byte[] deriveKey( String keyPassword ) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
    if( CommonUtils2.isEmptyText( keyPassword ) ) {
      throw new InvalidKeyException( "AES or HMAC seed is empty!" );
    }
    MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
    byte[] seedBytes = keyPassword.getBytes( "UTF-8" );
    digest.update( seedBytes, 0, seedBytes.length );
    return digest.digest();
  }
}
