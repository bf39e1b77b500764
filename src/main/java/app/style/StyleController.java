/*
 * Sends style queries over the session, receives results through StyleSourceHandler, and keeps a
 * list of StyleNode entries indexed by style id. requestStyle cancels any earlier command,
 * remembers the new request id and sends the query. onStyleUpdated applies a result only when it
 * answers that request or after a first result was accepted. applyUpdate trims or extends the
 * entries from a start index, resolves fill and stroke colors through a string-keyed cache,
 * updates each entry from its per-id group and reports the ids to the StyleListener. setListener
 * must come before results arrive, because applyUpdate and onSourceChanged call the listener
 * directly.
 */
package app.style;

import app.message.FixMessage;
import app.message.FixParser;
import utils.CommonUtils2;
import app.text.tags.FixTags;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Sends style requests and applies the resulting style entries.
 */
public class StyleController implements StyleUpdateListener {
    private final List<StyleNode> entries;
    /**
     * Shared with every StyleNode this controller creates; keys are raw color or size strings, and
     * the color entries stored here use -1 as their first value.
     */
    private final Map<String, StyleNode.SizePair> styleCache;

    /**
     * Once true, results are applied whatever request id they carry, until reset.
     */
    private boolean loaded;
    /**
     * Id of the outstanding query, used both to cancel it and to match its answer.
     */
    private String requestKey;
    private StyleListener listener;
    private String label;
    private int fillColor;
    private int strokeColor;

    public StyleController() {
        entries = new ArrayList<>(21);
        styleCache = new HashMap<>();
    }

    private static Control getSession() {
        return Control.getInstance();
    }

    private static void clearEntry(StyleNode node) {
        node.setNode(null);
    }

    /**
     * StyleUpdateListener implementation.
     */

    public void onSourceChanged(String source) {
        // Reached through StyleSourceHandler.onError with the result text.
        listener.onTextChanged(source);
    }

    public void onStyleUpdated(StyleQueryResult result) {
        // Apply the result once styles were loaded, or when it answers the current request.
        if (!loaded && !CommonUtils2.equalStrings(requestKey, result.getRequestId())) {
            // Example: with requestKey "A" and nothing loaded yet, a result with id "B" is
            // dropped; the same result arriving after a first load is applied.
            return;
        }
        applyUpdate(result);
        loaded = true;
    }

    public void reset() {
        // The previous request is cancelled before the key is cleared, so no later answer to it
        // can be matched.
        getSession().removeCommand(requestKey);
        listener = null;
        loaded = false;
        requestKey = null;
        // Entries stay in the list with emptied properties, so the size and indexes are kept until
        // the next reload.
        entries
            .stream()
            .filter(Objects::nonNull)
            .forEach(StyleController::clearEntry);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public StyleNode getEntry(int idx) {
        // Valid for indexes from zero up; an index at or past the size returns null.
        return entries.size() > idx ? entries.get(idx) : null;
    }

    public int size() {
        return entries.size();
    }

    public void setListener(StyleListener styleListener) {
        this.listener = styleListener;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Cancels the previous request and sends a new style request.
     */

    public void requestStyle(String reference, Integer id, String sourceTerm) {
        // Cancels any older request first, so only one style request is outstanding.
        getSession().removeCommand(requestKey);
        FixMessage sendRequest = StyleQuery.buildQuery(reference, id, sourceTerm);
        StyleSourceHandler sendCallback = new StyleSourceHandler(this);
        // The id comes from the query itself, placed there by addNewId in StyleQuery.buildQuery.
        requestKey = FixTags.REQUEST_ID.getFrom(sendRequest);

        // Send the style request.
        getSession().sendMessage(sendRequest, sendCallback);

        // Without an id the request is cancelled immediately.
        if (id == null) {
            // With no id the request is removed right after sending and no key is kept, so no
            // answer can match by id; a handler with no listener is then set as the session
            // command.
            getSession().removeCommand(requestKey);
            requestKey = null;
            getSession().setCommand(new StyleSourceHandler(null));
        }
    }

    /**
     * Sets the current entry state and informs
     * the listener of display changes.
     */

    private void applyUpdate(StyleQueryResult result) {
        boolean sourceChanged = false;
        boolean rawChanged = false;
        boolean shouldReload = false;
        // A result carrying a request id counts as changed.
        if (result.getRequestId() != null) {
            sourceChanged = true;
            rawChanged = true;
        }
        Integer index = result.getIndex();
        if (index != null) {
            shouldReload = true;
            // Drop the entries from the index onward.
            if (index < entries.size()) {
                // Example: with five entries and index 2, entries 0 and 1 remain, and the groups
                // in this result fill in from id 2 onward.
                entries.subList(index, entries.size()).clear();
                rawChanged = true;
            }
        }
        // Colors are cached by their key.
        String readKey = result.getLabelKey();
        if (readKey != null) {
            // A hit reuses the color stored as the pair's second value; a miss parses it with
            // StyleNode.parseColor and stores it.
            StyleNode.SizePair pair = styleCache.get(readKey);
            if (pair == null) {
                fillColor = StyleNode.parseColor(readKey);
                styleCache.put(readKey, new StyleNode.SizePair(-1, fillColor));
            }
            else {
                fillColor = pair.getSecond();
            }
        }
        String valueKey = result.getValueKey();
        if (valueKey != null) {
            StyleNode.SizePair pair = styleCache.get(valueKey);
            if (pair == null) {
                strokeColor = StyleNode.parseColor(valueKey);
                styleCache.put(valueKey, new StyleNode.SizePair(-1, strokeColor));
            }
            else {
                strokeColor = pair.getSecond();
            }
        }
        // Apply annotation
        String note = result.getNote();
        // An empty or missing note keeps the previous label.
        if (CommonUtils2.isNotEmpty(note)) {
            label = note;
        }
        // Split the result into one message per style id.
        List<FixMessage> grouped = FixParser.groupByTag(FixTags.STYLE_ID.getId(), result);
        // Records the ids in the order they arrive, for the listener.
        int[] nodeSeq = new int[grouped.size()];
        // Stays -1 when no group is marked visible; if several are, the last one wins.
        int sourceIndex = -1;
        for (int i = 0; i < grouped.size(); ++i) {
            FixMessage groupMessage = grouped.get(i);
            int id = FixTags.STYLE_ID.getFrom(groupMessage);
            Boolean display = FixTags.STYLE_VISIBLE.getFrom(groupMessage);
            // The visible entry becomes the source index.
            if (display != null && Boolean.TRUE.equals(FixTags.STYLE_VISIBLE.getFrom(groupMessage))) {
                sourceIndex = id;
            }
            nodeSeq[i] = id;

            if (shouldReload) {
                // On reload an existing entry is reused; a missing one is inserted at position id,
                // which needs id to be no larger than the current size, so after the trim the new
                // ids have to come in ascending order.
                StyleNode entry = entries.size() > id ? entries.get(id) : null;
                if (entry != null) {
                    entries.get(id).setNode(groupMessage);
                }
                else {
                    entries.add(id, new StyleNode(groupMessage, styleCache));
                    rawChanged = true;
                }
            }
            else {
                // Without a start index, every id must already have an entry, or get throws.
                entries
                    .get(id)
                    .setNode(groupMessage);
            }
        }
        // The listener receives shouldReload as reloaded, sourceChanged as dataChanged and
        // rawChanged as addedRemoved.
        listener.onStylesApplied(nodeSeq, shouldReload, sourceChanged, sourceIndex, rawChanged);
    }
}
