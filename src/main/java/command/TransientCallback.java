package command;

/** A command that lives only as long as its connection: it is not moved to a new dispatcher. */
public interface TransientCallback {
}
