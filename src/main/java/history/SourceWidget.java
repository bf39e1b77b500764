package history;

/**
 * The screen part a time series is requested for; a series is shared only by requests of the same
 * widget.
 */
public enum SourceWidget {
    QUOTE_DETAILS,
    EXPANDED_ROW
}
