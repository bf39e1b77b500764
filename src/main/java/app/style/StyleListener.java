package app.style;

// Receives style changes applied by the StyleController.
public interface StyleListener {
    void onTextChanged(String styleSource);
    /**
     * Flags come from StyleController: reloaded means an index was given, and addedRemoved means
     * entries were inserted or truncated.
     */
    void onStylesApplied(
        int[] nodeSeq,
        boolean reloaded,
        boolean dataChanged,
        int sourceIndex,
        boolean addedRemoved
    );
}
