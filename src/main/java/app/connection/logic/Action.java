/*
 * Declares one no-argument callback that callers run through execute.
 */
package app.connection.logic;

public interface Action {
    void execute();
}
