/*
 * Holds a message string and a delivery type in final fields, with matching getters. The
 * one-argument constructor sets the type to NORMAL.
 */
package atws.activity.melneno;

public class BackPressMessage {

    public enum Type {
        NORMAL,
        DONT_WAIT_RESPONSE
    }

    public final String message;
    public final Type type;

    public BackPressMessage(String message) {
        this(message, Type.NORMAL);
    }

    public BackPressMessage(String message, Type type) {
        this.message = message;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public Type getType() {
        return type;
    }
}
