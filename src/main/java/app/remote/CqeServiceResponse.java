/*
 * Parses a JSON reply from the CQE REST API into an immutable holder of a link, caption, text,
 * disclaimer URL and four flags, and keeps the parsed JSONObject for callers that need other keys.
 * parse builds the object from raw text and passes each field to the constructor. The constructor
 * stores every value as given except the do-not-retry flag, which first goes through the shared
 * doNotRetryFilter.
 */
package app.remote;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ErrorReporter;

/**
 *  Class to parse response out of CQE REST API
 *
 */
public class CqeServiceResponse {
    /**
     * Shared by every instance; the constructor passes each do-not-retry value through its filter
     * method before storing it.
     */
    public static ErrorReporter doNotRetryFilter = new ErrorReporter("Insert do_not_retry in each response");

    public final String m_link;
    public final String m_linkCaption;
    public final String m_text;
    public final String m_disclaimerUrl;
    public final Boolean m_noResolution;
    public final Boolean m_noExplanation;
    public final Boolean m_doNotRetry;
    public final Boolean m_hasLoginMessages;

    public final JSONObject m_json;

    /**
     * Constructor.
     */
    public CqeServiceResponse(String link, String linkCaption, String text, String disclaimerUrl,
            Boolean noResolution, Boolean noExplanation, Boolean doNotRetry, Boolean hasLoginMessages, JSONObject json) {
        m_link = link;
        m_linkCaption = linkCaption;
        m_text = text;
        m_disclaimerUrl = disclaimerUrl;
        m_noResolution = noResolution;
        m_noExplanation = noExplanation;
        m_doNotRetry = doNotRetryFilter.filter(doNotRetry);
        m_hasLoginMessages = hasLoginMessages;
        m_json = json;
    }

    /**
     * Throws JSONException when the text is not a JSON object. Missing keys do not throw:
     * optString yields an empty string and optBoolean yields false, so a response built here never
     * holds null fields.
     */
    public static CqeServiceResponse parse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new CqeServiceResponse(
                json.optString("link"),
                json.optString("link_caption"),
                json.optString("text"),
                json.optString("disclaimer_url"),
                json.optBoolean("no_resolution"),
                json.optBoolean("no_explanation"),
                json.optBoolean("do_not_retry"),
                json.optBoolean("has_login_messages"),
                json
        );
    }

    public JSONObject getJson() {
        return m_json;
    }

    public String getDisclaimerUrl() {
        return m_disclaimerUrl;
    }

    public Boolean getDoNotRetry() {
        return m_doNotRetry;
    }

    public Boolean getHasLoginMessages() {
        return m_hasLoginMessages;
    }

    public String getLink() {
        return m_link;
    }

    public String getLinkCaption() {
        return m_linkCaption;
    }

    public Boolean getNoExplanation() {
        return m_noExplanation;
    }

    public Boolean getNoResolution() {
        return m_noResolution;
    }

    public String getText() {
        return m_text;
    }

    @Override
    public String toString() {
        // Prints the full parsed JSON, so every field of the reply appears, not only the extracted
        // ones.
        return "CqeServiceResponse=[" + m_json + "]";
    }
}
