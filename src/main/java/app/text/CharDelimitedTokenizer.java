package app.text;

public class CharDelimitedTokenizer {
   public int position;
   public final String source;
   public final char[] delimiters;

   public CharDelimitedTokenizer(String source, String delimiters) {
      position = -1;
      this.source = source;
      this.delimiters = delimiters.toCharArray();
   }

   public final int findNextDelimiterIndex() {
      // if we're at the end, we're done
      if (position == source.length()) {
         return -1;
      }

      // find the next available delimiter
      int next = -1;
      for (int i = 0; i < delimiters.length; i++) {
         int idx = source.indexOf(delimiters[i],  position + 1);
         if (idx != -1 && (next == -1 || idx < next)) {
            next = idx;
         }
      }

      // if we didn't find any remaining delimiters, return the rest of the string
      return next != -1 ? next : source.length();
   }

   public String nextToken() {
      int start = position + 1;
      int end = position = findNextDelimiterIndex();

      if (end == -1) {
         return null;
      }

      return source.substring(start, end);
   }

}
