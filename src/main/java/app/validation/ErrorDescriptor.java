/*
 * Wraps a KeyCallbackError and fixes its label, hint and recoverable flag once, by calling the
 * subclass's compute methods from the constructor. The getters return these cached values and
 * delegate code and description to the error.
 */
package app.validation;

import AlvoVik.KeyCallbackError;

public abstract class ErrorDescriptor {
    public final KeyCallbackError error;
    public final String label;
    public final String hint;
    public final boolean recoverable;

    /**
     * The compute methods run before any subclass field initializer, so subclass instance fields
     * still hold their default values when the overrides read them.
     */
    public ErrorDescriptor(KeyCallbackError error) {
        this.error = error;
        this.label = computeLabel(error);
        this.hint = computeHint(error);
        this.recoverable = computeRecoverable(error);
    }

    public int getCode() {
        return error.getCode();
    }

    public String getDescription() {
        return error.getDescription();
    }

    public KeyCallbackError getError() {
        return error;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public boolean isRecoverable() {
        return recoverable;
    }

    public abstract String computeLabel(KeyCallbackError error);

    public abstract String computeHint(KeyCallbackError error);

    public abstract boolean computeRecoverable(KeyCallbackError error);

    @Override
    public String toString() {
        return error.name() + "(" + error.getCode() + ") - " + error.getDescription();
    }
}
