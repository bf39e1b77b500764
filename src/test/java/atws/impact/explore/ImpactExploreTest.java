package atws.impact.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.feedback.ImpactFeedbackActivity;
import atws.impact.legal.ImpactLegalActivity;
import server.FeedbackJob;
import server.SsoJob;

/**
 * Impact (its JVM's app.type): a user with web access opens Explore (the bottom bar) and Legal (the
 * navigation menu); each web view is handed the lens page's URL with the single sign-on's user and
 * web session, which the stand-in's SSO server issued for the session token it gave at login; the
 * menu's Send feedback shows the feedback form, whose text goes to the stand-in's feedback service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the navigation menu's entries all show
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactExploreTest {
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
    public void exploreAndLegalAreHandedTheirSignedOnUrls() throws Exception {
        // the phone is online (the single sign-on is asked only with network coverage)
        UserSteps.online();
        m_app = LoggedInApp.start(SsoJob.USER);
        Activity main = m_app.main();
        String lens = "http://127.0.0.1:" + m_app.server.getPort() + "/impact_dashboard/";

        m_app.tap(main.getString(R.string.IMPACT_EXPLORE_));
        Activity explore = m_app.next().get();
        String url = UserSteps.loadedUrl(explore);
        assertTrue(url, url.startsWith(lens + "explore?USERID=" + SsoJob.USER + "&XYZAB="));
        assertTrue(url, SsoJob.of(m_app.server).webSessions.containsKey(Uri.parse(url).getQueryParameter("XYZAB")));
        writePng(explore.getWindow().getDecorView(), new File("target/impact-explore.png"));
        m_app.backToMain();

        m_app.openNavigationMenu();
        m_app.tap(main.getString(R.string.IMPACT_LEGAL_TITLE));
        Activity legal = m_app.next().get();
        assertEquals(ImpactLegalActivity.class, legal.getClass());
        url = UserSteps.loadedUrl(legal);
        assertTrue(url, url.startsWith(lens + "disclosure?USERID=" + SsoJob.USER + "&XYZAB="));
        writePng(legal.getWindow().getDecorView(), new File("target/impact-legal.png"));
        m_app.backToMain();

        // Send feedback (the menu's last entries): the sheet's Like opens the form; the typed text
        // goes to the stand-in's feedback service with the web session, and the sent snackbar shows
        RecyclerView menu = UserSteps.recyclerView(m_app.openNavigationMenu().drawerLayout());
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        LoggedInApp.frames(main);
        m_app.tap(main.getString(R.string.SEND_FEEDBACK_REPORT_BUG));
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.like).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) sheet.findViewById(R.id.feedback_input)).setText("The chart is great");
        LoggedInApp.frames(main);
        writePng(sheet.getWindow().getDecorView(), new File("target/impact-feedback.png"));
        sheet.findViewById(R.id.send).performClick();
        FeedbackJob feedback = FeedbackJob.of(m_app.server);
        for (int i = 0; i < 200 && LoggedInApp.findText(main.getWindow().getDecorView(), main.getString(R.string.FEEDBACK_SNACKBAR)) == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(main);
        }
        assertEquals("The chart is great", feedback.reports.get(0).getString("detail"));
        assertEquals(SsoJob.USER, feedback.reports.get(0).getString("user"));
        assertNotNull(LoggedInApp.findText(main.getWindow().getDecorView(), main.getString(R.string.FEEDBACK_SNACKBAR)));

        // the sheet's Suggestion opens the feedback screen; its Send closes it with the text, which
        // the main screen then sends the same way
        menu = UserSteps.recyclerView(m_app.openNavigationMenu().drawerLayout());
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        LoggedInApp.frames(main);
        m_app.tap(main.getString(R.string.SEND_FEEDBACK_REPORT_BUG));
        ShadowDialog.getLatestDialog().findViewById(R.id.suggestion).performClick();
        Activity form = m_app.next().get();
        assertEquals(ImpactFeedbackActivity.class, form.getClass());
        ((EditText) form.findViewById(R.id.feedback_input)).setText("Add a dark chart");
        form.findViewById(R.id.send).performClick();
        Shadows.shadowOf(main).receiveResult(form.getIntent(), Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
        m_app.backToMain();
        for (int i = 0; i < 200 && feedback.reports.size() < 2; i++) {
            UserSteps.idle();
        }
        assertEquals("Add a dark chart", feedback.reports.get(1).getString("detail"));
    }

    private static void writePng(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
