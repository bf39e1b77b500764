package command;

import org.json.JSONObject;

import utils.Logger;

/**
 * What a JSON command answers to: the web app that gets the reply's data, and the logger that
 * gets its failures.
 */
public interface CommandModel {
    Logger getLogger();

    void dispatchMessage(JSONObject json);
}
