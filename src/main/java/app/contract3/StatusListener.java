/*
 * Reports errors and tells the caller whether the listener is still active.
 */
package app.contract3;

public interface StatusListener {

    public void onError(String msg);

    public boolean isActive();
}
