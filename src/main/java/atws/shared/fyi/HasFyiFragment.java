/*
 * Gives access to a host's FYI fragment delegate; FyiFragments extends it.
 */
package atws.shared.fyi;

import atws.activity.base.BaseActivityDelegate;

public interface HasFyiFragment {
    BaseActivityDelegate<?> fyiFragment();
}
