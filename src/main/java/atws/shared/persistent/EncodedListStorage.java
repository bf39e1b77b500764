package atws.shared.persistent;

import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;
import utils.CommonUtils2;
import app.text.DelimitedTokenizer;
import com.connection.fix.FixUtils;
import utils.AesHmacCrypt;
import utils.Logger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * @param <T> The type of item(s) being encoded/decoded by this storage instance.
 * 
 * An abstract base storage class which encrypts the fields of each item and stores
 * all items together as a single Base64 encoded string.
 */
public abstract class EncodedListStorage<T> implements StringEncoder, StringLoader {
  /**
   * Ends each encrypted field, so load splits a line into fields on it; an encrypted field must
   * never contain this character.
   */
  public static final String itemSeparator = FixUtils.RS_STRING;
  /**
   * Ends each item, so the decoded text holds one item per separated line.
   */
  public static final String lineSeparator = FixUtils.GS_STRING;
  
  public List<T> items = new ArrayList<T>();
  public final app.text.Logger logger;

  public EncodedListStorage(String key) {
    // The logger is built from deriveKey, an abstract method, so it runs before any subclass field
    // initialisers; overrides must not rely on subclass state.
    logger = new Logger(deriveKey(key));
  }

  @Override public String encode() {
    StringBuilder builder = new StringBuilder();
    for (T item : getItems()) {
      for (String field : toFields(item)) {
        try {
          // A field that fails to encrypt is logged and left empty but still gets its separator,
          // so later fields keep their positions; load then reads it back as null.
          builder.append(encrypt(field));
        } catch (Exception e) {
          getLogger().err(String.format(".encode Failed to encode item '%s'", field), e);
        }
        builder.append(itemSeparator);
      }
      builder.append(lineSeparator);
    }
    
    try {
      return AesHmacCrypt.base64EncodeString(builder.toString());
    } catch (Exception e) {
      getLogger().err(String.format(".encode Failed to encode data '%s' to Base64!", builder), e);
      // On Base64 failure the whole store encodes to an empty string rather than throwing.
      return "";
    }
  }

  /** Decrypt a stored, Base64 encoded string into a {@link List} of items. */
  @Override public void load(String input) {
    // If we fail to decode the source data, just return right away.
    String decoded;
    try {
      decoded = AesHmacCrypt.base64DecodeString(input);
    } catch (Exception e) {
      getLogger().err(String.format(".decode Failed to decode '%s' from Base64!", input), e);
      // Undecodable input leaves the current items untouched.
      return;
    }

    List<T> result = new ArrayList<T>(); 
    DelimitedTokenizer lineTokenizer = new DelimitedTokenizer(decoded, lineSeparator);
    while (lineTokenizer.hasMoreTokens()) {
      // Split the line based on the item separator
      String[] lineTokens = lineTokenizer.nextToken().split(itemSeparator);
      List<String> fields = new ArrayList<String>();
      for (String token: lineTokens) {
        // Decrypt each field of the line; empty fields become null.
        try {
          // A field that fails to decrypt is logged and added as null, so later
          // fields keep their positions in the list passed to fromFields.
          fields.add(CommonUtils2.isNotEmpty(token) ? decrypt(token) : null);
        } catch (Exception e) {
          getLogger().err(String.format(".decode Failed to decode '%s'", token), e);
          fields.add(null);
        }
      }
      // Every line yields an item, even if every field failed to decrypt.
      result.add(fromFields(fields));
    }
    setItems(result);
  }
  
  public app.text.Logger getLogger() {
    return logger;
  }
  
  public List<T> getItems() {
    return items;
  }
  
  public void setItems(List<T> itemsIn) {
    // Copies the list so later changes to the caller's list do not alter the stored items.
    items = new ArrayList<T>(itemsIn);
  }
  
  public abstract T fromFields(List<String> fields);
  public abstract List<String> toFields(T item);
  public abstract String deriveKey(String key);
  public abstract String decrypt(String input) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
  public abstract String encrypt(String input) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
