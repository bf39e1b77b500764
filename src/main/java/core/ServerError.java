package core;

import org.json.JSONObject;

/**
 * One error of a server reply's ERROR list: its code and the message to show.
 */
public class ServerError {
    public final String code;
    public final String message;

    public ServerError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ServerError parse(JSONObject item) {
        return new ServerError(item.optString("code", null), item.optString("message", null));
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
