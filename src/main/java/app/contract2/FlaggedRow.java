package app.contract2;

import java.util.Collections;
import java.util.List;

import app.contract.SearchItem;

/**
 * Header row of the search results; the flag says whether the watch column is shown.
 */
public class FlaggedRow implements SearchItem<FlaggedRow> {
    /** The view type of the header holder in ImpactTypeAheadResultAdapter. */
    public static final int VIEW_TYPE = 5;

    public final boolean enabled;

    public FlaggedRow(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    public List<FlaggedRow> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
