package alert;

/** Told whether an alert request succeeded. */
public interface RequestListener {
    void onRequestSucceeded();

    void onRequestFailed();
}
