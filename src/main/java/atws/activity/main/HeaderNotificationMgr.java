/*
 * Routes a tap on a header notification control to its action. A page menu tap goes to the
 * activity's page-configuration handler, and bulletin, FYI and push taps go to the FYI manager
 * from AppPlatformHolder. handleClickSource returns true when the tap is handled or the activity
 * has no window, and false otherwise.
 */
package atws.activity.main;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;

import app.navigation.AppPlatformHolder;

public class HeaderNotificationMgr {

    public enum ClickSource {
        PageMenu,
        Bulletin,
        Fyi,
        TwsPush
    }

    public static boolean handleClickSource(Activity  activity, ClickSource source) {
        // A missing activity or window is reported as handled rather than as unhandled.
        if (activity == null || activity.getWindow() == null) {
            return true;
        }
        View v = activity.getWindow().getDecorView();
        View pageMenu = v.findViewById(R.id.vertical_ellipsis_icon_id);
        v.findViewById(R.id.fyi_icon);
        switch (source) {

             case PageMenu:
                 return openPageConfigMenu(activity, pageMenu);
            case Bulletin:
                AppPlatformHolder.getFyiManager().openBulletins(activity, -1);
                return true;
            case Fyi:
                AppPlatformHolder.getFyiManager().showFyiWithFlag(activity, true);
                return true;
            case TwsPush:
                // The FYI list opens at the ordinal of the TWS_PUSH notification mode, so
                // reordering that enum changes which entry opens.
                AppPlatformHolder.getFyiManager().showFyiAt(activity, atws.shared.fyi.NotificationMode.TWS_PUSH.ordinal());
                return true;
        }
        return false;
    }

    /**
     * Only a BaseActivity can open the page configuration menu; for any other activity the tap is
     * left unhandled and false is returned.
     */
    public static boolean openPageConfigMenu(Activity activity, View pageMenu) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).onPageConfigMenuClick(pageMenu);
            return true;
        }
        return false;
    }
}
