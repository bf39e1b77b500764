/*
 * Hands out tokens from a string split on a delimiter of any length. A shared position advances
 * past each token and its delimiter. With skipEmpty false, empty tokens between adjacent
 * delimiters are passed over; with it true, they come back as empty strings. hasMoreTokens also
 * moves position past such empty tokens, so it and nextToken share that state.
 */
package app.text;

public class DelimitedTokenizer {

   public int position;
   public final String source;
   public boolean skipEmpty;
   public final String delimiter;
  
   public DelimitedTokenizer(String source, String delimiter) {
      this(source, delimiter, false);
   }
   
   /**
    * Not read-only: when skipEmpty is false, it advances position past adjacent delimiters before
    * answering.
    */
   public boolean hasMoreTokens(){
      int found = source.indexOf(delimiter, position);
      if (!skipEmpty && found == position) {
         // empty token between adjacent delimiters
         // handles first and last
         if (position < source.length() -1 ){
            position += delimiter.length();
            return hasMoreTokens();
         } else {
            return false;
         }
      }
      
      // With no delimiter left, there is a token only if characters remain after position.
      return (found == -1 ?  
               position < source.length() 
               : true);
   }

   /**
    *
    * @return null if no more tokens
    */
   public String nextToken(){
      // Example with "a,,b", delimiter "," and skipEmpty false: the calls return "a", then skip
      // the empty token and return "b", then return null. With skipEmpty true they return "a", "",
      // "b".
      int end = source.indexOf(delimiter, position);
      if (end == -1){
         if (position < source.length()){
            String token = source.substring(position);
            position += token.length();
            return token;
         }
         
         return null;
      }
      
      // Past the second-to-last character, an empty token ends the stream: for "a,," the second
      // call returns null.
      if (!skipEmpty && position == end){
         // empty token between adjacent delimiters
         // handles first and last
         if (position < source.length() -1 ){
            position += delimiter.length();
            return nextToken();
         } else {
            return null;
         }
      }
      
      String token = source.substring(position, end);
      // Moves past the whole delimiter, whatever its length, so the next search starts at the
      // following token.
      position = end + delimiter.length();
      return token;
   }

   public void setSkipEmpty(boolean skipDelim){
      this.skipEmpty = skipDelim;
   }

   public boolean getSkipEmpty(){
      return skipEmpty;
   }

   public DelimitedTokenizer(String source, String delimiter, boolean skipEmpty){
      this.source = source;
      this.delimiter = delimiter;
      this.skipEmpty = skipEmpty;
   }
}
