package command;

import org.json.JSONObject;

import app.message.MessageProxy;

/**
 * Given the JSON data of the server's reply to a command.
 */
public interface CommandCallback {
    void onJsonMessage(JSONObject json, MessageProxy raw);
}
