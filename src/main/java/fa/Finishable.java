package fa;

/**
 * A request whose replies may stop before the request is cancelled.
 */
public interface Finishable {
    /**
     * @return true if event is finished
     */
    boolean isFinished();
}
