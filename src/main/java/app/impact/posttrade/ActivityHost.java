/*
 * Gives a component access to its hosting activity and a dismiss callback. context() derives the
 * Context from activity() through the nested helper.
 */
package app.impact.posttrade;

import atws.activity.base.BaseActivity;

public interface ActivityHost {
    BaseActivity<?> activity();
    void onDismiss();

    default android.content.Context context() {
        return ActivityHostUtil.getContext(this);
    }

    static final class ActivityHostUtil {
        public static android.content.Context getContext(app.impact.posttrade.ActivityHost host) {
            return host.activity();
        }
    }
}
