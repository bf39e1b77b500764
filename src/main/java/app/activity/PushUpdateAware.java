package app.activity;

/**
 * An activity that wants to know when a push message updated the app's data.
 */
public interface PushUpdateAware {
    void onTwsPushUpdated();
}
