package app.style;

// Listener interface for receiving style callbacks.
public interface StyleUpdateListener {
    /**
     * Carries the source text from a reply that could not be applied as a style.
     */
    void onSourceChanged(String styleSource);
    void onStyleUpdated(StyleQueryResult result);
}
