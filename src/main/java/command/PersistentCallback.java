package command;

/**
 * A command that stays registered after a reply: the dispatcher keeps it under its id for the
 * replies that follow.
 */
public interface PersistentCallback {
    /** A persistent command that knows when its stream is over; it is then dropped. */
    interface Completable extends PersistentCallback {
        boolean isComplete();
    }
}
