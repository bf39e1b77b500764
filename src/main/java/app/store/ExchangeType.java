package app.store;

/**
 * Whether a scanner location or filter is shared by every location type or belongs to the
 * exclusive ones only.
 */
public enum ExchangeType {
    SHARED,
    EXCLUSIVE
}
