package atws.activity.melneno.restapiwebapp.fundamentals;

import android.app.Activity;

/**
 * The fundamentals web app screen; the screen that opened it refreshes its ESG section when it
 * finishes with ACTIVITY_RESULT_ESG_SETTING_CHANGED.
 */
public class FundamentalsWebAppActivity {
    /** The first result code of the app's own, as Android reserves them. */
    public static final int ACTIVITY_RESULT_ESG_SETTING_CHANGED = Activity.RESULT_FIRST_USER;
}
