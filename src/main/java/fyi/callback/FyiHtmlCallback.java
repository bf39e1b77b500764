package fyi.callback;

import feature.fyi.lib.model.HtmlMessage;

/**
 * Receives the HTML page an FYI request asked for.
 */
public interface FyiHtmlCallback extends FyiCallback {
    void onHtml(HtmlMessage message);
}
