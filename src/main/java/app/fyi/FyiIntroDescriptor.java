/*
 * Adds to IntroDescriptor a read flag, a limit, a rank and a renderer. Only the read flag goes to
 * and from JSON, under the "_andr_fiREAD" key. Resetting the intro to show after a time also
 * clears the read flag and logs that time.
 */
package app.fyi;

import atws.shared.intro.IntroDescriptor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * Contains FYI info.
 */
public abstract class FyiIntroDescriptor extends IntroDescriptor {
    public boolean read;
    public int limit;
    public int rank;
    public IntroRenderer renderer;

    protected FyiIntroDescriptor() {
        super(null);
    }

    public int getLimit() {
        return limit;
    }

    public IntroRenderer getRenderer() {
        return renderer;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Calls super first, so the base fields are in target before the read flag is added.
     */
    @Override public void writeJson(JSONObject target) throws JSONException {
        super.writeJson(target);
        target.put("_andr_fiREAD", read);
    }

    @Override public void readJson(JSONObject source) throws JSONException {
        super.readJson(source);
        // Records written before this flag existed have no key, so they load as unread.
        read = source.optBoolean("_andr_fiREAD", false);
    }

    @Override public void resetToBeShownAfter(long sinceDate) {
        super.resetToBeShownAfter(sinceDate);
        setRead(false);
        CommonUtils2.logMessageWithFlag("FYI intro " + getIntroId() + " has been reset to be shown after " + new Date(sinceDate), true);
    }

    /**
     * Idempotent: "X" becomes "X_andr_fi", and "X_andr_fi" comes back unchanged.
     */
    public static String appendAndroidSuffix(String msgId) {
        return !msgId.endsWith("_andr_fi")
                ? (msgId + "_andr_fi")
                : msgId;
    }
}
