/*
 * A single refresh call for an object that can reload itself.
 */
package app.navigation;

public interface Reloadable {
    void refresh();
}
