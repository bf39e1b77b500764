/*
 * Session callback for style queries: each incoming message is either converted into a
 * StyleQueryResult for the listener or reported as a text error, depending on its result flag.
 */
package app.style;

import app.message.FixToken;
import app.message.FixTokenizer;
import app.message.IntStringMap;
import app.message.MessageProxy;
import callback.MessageCallback;
import request.RequestCallback;
import app.text.tags.FixTags;

public class StyleSourceHandler extends RequestCallback implements MessageCallback {
    private StyleUpdateListener listener;

    StyleSourceHandler(StyleUpdateListener listener) {
        this.listener = listener;
    }

    private static boolean hasNoSource(MessageProxy msg) {
        String noSource = msg.getField(FixTags.RESULT_FLAG.getId());
        // A missing flag counts as success, just like a flag that reads as true.
        return noSource == null || IntStringMap.toBoolean(noSource);
    }

    @Override
    public void onMessage(MessageProxy message) {
        if (hasNoSource(message)) {
            onResponse(message);
        }
        else {
            String text = message.getField(FixTags.RESULT_TEXT.getId());
            // Errors pass on only the result text, which StyleController hands to its listener as
            // changed text.
            onError(text);
        }
    }

    /**
     * Application hook handlers.
     */

    @Override
    public void onResponse(MessageProxy message) {
        StyleQueryResult result = new StyleQueryResult();
        FixTokenizer tokenizer = new FixTokenizer(message.getMessage());

        while (tokenizer.hasNext()) {
            FixToken token = tokenizer.nextToken();
            // Skip the message type tag.
            if (token.getTag() == 35) {
                continue;
            }
            // Tags without a known description are dropped, so the result holds only fields
            // FixTags can parse.
            FixTags.FixTagDescription fixTagDescription = FixTags.findTag(token.getTag());

            if (fixTagDescription != null) {
                result.addField(fixTagDescription.parseValue(token.getValue()));
            }
        }

        // The listener is the one given at construction, normally the StyleController that sent
        // the request.
        listener.onStyleUpdated(result);
    }

    @Override
    public void onError(String styleSource) {
        listener.onSourceChanged(styleSource);
    }
}
