/*
 * Ordered list of integer ids, held in a copy-on-write list. add, addAll, merge and the
 * constructor that takes several sets skip ids already present, so the first position of each id
 * is kept. The Integer varargs constructor and the single-set copy constructor take the ids
 * exactly as given.
 */
package app.columnids;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlagSet{
   public final List<Integer> items;

   /**
    * Copies other (null gives an empty set), then appends each id from items that is not yet
    * present.
    */
   public FlagSet(FlagSet others, Collection<Integer> items){
      this(others);
      addAll(items);
   }

   /**
    * Takes the ids as given, with no duplicate check; a null array gives an empty set.
    */
   public FlagSet(Integer ... items){
      this.items = items != null ? new CopyOnWriteArrayList<Integer>(items) : new CopyOnWriteArrayList<Integer>() ;
   }

   public FlagSet(FlagSet other){
      this.items = (other != null) ? new CopyOnWriteArrayList<Integer>(other.getItems()) : new CopyOnWriteArrayList<Integer>();
   }

   /**
    * Merges each set in order, so an id found in several sets appears once, at its first position.
    * Null sets are skipped.
    */
   public FlagSet(FlagSet ... others){
      this.items = new CopyOnWriteArrayList<Integer>();
      if (others != null){
         for (FlagSet other : others){
            merge(other);
         }
      }
   }

   public FlagSet(){
      this.items = new CopyOnWriteArrayList<Integer>();
   }

   public FlagSet add(Integer id){
      // contains scans the whole list. For example, adding 3 to [1, 3] leaves [1, 3], while adding
      // 4 gives [1, 3, 4].
      if (!items.contains(id)) items.add(id);
      return this;
   }

   /**
    * Add the specified ids to the collection of ids
    *
    * @param ids collection of integers, {@code null} is ignored
    * @return this
    */
   public FlagSet addAll(Collection<Integer> ids){
      if (ids != null){
         // could use Collections.addAll, but this handles dupes
         for (Integer id : ids){
            add(id);
         }
      }
      return this;
   }

   public FlagSet merge(FlagSet ids){
      return (ids  !=  null) ? addAll(ids.getItems()) : this;
   }

   public void clear(){
      items.clear();
   }

   /**
    * Returns the backing list itself, so changes made through it change this set.
    */
   public Collection<Integer> getItems(){
      return items;
   }

   @Override
   public String toString(){
      // An empty set prints as [] with no prefix, while [1, 2] prints as Int Flags [1, 2].
      if (items.isEmpty()) return "[]";

      final StringBuilder buff = new StringBuilder(items.size() * 16);
      buff.append("Int Flags [");
      Iterator<Integer> iter = items.iterator();
      while (iter.hasNext()) {
         buff.append(iter.next().intValue());
         if (iter.hasNext()) {
            buff.append(", ");
         }
      }
      buff.append(']');
      return buff.toString();
   }

   public final static FlagSet EMPTY = new FlagSet();
}
