/*
 * Models a notification whose key, title and JSON actions come from a parsed message, and splits
 * the actions into one body URL and a list of buttons. NotifyProcessor builds it for sub-type "t".
 * The parsed list is transient, so after deserialization getActions rebuilds it from the kept
 * actionsJson.
 */
package app.requests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.CommonUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification2 implements Serializable{
    public String key;
    public String title;
    public String actionsJson;
    public transient List<NotificationAction> actions;
    public String bodyUrl;
    public String displayRule;
    /** The help page link shown with the message; no message field carries it yet. */
    public String helpLink;

    public static Notification2 from(MessageProxy message) {
        try {
            FixFieldMap parsedMessage = message.getParsedMessage();
            String key = FixTags.TEXT.readFrom2(parsedMessage);
            String title = FixTags.TITLE.readFrom2(parsedMessage);
            String actionsJson = FixTags.ACTIONS.readFrom2(parsedMessage);
            List<NotificationAction> actions = new ArrayList<>();
            // Without an actions JSON, bodyUrl is "" and displayRule is null. With one, the JSON
            // is parsed twice, and a missing displayRule becomes "" through optString.
            String bodyUrl = CommonUtils2.isNotEmpty(actionsJson) ? parseActions(actionsJson, actions) : "";
            String displayRule = CommonUtils2.isNotEmpty(actionsJson) ? new JSONObject(actionsJson).optString("displayRule") : null;

            return new Notification2(key, title, actionsJson, actions, bodyUrl, displayRule);
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Fills the caller's list with the non-body actions and returns the URL of the body action:
     * the last one if there are several, or null if there is none. Example:
     * [{body:true,url:"a"},{caption:"OK",url:"b"}] returns "a" and adds only OK.
     */
    public static String parseActions(String actionsJson, List<NotificationAction> actions) throws JSONException {
        String bodyUrl = null;
        JSONObject actionsObject = new JSONObject(actionsJson);
        JSONArray jActions = actionsObject.optJSONArray("actions");
        if (jActions != null) {
            for (int i = 0; i < jActions.length(); i++) {
                NotificationAction action = new NotificationAction((JSONObject) jActions.get(i));
                if (action.isBody())
                    bodyUrl = action.getUrl();
                else
                    actions.add(action);
            }
        }
        return bodyUrl;
    }

    public Notification2(String key, String title, String actionsJson, List<NotificationAction> actions, String bodyUrl, String displayRule) {
        this.key = key;
        this.title = title;
        this.actionsJson = actionsJson;
        this.actions = actions;
        this.bodyUrl = bodyUrl;
        this.displayRule = displayRule;
    }

    /**
     * Parses lazily on first use after deserialization and also resets bodyUrl. On a JSON error
     * the list stays empty and is returned as is on later calls, without another parse.
     */
    public List<NotificationAction> getActions() {
        if (actions == null) {
            actions = new ArrayList<>();
            if (CommonUtils2.isNotEmpty(actionsJson)) {
                try {
                    bodyUrl = parseActions(actionsJson, actions);
                } catch (JSONException e) {
                    CommonUtils2.logErrorWithCause(e.getMessage(), e);
                }
            }
        }
        return actions;
    }

    public String getBodyUrl() {
        return bodyUrl;
    }

    public String getDisplayRule() {
        return displayRule;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public String helpLink() {
        return helpLink;
    }

    public static class NotificationAction {
        public boolean body;
        public String caption;
        public String url;

        public String getCaption() {
            return caption;
        }

        public boolean isBody() {
            return body;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Missing keys fall back to org.json defaults: body is false, and caption and url are
         * empty strings.
         */
        public NotificationAction(JSONObject jsonObject) {
            this.body = jsonObject.optBoolean("body");
            this.caption = jsonObject.optString("caption");
            this.url = jsonObject.optString("url");
        }
    }
}
