package atws.impact.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import atws.activity.base.BaseActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.feedback.ImpactFeedbackBottomSheetDialogFragment;
import atws.impact.fyi.ImpactFyiSettingsActivity;
import atws.impact.fyi.ImpactNotificationActivity;
import atws.impact.lens.ImpactLensSettingsWebAppActivity;
import atws.impact.legal.ImpactLegalActivity;
import atws.impact.list.ImpactListWebappActivity;
import server.NotificationsJob;

/**
 * Impact (its JVM's app.type): the navigation menu's Send feedback opens Impact's feedback sheet,
 * its Legal opens Impact's legal web app screen, the bottom bar's Explore its explore web app, whose
 * lens links open the popular lists and the lens settings; the main screen's bell opens Impact's
 * notifications screen and its settings.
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
    public void menuBellAndBottomBarOpenImpactsScreens() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();

        // the stand-in's notification; the main screen's bell opens Impact's notifications screen,
        // which lists it with its date and text
        NotificationsJob.notify(m_app.server, "U1000001", "AAPL news at the open");
        ((BaseActivity<?>) main).getTwsToolbars().get(0).getNotificationView().performClick();
        Activity notifications = m_app.next().get();
        assertEquals(ImpactNotificationActivity.class, notifications.getClass());
        ListView list = notifications.findViewById(R.id.fyi_list);
        for (int i = 0; i < 100 && LoggedInApp.findText(list, "AAPL news at the open") == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(notifications);
        }
        assertNotNull(LoggedInApp.findText(list, "AAPL news at the open"));
        // its configure button opens the notification settings: the Alerts topic, on
        notifications.findViewById(R.id.configure).performClick();
        Activity settings = m_app.next().get();
        assertEquals(ImpactFyiSettingsActivity.class, settings.getClass());
        View root = settings.getWindow().getDecorView();
        for (int i = 0; i < 100 && LoggedInApp.findText(root, settings.getString(R.string.ALERTS)) == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(settings);
        }
        assertNotNull(LoggedInApp.findText(root, settings.getString(R.string.FYI_SECTION_ON)));
        m_app.backToMain();

        // Legal: Impact's legal screen
        m_app.openNavigationMenu();
        m_app.tap(main.getString(R.string.IMPACT_LEGAL_TITLE));
        assertEquals(ImpactLegalActivity.class, m_app.next().get().getClass());
        m_app.backToMain();

        // Send feedback: the feedback sheet with the emoji choice shows over the main screen
        View menu = m_app.openNavigationMenu().drawerLayout();
        String feedback = main.getString(R.string.SEND_FEEDBACK_REPORT_BUG);
        // the user scrolls the menu down to its last entries
        RecyclerView entries = UserSteps.recyclerView(menu);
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

        // a link of the explore page to the popular lists (the lens tool's tws://idb/popularLists),
        // as its web view hands the tapped link to the app: Impact's lists web app, whose web view
        // is handed the URL its code builds from the stand-in's lens link (the session's account)
        WebView explorePage = explore.findViewById(R.id.explore_webapp_container).findViewById(R.id.tws_web_view);
        tapLink(explorePage, "tws://idb/popularLists");
        Activity lists = m_app.next().get();
        assertEquals(ImpactListWebappActivity.class, lists.getClass());
        String url = UserSteps.loadedUrl(lists);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + m_app.server.getPort() + "/impact_dashboard/popularLists?"));
        assertTrue(url, url.contains("account=U1000001"));

        // the explore page's link to the lens settings (tws://idb/settings): Impact's lens settings
        // screen, handed the lens's settings page
        m_app.backToMain();
        tapLink(explorePage, "tws://idb/settings");
        Activity lensSettings = m_app.next().get();
        assertEquals(ImpactLensSettingsWebAppActivity.class, lensSettings.getClass());
        url = UserSteps.loadedUrl(lensSettings);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + m_app.server.getPort() + "/impact_dashboard/settings?"));
        assertTrue(url, url.contains("account=U1000001"));
    }

    /** The web view hands the page's tapped link to the app. */
    private static void tapLink(WebView page, String link) {
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(link); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        });
    }
}
