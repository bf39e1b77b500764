/*
 * Keeps a string only in encrypted, encoded form, using the host's signing key from AppContext.
 * setValue encrypts, getDecryptedValue reverses it, and withEncryptedValue stores text that is
 * already encrypted.
 */
package host;

import android.text.TextUtils;

import support.CryptoUtil;

public class EncryptedString {
   public String value;

   public EncryptedString(String value){
      setValue(value);
   }

   public EncryptedString(){}

   public boolean isNull(){
      return value == null;
   }

   public String getDecryptedValue(){
      if (value != null){
         // Needs AppContext's host to be set before this is called.
         return CryptoUtil.decrypt(CryptoUtil.decode(value), AppContext.getHost().getSigningKey());
      } else {
         return null;
      }
   }

   /**
    * Stores the text exactly as given, with no encryption step.
    */
   public EncryptedString withEncryptedValue(String value){
      this.value = value;
      return this;
   }

   public String getEncryptedValue(){
      return value;
   }

   public void setValue(String value){
      // Null and empty both store null, so an empty string reads back as null.
      if (!TextUtils.isEmpty(value)){ 
         value = CryptoUtil.encode(CryptoUtil.encrypt(value, AppContext.getHost().getSigningKey())); 
         this.value = value;
      } else {
         this.value = null;
      }
   }
}
