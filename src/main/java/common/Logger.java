/*
 * Logging sink with separate levels for messages, errors, warnings, debug output and exceptions.
 */
package common;

public interface Logger {
   void log(String msg);
   void err(String msg);
   void warning(String msg);
   void debug(String msg);
   void logException(Exception ex);
}
