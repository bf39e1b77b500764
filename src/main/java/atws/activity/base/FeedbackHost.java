/*
 * Adds to the feedback policy a flag for showing the feedback button and a hook that sets up its
 * listeners.
 */
package atws.activity.base;

public interface FeedbackHost extends FeedbackPolicy  {

    boolean showFeedbackButton();

    void setupFeedbackListeners();

}
