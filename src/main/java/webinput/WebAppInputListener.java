package webinput;

import org.json.JSONObject;

/**
 * Receives the input actions ("user_input_on", "user_input_off", ...) that a web app sends to native code.
 */
public interface WebAppInputListener {

    void handleCustomAction(String action, JSONObject data);
}
