/*
 * Shared first-in, first-out queue of pending prompt requests. Callers add at the tail with
 * enqueue, read the head with peek, and drop it with removeFirst.
 */
package app.columnids;

import app.contract3.PromptRequest;

import java.util.Vector;

/**
 * Queue of pending requests
 *
 */
public class CommandQueue{
   public static CommandQueue instance;

   public Vector queue = new Vector();

   /**
    * Creates the shared queue lazily on the first call and returns that same object afterwards.
    */
   public static CommandQueue getInstance(){
      if (instance == null){
         instance = new CommandQueue();
      }
      return instance;
   }

   public void enqueue(PromptRequest cmd){
      queue.addElement(cmd);
   }

   /**
    *
    * @return null if nothing present
    */
   public PromptRequest peek(){
      if (queue.isEmpty()) return null;
      return (PromptRequest) queue.elementAt(0);
   }

   /**
    * Drops the head if there is one. Returns false both after removing the last item and when the
    * queue was already empty.
    */
   public boolean removeFirst(){
      if (!queue.isEmpty()){
         queue.removeElementAt(0);
      }
      return !queue.isEmpty();
   }

}
