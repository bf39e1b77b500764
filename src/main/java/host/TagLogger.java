/*
 * Tagged log whose output methods all forward to the host held in AppContext: errors to err, info
 * to log, warnings to warning2 and debug to debug. The host must be set before any message is
 * logged.
 */
package host;

import logs.TokenLog;

public class TagLogger extends TokenLog{

   public TagLogger(String tag){
      super(tag);
   }

   public TagLogger(String tag, long samplePeriod){
      super(tag, samplePeriod);
   }

   @Override
   public void logError(String msg, Throwable t){
      AppContext.getHost().err(msg, t);
   }

   @Override
   public void logInfo(String msg){
      AppContext.getHost().log(msg);
   }

   @Override
   public void logInfoDisplay(String msg, boolean display){
      // display is passed as the host's suppress argument.
      AppContext.getHost().log(msg, display);
   }

   @Override
   public void logWarning(String msg){
      AppContext.getHost().warning2(msg);
   }

   @Override
   public void logDebug(String msg){
      AppContext.getHost().debug(msg);
   }
   
}
