package atws.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import server.SsoJob;
import server.TradeToolsJob;

/**
 * A user with web access taps the menu's Message center, then the Trade page's Crypto plus tile: the
 * app's web page screen opens, its web view handed the page that the stand-in's SSO server gave for
 * the session's token (its web session in TOKEN).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the navigation menu's entries all show
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageCenterSsoTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void messageCenterIsHandedItsSignedOnUrl() throws Exception {
        // the phone is online (the single sign-on is asked only with network coverage)
        UserSteps.online();
        m_app = LoggedInApp.start(TradeToolsJob.USER);
        SsoJob sso = SsoJob.of(m_app.server);

        m_app.openNavigationMenu();
        m_app.tap(m_app.main().getString(R.string.MESSAGE_CENTER));
        Activity page = m_app.next().get();
        assertEquals(Gen2WebViewActivity.class, page.getClass());
        String url = UserSteps.loadedUrl(page);
        assertTrue(url, url.startsWith(sso.url().replace(SsoJob.PATH, "/sso/Login") + "?action=CS_WEB_TICKET&TOKEN="));
        assertTrue(url, sso.webSessions.containsKey(Uri.parse(url).getQueryParameter("TOKEN")));
        writePng(page.getWindow().getDecorView(), new File("target/message-center.png"));

        // the Trade page's Crypto plus tile (the user's grant) opens the same screen with its own signed-on page
        m_app.backToMain();
        m_app.bottomBarPage("TRADE");
        m_app.tap(m_app.main().getString(R.string.CRYPTO_PLUS));
        Intent next = null; // started from the application once the single sign-on answered
        for (int i = 0; i < 200 && next == null; i++) {
            UserSteps.idle();
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        page = UserSteps.open(next).get();
        assertEquals(Gen2WebViewActivity.class, page.getClass());
        url = UserSteps.loadedUrl(page);
        assertTrue(url, url.startsWith(sso.url().replace(SsoJob.PATH, "/sso/Login") + "?action=CRYPTO_PLUS&TOKEN="));
    }

    private static void writePng(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
