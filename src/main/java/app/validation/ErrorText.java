/*
 * Supplies one piece of error text through its single getText method.
 */
package app.validation;

public interface ErrorText {
    String getText();
}
