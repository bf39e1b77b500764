package app.subscribe;

import app.model.KeyModel;

/**
 * An object that lets callers add a listener.
 */
public interface Subscribable {
    /**
     * Add the given {@link KeyModel.ActionResult} as a listener on this object.
     *
     * @param listener the ActionResult to add
     */
    void addListener(KeyModel.ActionResult listener);

}
