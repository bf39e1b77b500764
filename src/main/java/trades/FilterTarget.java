package trades;

import logic.NormalizedKey;

/**
 * A list that shows the rows matching a filter, and reloads them when the filter changes.
 */
public interface FilterTarget {

    NormalizedKey getFilter();

    void setFilter(NormalizedKey filter);

    void reloadData();
}
