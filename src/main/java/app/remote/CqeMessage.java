package app.remote;

import java.util.ArrayList;

import app.requests.Notification2;

/**
 * A message of the CQE service shown to the user, such as the notice of pending portal tasks; its
 * type is its key and its text its title.
 */
public class CqeMessage extends Notification2 {

    public final String url;

    public final String linkCaption;

    public CqeMessage(String type, String message, String url, String linkCaption) {
        super(type, message, null, new ArrayList<NotificationAction>(), null, null);
        this.url = url;
        this.linkCaption = linkCaption;
    }

    public String getUrl() {
        return url;
    }

    public String linkCaption() {
        return linkCaption;
    }
}
