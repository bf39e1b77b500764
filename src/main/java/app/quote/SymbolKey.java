/*
 * Lookup key holding a kind, a symbol and the value kept by its parent key. Factories fill either
 * the trimmed typed text or an upper-cased symbol, both under kind 127. Equality and hashing use
 * kind, value and symbol but not the expiry, which is mutable and set in place.
 */
package app.quote;

import static utils.StringUtils.equalStrings;
import static utils.StringUtils.nullToEmpty;
import static utils.StringUtils.isEmptyText;

import logic.NormalizedKey;

public class SymbolKey extends NormalizedKey {

   public int kind;
   public String symbol;
   public long expiry = Long.MAX_VALUE;

   public SymbolKey() {
      this(1, null, null);
   }

   public static SymbolKey forUpperSymbol(String symbol) {
      return new SymbolKey(127, null, nullToEmpty(symbol).trim().toUpperCase());
   }

   public static SymbolKey ofKind(int kind) {
      return new SymbolKey(kind, null, null);
   }

   public static SymbolKey forSymbol(String typed) {
      return new SymbolKey(127, nullToEmpty(typed).trim(), null);
   }

   public static SymbolKey empty() {
      return new SymbolKey();
   }

   /**
    * True for null, or when symbol and value are both empty text and kind is positive, so a key of
    * kind 0 or below never counts as empty.
    */
   public static boolean isEmpty(SymbolKey baseKey) {
      return baseKey == null || ((isEmptyText(baseKey.symbol) && isEmptyText(baseKey.value)) && baseKey.kind > 0);
   }

   public String getSymbol() {
      return symbol;
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof SymbolKey)) return false;
      SymbolKey baseKey = (SymbolKey) o;
      return !(kind != baseKey.kind
              || !equalStrings(value, baseKey.value)
              || !equalStrings(symbol, baseKey.symbol));
   }

   @Override
   public int hashCode() {
      return kind * 37
              + nullToEmpty(value).hashCode() * 17
              + nullToEmpty(symbol).hashCode() * 7;
   }

   public long getExpiry() {
      return expiry;
   }

   /**
    * Mutates this key and returns it for chaining. Because expiry is outside equals and hashCode,
    * changing it leaves the key's hash unchanged.
    */
   public SymbolKey withExpiry(long expiry) {
      this.expiry = expiry;
      return this;
   }

   public int getKind() {
      return kind;
   }

   public SymbolKey(int kind, String value, String symbol) {
      super(value);
      this.kind = kind;
      this.symbol = symbol;
   }
}
