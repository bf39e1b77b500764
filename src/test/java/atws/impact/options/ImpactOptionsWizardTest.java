package atws.impact.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static atws.app.LoggedInApp.settle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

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
import atws.impact.options.wizard.ImpactOptionsWizardWebAppActivity;

/**
 * Impact (its JVM's app.type): the options wizard from Impact's contract details (a watchlist row's
 * stock): the login grants OPTIONS_WIZARD, so the details' Options button opens the wizard's web
 * app screen for the stock's key, whose web view loads the stand-in's option_wizard page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactOptionsWizardTest {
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
    public void detailsOptionsOpenTheWizard() throws Exception {
        m_app = LoggedInApp.start("options");
        Activity details = m_app.openFromSearch("AAPL");
        settle(details);
        details.findViewById(R.id.btn_options).performClick();
        Activity wizard = m_app.next().get();
        assertEquals(ImpactOptionsWizardWebAppActivity.class, wizard.getClass());
        WebView webView = wizard.findViewById(R.id.tws_web_view);
        String url = null;
        for (int i = 0; i < 40 && url == null; i++) {
            settle(wizard);
            url = Shadows.shadowOf(webView).getLastLoadedUrl();
        }
        writePng(wizard, "impact-options-wizard");
        assertNotNull(url);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + m_app.server.getPort() + "/option_wizard/#/?"));
        // the toolbar's title: the stock's symbol (and price) from its record
        String title = ((TextView) ((BaseActivity<?>) wizard).getTwsToolbar().getTitleView()).getText().toString();
        assertTrue(title, title.startsWith("AAPL"));
        // the stock's key, which the wizard's handshake hands its web app
        assertEquals("265598@NASDAQ", wizard.getIntent().getStringExtra("atws.activity.conidExchange"));
    }

    private static void writePng(Activity screen, String name) throws Exception {
        LoggedInApp.frames(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
