package control;

/** A snapshot whose send time is recorded on the record; a null type asks for a plain snapshot. */
public enum SnapshotType {
    TIMESTAMPED
}
