package app.branezo;

import AlvoVik.KeyCallbackError;

import app.validation.ErrorDescriptor;

/**
 * Describes a LorvaVia error: the error's description is the message shown to the user, its name
 * the hint; the generic ERROR and a changed device id (UUID_CHANGED: the key's data is reset and
 * its screens go on to the key's recovery) cannot be recovered from.
 */
public class LorvaViaErrorInfo extends ErrorDescriptor {

    public LorvaViaErrorInfo(KeyCallbackError error) {
        super(error);
    }

    @Override
    public String computeLabel(KeyCallbackError error) {
        return error.getDescription();
    }

    @Override
    public String computeHint(KeyCallbackError error) {
        return error.name();
    }

    @Override
    public boolean computeRecoverable(KeyCallbackError error) {
        return error != KeyCallbackError.ERROR && error != KeyCallbackError.UUID_CHANGED;
    }

}
