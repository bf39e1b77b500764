package atws.impact.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.navigation.AppPlatformHolder;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.impact.feedback.ImpactFeedbackBottomSheetDialogFragment;
import atws.impact.fyi.ImpactNotificationActivity;
import atws.impact.legal.ImpactLegalActivity;

/**
 * Impact (its JVM's app.type): the navigation menu's Send feedback opens Impact's feedback sheet,
 * its Legal opens Impact's legal web app screen, and the notifications open on Impact's
 * notifications screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the navigation menu's entries all show
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactMoneyTest {
    private LoggedInApp m_app;

    @BeforeClass
    public static void impactBuild() {
        System.setProperty("app.type", "IMPACT");
    }

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void menuFeedbackLegalAndNotificationsOpenImpactsScreens() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();

        // Legal: Impact's legal screen
        m_app.openNavigationMenu();
        m_app.tap(main.getString(R.string.IMPACT_LEGAL_TITLE));
        assertEquals(ImpactLegalActivity.class, m_app.next().get().getClass());
        m_app.backToMain();

        // Send feedback: the feedback sheet with the emoji choice shows over the main screen
        View menu = m_app.openNavigationMenu().drawerLayout();
        String feedback = main.getString(R.string.SEND_FEEDBACK_REPORT_BUG);
        // the user scrolls the menu down to its last entries
        RecyclerView entries = recyclerView(menu);
        entries.scrollToPosition(entries.getAdapter().getItemCount() - 1);
        LoggedInApp.frames(main);
        m_app.tap(feedback);
        LoggedInApp.frames(main);
        Object sheet = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("TwsFeedbackBottomSheetDialogFragment");
        assertEquals(ImpactFeedbackBottomSheetDialogFragment.class, sheet.getClass());
        ((ImpactFeedbackBottomSheetDialogFragment) sheet).dismiss();
        LoggedInApp.frames(main);

        // the bottom bar's Explore: the explore web app with its web view in the main screen
        m_app.tap(main.getString(R.string.IMPACT_EXPLORE_));
        Activity explore = m_app.next().get();
        LoggedInApp.frames(explore);
        assertNotNull(explore.findViewById(R.id.explore_webapp_container).findViewById(R.id.tws_web_view));

        // the notifications (the FYI manager's screen) are Impact's
        AppPlatformHolder.getFyiManager().showFyi(main);
        assertEquals(ImpactNotificationActivity.class, m_app.next().get().getClass());
    }

    /** The first list under this view. */
    private static RecyclerView recyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recyclerView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
