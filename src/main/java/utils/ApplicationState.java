package utils;

/**
 * The state of the app as a whole that messages and order rules consult.
 */
public interface ApplicationState {
    boolean isReady();

    boolean isActive();

    boolean isStandalone();

    boolean isPaperMode();

    boolean isForeground();

    boolean isVisible();
}
