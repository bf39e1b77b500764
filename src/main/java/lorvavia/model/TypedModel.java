/*
 * Abstract key model typed by a second-factor callback; subclasses implement submission, failure
 * and result handling on top of LorvaViaModel.
 */
package lorvavia.model;

import secondfactor.SecondFactorCallback;

public abstract class TypedModel<C extends SecondFactorCallback> extends LorvaViaModel {

    public TypedModel(ModelCache host, String id) {
        super(host, id);
    }

    public abstract void onSubmitted(String id, String text);

    public abstract void onFailed(String id, String error);

    public abstract void onResult(C callback);
}
