package utils;

import app.locale.LocalizedStrings;

/**
 * The text of a message as a message dialog shows it.
 */
public class MessageText {

    /**
     * The message with its brand placeholders (such as "${mobileTws}") replaced by the brand's
     * text, as the other dialogs fill them before showing; null stays null.
     */
    public static String resolve(String message) {
        return message != null ? LocalizedStrings.applyBrandSubstitutions(message) : null;
    }
}
