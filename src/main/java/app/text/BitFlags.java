/*
 * Bit flags packed into one long. Each method reads or writes the long while holding lock, and
 * getLock exposes that lock so callers can group several calls.
 */
package app.text;

public class BitFlags {
   public final Object lock = new Object();

   public long flags;

   public BitFlags(){}

   public Object getLock(){
      return lock;
   }

   public void clear(){
      synchronized (lock){ 
         flags = 0;
      } 
   }

   public boolean isEmpty(){
      synchronized (lock){ 
         return flags == 0;
      } 
   }

   public boolean hasAll(long values){
      synchronized (lock){ 
         // True only if every bit in values is set, so hasAll(0) is always true.
         return (flags & values) == values;
      } 
   }

   public boolean addIfAbsent(long values){
      synchronized (lock){ 
         // The nested synchronized blocks re-enter the same monitor, so the test and the set
         // happen as one step. Example: with flags 0101, addIfAbsent(0110) sets 0111 and returns
         // true.
         boolean absent = !hasAll(values);
         if (absent){
            add(values);
         }
         return absent;
      }
   }

   public void add(long values){
      synchronized (lock){ 
         flags =  values | flags;
      }
   }
   
   public boolean removeIfPresent(long values){
      synchronized (lock){ 
         boolean present = hasAll(values);
         if (present){
            // Clears the bits only when all of them are set. Example: flags 0101 with
            // removeIfPresent(0110) stays 0101 and returns false.
            flags = ~values & flags;
         }
         return present;         
      }
   }

}
