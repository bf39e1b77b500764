/*
 * Log sink that Log2 forwards to; the default err logs an AuthError by its message.
 */
package app.text;

import control.ErrorReason;

public interface Logger {
    void log(String str, boolean logAll);

    boolean logAll();

    void log(String str);

    void warning(String str);

    void err(String str, Throwable e);

    void err(String str);

    void err(Exception e);

    void debug(String str);

    boolean extLogEnabled();

    String getErrorDetails(Throwable e);

    default void err(AuthError error) {
        // A null error logs the message of ErrorReason.UNKNOWN instead.
        if (error != null) {
            err(error.getMessage());
        } else {
            err(ErrorReason.UNKNOWN.getMessage());
        }
    }

}
