/*
 * Forwards a root container activity's lifecycle callbacks so that the bottom navigation menu
 * refreshes its hint once the host is initialized, without telemetry notifications.
 */
package atws.activity.main;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.BottomNavMenu;
import atws.shared.activity.base.BaseSubscription;

/**
 * Advise Nav MEnu listeners about UI events
 */
public class RootContainerActivity$BottomNavNotifier extends BaseActivity<BaseSubscription<?>>.ActivityInterface {

    public RootContainerActivity$BottomNavNotifier(RootContainerActivity activity) {
        // ActivityInterface is an inner class of BaseActivity, so its constructor must be called
        // on the enclosing activity instance.
        activity.super();
        rootContainer = activity;
    }

    public final RootContainerActivity rootContainer;

    @Override
    public boolean notifiesTelemetry() {
        return false;
    }

    @Override
    public void onHostInitialized() {
        // The adapter may be another implementation; only a BottomNavMenu has a hint to refresh.
        if (rootContainer.m_bottomNavigationAdapter instanceof BottomNavMenu) {
            BottomNavMenu m = (BottomNavMenu) rootContainer.m_bottomNavigationAdapter;
            m.refreshHint();
        }
    }
}
