/*
 * Builds a FIX message of type "JP" that carries a file name, a header value and an optional web
 * URL, and decides how the message is logged. needsProcessing is fixed at construction and is what
 * needsChecksum reports; sanitizeForLog uses it to return either formatSummary's output or the
 * hashbang unchanged.
 */
package melneno;

import app.message.FixMessage;
import app.text.tags.FixTag;

import app.text.tags.FixTags;

/**
 * A FIX "JP" message that asks for a JS file to be injected. The flag decides whether sanitizeForLog()
 * reformats the hashbang.
 */
public class JsInjectionPayload extends FixMessage {
    public final boolean needsProcessing;

    public JsInjectionPayload(boolean needsProcessing) {
        super("JP");
        this.needsProcessing = needsProcessing;
    }

    public static JsInjectionPayload create(String webUrl, String headerValue, String fileName, boolean needsProcessing) {
        JsInjectionPayload result = new JsInjectionPayload(needsProcessing);
        // The new id is assigned before any field is added; TEXT and HEADER_VALUE are added
        // without a null check, while WEB_URL is added only when webUrl is non-null.
        result.addNewId();
        final FixTag text = FixTags.TEXT.create(fileName);
        result.addField(text);
        final FixTag header = FixTags.HEADER_VALUE.create(headerValue);
        result.addField(header);
        if (webUrl != null) {
            final FixTag url = FixTags.WEB_URL.create(webUrl);
            result.addField(url);
        }

        return result;
    }

    @Override
    public String sanitizeForLog(String originalHashbang) {
        boolean applyCheckSum = needsChecksum();
        if (applyCheckSum) {
            String summaryStr = formatSummary(originalHashbang);
            return summaryStr;
        }

        return originalHashbang;
    }

    @Override
    public boolean needsChecksum() {
        return needsProcessing;
    }
}
