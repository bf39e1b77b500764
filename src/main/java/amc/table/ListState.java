package amc.table;

/** Where a list's data stands: still loading, loaded, loaded with no rows, or failed. */
public enum ListState {
    LOADING,
    LOADED,
    EMPTY,
    ERROR
}
