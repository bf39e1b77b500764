/*
 * Helpers for a flat text form of key/value pairs and for index lookups in lists. Pairs are
 * written as key=value joined by ';' and read back by splitting on ';' then on the first '=';
 * indexOfEntry and indexOfKey both reduce to indexOfPredicate with their own match rules.
 */
package app.store;

import utils.CommonUtils2;
import app.text.DelimitedTokenizer;
import utils.Predicate2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PairListUtils {
   /**
    * Writes value, with null written as empty text, and then the suffix only when it is not empty.
    */
   public static void appendPair(StringBuffer buffer, String value, String suffix) {
      String text = value;
      if (value == null) {
         text = "";
      }

      buffer.append(text);
      if (CommonUtils2.isNotEmpty(suffix)) {
         buffer.append(suffix);
      }

   }

   public static <T> int indexOfEntry(List<T> list, final String name, final String exchange) {
      // Matches an InstrumentScanner or ScannerDetails on both name and instrument code, a
      // BlobScanner on name alone; items of any other type never match.
      return indexOfPredicate(list, new Predicate2() {
         @Override
         public boolean accept(Object item) {
            if (item instanceof InstrumentScanner) {
               ScannerDetails details = ((InstrumentScanner)item).getDetails();
               if (!CommonUtils2.equalStrings(name, details.getName())) {
                  return false;
               }

               return CommonUtils2.equalStrings(exchange, details.getInstrumentCode());
            } else if (item instanceof BlobScanner) {
               return CommonUtils2.equalStrings(name, ((BlobScanner)item).getName());
            } else if (!(item instanceof ScannerDetails)) {
               return false;
            } else {
               ScannerDetails details = (ScannerDetails)item;
               if (!CommonUtils2.equalStrings(name, details.getName())) {
                  return false;
               }

               return CommonUtils2.equalStrings(exchange, details.getInstrumentCode());
            }
         }
      });
   }

   public static <T extends BaseItem> int indexOfKey(Collection<T> collection, final String key) {
      return indexOfPredicate(collection, new Predicate2() {
         @Override
         public boolean accept(Object item) {
            // Every item is cast to BaseItem, so the collection must hold only BaseItem instances.
            return CommonUtils2.equalStrings(((BaseItem)item).getKey(), key);
         }
      });
   }

   /**
    * Returns the zero-based position of the first accepted item in iteration order, or -1 when
    * none matches or the collection is empty.
    */
   public static <T> int indexOfPredicate(Collection<T> collection, Predicate2 predicate) {
      Iterator<T> iterator = collection.iterator();

      for(int index = 0; iterator.hasNext(); ++index) {
         if (predicate.accept(iterator.next())) {
            return index;
         }
      }

      return -1;
   }

   public static StringBuffer serializePairs(List<BaseItem> pairs, StringBuffer buffer) {
      int last = pairs.size() - 1;

      for(int i = 0; i <= last; ++i) {
         BaseItem pair = pairs.get(i);
         // Pairs with an empty value are left out entirely; e.g. [a=1, b=2] becomes a=1;b=2.
         if (CommonUtils2.isNotEmpty(pair.getValue())) {
            appendPair(buffer, pair.getKey(), "=");
            appendPair(buffer, pair.getValue(), i < last ? ";" : "");
         }
      }

      return buffer;
   }

   public static List<BaseItem> parsePairs(List<BaseItem> pairs, String text) {
      if (CommonUtils2.isNotEmpty(text)) {
         DelimitedTokenizer tokenizer = new DelimitedTokenizer(text, ";");

         while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Tokens without '=' are dropped; splitting at the first '=' keeps later ones in the
            // value, so k=v=w gives key k and value v=w.
            int separator = token.indexOf('=');
            if (separator >= 0) {
               pairs.add(new BaseItem(token.substring(0, separator), token.substring(separator + 1)));
            }
         }
      }

      return pairs;
   }
}
