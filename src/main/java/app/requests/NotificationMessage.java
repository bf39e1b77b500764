/*
 * Represents one notification message, either parsed from a notify message of sub-type "M" or
 * created locally for login and read-only update notices. Parsing derives expiry from the title
 * and token list and picks the first valid token. Only for services that CqeManager reports as
 * fetchable does it also record a subtype and a JSON payload. isActionable combines the dismissed,
 * expired and subtype state, and equality uses only key, title, urgent and sender.
 */
package app.requests;

import java.util.Arrays;

import app.ids.StringIds;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.remote.CqeManager;
import app.resources.AndroidResources;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMessage {
    public final String key;
    public String title;
    public boolean dismissed = false;
    public final String sender;
    public boolean expired = false;
    public final String target;
    public Boolean urgent;
    public String subtype;
    public JSONObject payload;
    public String tokenList;
    public String firstToken;

    public static NotificationMessage from(MessageProxy message) {
        return new NotificationMessage(message);
    }

    // for ro updates
    public static NotificationMessage createRoUpdate(boolean isClientUserMobile) {
        String text = AndroidResources.getCapitalizedString(isClientUserMobile ? StringIds.RO_UPDATE_MOBILE : StringIds.RO_UPDATE, "${mobileTws}", true);
        // Local notices are created dismissed and unexpired, with a time-stamped key such as
        // "roUpdate_" plus the current milliseconds, so isActionable is false for them.
        String key = "roUpdate_" + System.currentTimeMillis();
        return new NotificationMessage(text, null, key, true, false, null);
    }

    /**
     * The notice of a completed login: the trading login when the summary screen opens with it.
     */
    public static NotificationMessage ofLogin(boolean showSummaryScreen) {
        String text = AndroidResources.getString(showSummaryScreen ? atws.app.R.string.TRADING_LOGIN : atws.app.R.string.LOGIN);
        String key = "login_" + System.currentTimeMillis();
        return new NotificationMessage(text, null, key, true, false, null);
    }

    public NotificationMessage(MessageProxy message) {
        FixFieldMap parsedMessage = message.getParsedMessage();
        this.key = FixTags.TEXT.readFrom2(parsedMessage);
        this.title = FixTags.TITLE.readFrom2(parsedMessage);
        this.urgent = FixTags.URGENT.readValue(parsedMessage);
        this.sender = FixTags.SUBJECT.readFrom2(parsedMessage);
        this.target = FixTags.TARGET.readFrom2(parsedMessage);
        this.tokenList = FixTags.TOKENS.readFrom2(parsedMessage);

        // An untitled message falls back to its key as title and is never expired. A titled one
        // expires when its token list is empty or when hasPipeSegment returns true for it.
        if (CommonUtils2.isEmptyText(title)) {
            this.expired = false;
            this.title = CommonUtils2.nullToEmpty(key);
        } else {
            this.expired = CommonUtils2.isEmptyText(tokenList) || StringUtils.hasPipeSegment(tokenList);
        }

        if (CommonUtils2.isNotEmpty(tokenList)) {
            this.firstToken = StringUtils.firstValidToken(Arrays.asList(splitTokens()));
        }

        // Subtype and payload are set only for a non-empty SERVICE value that CqeManager accepts.
        // A malformed payload is logged and leaves payload null.
        String s = FixTags.SERVICE.readFrom2(parsedMessage);
        if (CommonUtils2.isNotEmpty(s) && CqeManager.getInstance().isServiceFetchable(s)) {
            this.subtype = s;
            if (hasSubtype()) {
                s = FixTags.PAYLOAD.readFrom2(parsedMessage);
                if (CommonUtils2.isNotEmpty(s)) {
                    try {
                        payload = new JSONObject(s);
                    } catch (JSONException e) {
                        CommonUtils2.logErrorWithCause("Async CQE notification json payload parsing failed, json = " + s, e);
                    }
                }
            }
        }
    }

    public JSONObject getPayload() {
        return payload;
    }

    /**
     * Splits on semicolons and drops trailing empty pieces: "a;b;;" gives [a, b]. tokenList must
     * be non-null; the local constructor never sets it, so calling this on such an object throws
     * NullPointerException.
     */
    public final String[] splitTokens() {
        return tokenList.split(";");
    }

    public String getFirstToken() {
        return firstToken;
    }

    /**
     * Leaves urgent, subtype, payload and tokenList null. An empty title again falls back to the
     * key.
     */
    public NotificationMessage(String title, String sender, String key, boolean dismissed, boolean expired, String target) {
        this.key = key;
        this.title = title;
        this.sender = sender;
        this.dismissed = dismissed;
        this.expired = expired;
        this.target = target;
        if (CommonUtils2.isEmptyText(title)) {
            this.title = CommonUtils2.nullToEmpty(key);
        }
    }

    public boolean hasSubtype() {
        return subtype != null;
    }

    public String getSubtype() {
        return subtype;
    }

    public Boolean getUrgent() {
        return urgent;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A message that carries a service subtype is never actionable, whatever its other flags.
     */
    public boolean isActionable() {
        return !dismissed && !expired && !hasSubtype();
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getKey() {
        return key;
    }

    public String getSender() {
        return sender;
    }

    public String getTarget() {
        return target;
    }

    /**
     * dismissed, expired, target, subtype and payload are ignored, so two copies that differ only
     * in those are equal. title and urgent are mutable, so changing them after the object is
     * placed in a hash-based collection breaks lookup.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationMessage that = (NotificationMessage) o;

        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (urgent != null ? !urgent.equals(that.urgent) : that.urgent != null) return false;
        return sender != null ? sender.equals(that.sender) : that.sender == null;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (urgent != null ? urgent.hashCode() : 0);
        result = 31 * result + (sender != null ? sender.hashCode() : 0);
        return result;
    }
}
