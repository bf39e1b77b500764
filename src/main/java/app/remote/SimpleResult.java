/*
 * Immutable value holding a message, numeric code, title and details, with a NONE sentinel for the
 * absence of a result.
 */
package app.remote;

/**
 * Holds result-related data: message, code, title and details.
 */
public class SimpleResult {

    // Invalid instance of a simple result.
    public static SimpleResult NONE = new SimpleResult(null, -1, null, null);

    public final String message;
    public final int code;
    public final String title;
    public final String details;

    public SimpleResult(String message, int code, String title, String details) {
        this.message = message;
        this.code = code;
        this.title = title;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public boolean isValid() {
        // Compares by identity: a separately built SimpleResult(null, -1, null, null) still counts
        // as valid, and only the NONE object itself does not.
        return this != NONE;
    }

    public String getDetails() {
        return details;
    }

    public String getTitle() {
        return title;
    }

    public int getCode() {
        return code;
    }
}
