/*
 * Marks an activity that can report whether it is the navigation root.
 */
package atws.activity.base;

public interface NavigationRootable extends ActivityMarker {
    boolean isNavigationRoot();
}
