/*
 * Static slot holding one shared logger holder. getInstance returns null until setInstance has
 * been called.
 */
package common;

public class LoggerHolder {
   public final Logger logger;

   public static LoggerHolder instance;
   
   public LoggerHolder(Logger logger){
      this.logger = logger;
   }
   
   public static LoggerHolder getInstance(){
      return instance;
   }
   
   public static void setInstance(LoggerHolder helper){
      instance  = helper;
   }
   
   public Logger getLogger(){
      return logger;
   }

}
