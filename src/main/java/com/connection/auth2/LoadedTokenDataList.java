/*
 * Keeps at most one loaded token per token type in a HashMap keyed by type, so adding a token
 * replaces any earlier one of the same type. Lookup helpers group related types: the soft token
 * may be SOFT_TOKEN or ZENITH_KEY, and the TST token TST_TOKEN or TST_PIN_TOKEN, each preferring
 * the first. Positional access (primary, secondary, fallback) sorts the entries by type id on each
 * call, since the map itself has no order.
 */
package com.connection.auth2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LoadedTokenDataList extends HashMap<XYZSessionTokenType, LoadedTokenData> {
   public LoadedTokenDataList(LoadedTokenDataList other) {
      this.putAll(other);
   }

   public LoadedTokenDataList(LoadedTokenData data) {
      this.put(data.getType(), data);
   }

   public LoadedTokenDataList() {
   }

   /**
    * Entries later in the list replace earlier ones of the same type.
    */
   public LoadedTokenDataList(List<LoadedTokenData> list) {
      Iterator<LoadedTokenData> iterator = list.iterator();

      while (iterator.hasNext()) {
         LoadedTokenData data = iterator.next();
         this.put(data.getType(), data);
      }
   }

   public boolean isTstWithoutSoft() {
      return this.hasTstToken() && !this.hasSoftToken();
   }

   /**
    * Removes only SOFT_TOKEN, so a ZENITH_KEY entry survives and hasSoftToken can still be true on
    * the copy; the original map is left unchanged.
    */
   public LoadedTokenDataList copyWithoutSoft() {
      LoadedTokenDataList copy = new LoadedTokenDataList(this);
      copy.remove(XYZSessionTokenType.SOFT_TOKEN);
      return copy;
   }

   /**
    * Returns whichever value the HashMap iterates first, which is not tied to insertion order, or
    * null when the map is empty.
    */
   public LoadedTokenData firstValue() {
      Iterator<LoadedTokenData> iterator = this.values().iterator();
      return iterator.hasNext() ? iterator.next() : null;
   }

   public boolean hasPermToken() {
      return this.get(XYZSessionTokenType.PERM_TOKEN) != null;
   }

   public boolean hasSoftToken() {
      return this.getSoftToken() != null;
   }

   public boolean hasTstToken() {
      return this.get(XYZSessionTokenType.TST_TOKEN) != null || this.get(XYZSessionTokenType.TST_PIN_TOKEN) != null;
   }

   public LoadedTokenData getPermToken() {
      return this.get(XYZSessionTokenType.PERM_TOKEN);
   }

   public void add(LoadedTokenData data) {
      this.put(data.getType(), data);
   }

   public void removePermToken() {
      this.remove(XYZSessionTokenType.PERM_TOKEN);
   }

   /**
    * The comparable returns 0 only for the exact type; the non-zero branch just orders the other
    * types and never ends the search.
    */
   public LoadedTokenData findByType(final XYZSessionTokenType type) {
      return this.findMatching(new Comparable<LoadedTokenData>() {
         @Override
         public int compareTo(LoadedTokenData other) {
            return other.getType() == type ? 0 : Integer.compare(other.getType().id(), type.id());
         }
      });
   }

   /**
    * A linear scan that returns the first value the comparable rates 0, or null when none does;
    * with several matches, the HashMap's iteration order decides which is returned.
    */
   public LoadedTokenData findMatching(Comparable<LoadedTokenData> comparable) {
      Iterator<LoadedTokenData> iterator = this.values().iterator();

      LoadedTokenData data;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         data = iterator.next();
      } while(comparable.compareTo(data) != 0);

      return data;
   }

   /**
    * SOFT_TOKEN takes precedence; ZENITH_KEY is returned only when there is no SOFT_TOKEN, and
    * null when neither exists.
    */
   public LoadedTokenData getSoftToken() {
      LoadedTokenData data = this.get(XYZSessionTokenType.SOFT_TOKEN);
      if (data != null) {
         return data;
      } else {
         data = this.get(XYZSessionTokenType.ZENITH_KEY);
         return data;
      }
   }

   public LoadedTokenData getTstToken() {
      LoadedTokenData data = this.get(XYZSessionTokenType.TST_TOKEN);
      if (data == null) {
         data = this.get(XYZSessionTokenType.TST_PIN_TOKEN);
      }

      return data;
   }

   /**
    * The list holds at most one entry per token type, so its entries are taken in the order of
    * their types' ids (the order findByType compares types by): the primary entry is the one of
    * the lowest id, the secondary the next, and the fallback the one after that.
    */
   public boolean hasPrimary() {
      return this.size() > 0;
   }

   public LoadedTokenData getPrimary() {
      return this.entryAt(0);
   }

   public boolean hasSecondary() {
      return this.size() > 1;
   }

   public LoadedTokenData getSecondary() {
      return this.entryAt(1);
   }

   public boolean hasFallback() {
      return this.size() > 2;
   }

   public LoadedTokenData getFallback() {
      return this.entryAt(2);
   }

   /**
    * The entry at the given position in type-id order, or null when the list is shorter.
    */
   private LoadedTokenData entryAt(int position) {
      // Copies and sorts the whole map on every call, so each positional getter costs a full sort.
      List<LoadedTokenData> ordered = new ArrayList<LoadedTokenData>(this.values());
      Collections.sort(ordered, new Comparator<LoadedTokenData>() {
         @Override
         public int compare(LoadedTokenData first, LoadedTokenData second) {
            return Integer.compare(first.getType().id(), second.getType().id());
         }
      });
      // Example: with types of ids 1 and 3 present, position 1 gives the id-3 entry and position 2
      // gives null.
      return position < ordered.size() ? ordered.get(position) : null;
   }

   @Override
   public String toString() {
      return "LoadedTokenDataList hasTST:" + this.hasTstToken() + " hasPST:" + this.hasPermToken() + " hasSt:" + this.hasSoftToken();
   }

   public static enum ReadTokensMode {
      UseCacheTokens,
      ReadTokensFromPersistence;
   }
}
