package atws.shared.fyi;

import atws.activity.base.BaseActivityDelegate;

/**
 * @brief Interface representing set of optional fragments.
 **/
public interface FyiFragments extends HasFyiFragment {

    /**
     * Get Bulletins fragment.
     */
    BaseActivityDelegate bulletinFragment();
    /**
     * Get TWS Push fragment.
     */
    BaseActivityDelegate twsPushFragment();

}
