/*
 * Declares a single callback, navigateAway, that receives a Runnable action.
 */
package debug.ping;

public interface NavigationListener {
   void navigateAway(Runnable action);
}
