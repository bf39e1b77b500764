/*
 * Builds a "CL" FIX request that expects a reply. It asks for at most 100 results for a
 * comma-joined symbol list and can carry last-updated bounds.
 */
package app.request;

import java.util.List;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class ListRequest extends FixMessage {

    public static ListRequest create(List<String> symbols, String request, long lastUpdatedAfter, long lastUpdatedBefore) {
        return new ListRequest(symbols, request, lastUpdatedAfter, lastUpdatedBefore);
    }

    public ListRequest(List<String> symbols, String request, long lastUpdatedAfter, long lastUpdatedBefore) {
        super("CL");
        addNewId();
        addField(FixTags.REQUEST_KIND.create("C"));
        addField(FixTags.SYMBOL_LIST.create(joinSymbols(symbols)));
        addField(FixTags.MAX_RESULTS.create(100));
        addField(FixTags.REQUEST.create(request));
        // A bound of zero or below is left out, so passing 0 for both sends no time filter.
        if (lastUpdatedAfter > 0L) {
            addField(FixTags.UPDATED_AFTER.create(lastUpdatedAfter));
        }
        if (lastUpdatedBefore > 0L) {
            addField(FixTags.UPDATED_BEFORE.create(lastUpdatedBefore));
        }
    }

    @Override
    public boolean expectsReply() {
        return true;
    }

    /**
     * Joins with commas and no trailing comma: ["A","B"] gives "A,B", and an empty list gives an
     * empty string.
     */
    public final String joinSymbols(List<String> symbols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            sb.append(symbols.get(i));
            if (i < symbols.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
