/*
 * Receives the messages a WebDrivenCommand forwards, either as parsed JSON with its raw proxy or
 * as plain text.
 */
package melneno;

import app.message.MessageProxy;

import org.json.JSONObject;

public interface WebDrivenListener {
    void onJsonMessage(JSONObject json, MessageProxy raw);

    void onMessage(String message);
}
