package app.subscribe;

import lorvavia.model.LorvaViaModel;

/**
 * An object that lets callers add a listener.
 */
public interface Subscribable {
    /**
     * Add the given {@link LorvaViaModel.ActionResult} as a listener on this object.
     *
     * @param listener the ActionResult to add
     */
    void addListener(LorvaViaModel.ActionResult listener);

}
