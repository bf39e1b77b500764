package command;

/** A command that the dispatcher does not keep under its message id. */
public interface NonTrackedCallback {
}
