package atws.impact.friendreferral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import account.AllocationDataHolder;
import atws.activity.navmenu.NavMenuItemsAdapter;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import server.ReferralJob;

/**
 * Global Trader (its JVM's app.type): for a user with a master account (the stand-in's
 * ReferralJob.USER), the main screen's menu offers friend referral, which opens Impact's friend
 * referral screen; its Share hands the message with the account's referral link to the system's
 * share.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendReferralTest {
    private LoggedInApp m_app;

    @BeforeClass
    public static void globalTraderBuild() {
        System.setProperty("app.type", "GLOBAL_TRADER");
    }

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void menuOpensFriendReferralForAMasterAccount() throws Exception {
        // the phone is online (the single sign-on is asked only with network coverage)
        UserSteps.online();
        // and has the system's share sheet, which takes a chooser intent
        ResolveInfo shareSheet = new ResolveInfo();
        shareSheet.activityInfo = new ActivityInfo();
        shareSheet.activityInfo.packageName = "android";
        shareSheet.activityInfo.name = "com.android.internal.app.ChooserActivity";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), shareSheet);
        m_app = LoggedInApp.start(ReferralJob.USER);
        Activity main = m_app.main();
        assertEquals("U1000001", AllocationDataHolder.getFirstAccount().getAccountCode());
        // the user scrolls the menu down to its last entry, the referral's
        RecyclerView entries = menuList(m_app.openNavigationMenu().drawerLayout());
        entries.scrollBy(0, 2000);
        LoggedInApp.frames(main);
        m_app.tap(main.getString(R.string.GLOBAL_REFERRAL_FEE));
        Activity referral = m_app.next().get();
        assertEquals(ImpactFriendReferralActivity.class, referral.getClass());
        LoggedInApp.frames(referral);
        assertNotNull(LoggedInApp.findText(referral.getWindow().getDecorView(), referral.getString(R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE)));
        // the user taps Share (the button with its word): the master account's referral code comes
        // from the server, and the message with its link goes to the system's share
        LoggedInApp.findText(referral.getWindow().getDecorView(), "Share").performClick();
        Intent chooser = m_app.nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String code = ReferralJob.of(m_app.server).codes.get("U1000001");
        assertNotNull(code);
        assertEquals(MessageFormat.format(referral.getString(R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT), "https://broker.example/referral/" + code),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The menu's list of entries under this view. */
    private static RecyclerView menuList(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof NavMenuItemsAdapter) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = menuList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
