package app.branezo;

import app.validation.ErrorText;

/**
 * A validation message of the LorvaVia screens. Validators return EMPTY itself when the input
 * passes, and callers compare against it by identity.
 */
public class LorvaViaMessage implements ErrorText {
    public static final LorvaViaMessage EMPTY = new LorvaViaMessage("");

    public final String text;

    public LorvaViaMessage(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
