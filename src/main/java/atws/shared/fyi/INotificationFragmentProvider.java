package atws.shared.fyi;

import atws.activity.base.BaseActivityDelegate;

/**
 * The container of the notifications screen: gives the fragments of its FYI, bulletins and push
 * tabs.
 */
public interface INotificationFragmentProvider extends HasFyiFragment {
    BaseActivityDelegate<?> bulletinFragment();

    BaseActivityDelegate<?> twsPushFragment();
}
