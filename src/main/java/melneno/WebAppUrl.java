/*
 * Holds a web app address in two forms, a fixed url and a mutable reloadUrl, plus a flag saying
 * whether the WebView must reload. getUrl and getReloadUrl both return reloadUrl, while toString
 * prints the fixed url; the setters return this so calls can be chained.
 */
package melneno;

public class WebAppUrl {

    public final String url;
    public String reloadUrl;
    public boolean reloadRequired;

    public WebAppUrl(String url) {
        // Both forms start out as the same string.
        this(url, url);
    }

    /**
     * The argument order is reloadUrl first, then url, the reverse of the field order.
     */
    public WebAppUrl(String reloadUrl, String url) {
        this.url = url;
        this.reloadUrl = reloadUrl;
    }

    /** The URL to load: the reload URL, which the screens amend before loading (url keeps the encoded form). */
    public String getUrl() {
        return reloadUrl;
    }

    public String getReloadUrl() {
        return reloadUrl;
    }

    public WebAppUrl setReloadUrl(String reloadUrl) {
        this.reloadUrl = reloadUrl;
        return this;
    }

    public WebAppUrl setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
        return this;
    }

    public boolean isReloadRequired() {
        return reloadRequired;
    }

    @Override
    public String toString() {
        String ret = String.format("[URL=%s, %s ]", url,
                reloadRequired ? "Reload is REQUIRED" : "Do NOT reload WebView");
        return ret;
    }
}
