package atws.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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

import app.platform.ClientController;

import atws.activity.base.BaseActivity;
import atws.activity.login.LoginActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.activity.mta.MtaActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import server.SsoJob;
import server.TradeToolsJob;

import utils.FeaturesHelper;

/**
 * A user with web access taps the menu's Message center: the app's web page screen opens, its web
 * view handed the page that the stand-in's SSO server gave for the session's token (its web session
 * in TOKEN); the Trade page's tiles open theirs.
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
        String signedOn = sso.url().replace(SsoJob.PATH, "/sso/Login") + "?action=";

        m_app.openNavigationMenu();
        m_app.tap(m_app.main().getString(R.string.MESSAGE_CENTER));
        Activity page = m_app.next().get();
        assertEquals(Gen2WebViewActivity.class, page.getClass());
        String url = UserSteps.loadedUrl(page);
        assertTrue(url, url.startsWith(signedOn + "CS_WEB_TICKET&TOKEN="));
        assertTrue(url, sso.webSessions.containsKey(Uri.parse(url).getQueryParameter("TOKEN")));
        writePng(page.getWindow().getDecorView(), new File("target/message-center.png"));

        // the Trade page's tiles (the user's grant), each tapped in turn: each page's web view is
        // handed the page that the stand-in's single sign-on or link gave (the event trader's, for
        // the external browser, goes to the login's logout redirect)
        String linked = "http://" + m_app.server.getAddress().getHostAddress() + ":" + m_app.server.getPort() + "/";
        m_app.backToMain();
        m_app.bottomBarPage("TRADE");

        loads(R.string.CRYPTO_PLUS, signedOn + "CRYPTO_PLUS&TOKEN=");
        loads(R.string.RECURRING_INVESTMENTS, signedOn + "RECURR_INV&TOKEN=");
        loads(R.string.IPO_SUBSCRIPTIONS, signedOn + "IpoSubscription&TOKEN=");
        String calendar = loads(R.string.CALENDAR_LONG, linked + "calendar/?USERID=tools&XYZAB=");
        assertTrue(calendar, sso.webSessions.containsKey(Uri.parse(calendar).getQueryParameter("XYZAB")));
        // the bot's screen: its toolbar's menu icon opens the page menu (dialog 82), FAQ and
        // Feedback; FAQ opens the bot's help page in the phone's browser (the stand-in has no IBOT_HELP_LINK)
        ComponentName browserApp = new ComponentName("browser.example", "browser.example.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        Shadows.shadowOf(m_app.main().getPackageManager()).addActivityIfNotPresent(browserApp);
        Shadows.shadowOf(m_app.main().getPackageManager()).addIntentFilterForActivity(browserApp, web);
        Activity bot = openTile(m_app.main().getString(R.string.ASK_IBOT_TXT));
        assertTrue(UserSteps.loadedUrl(bot).endsWith("/ibot.html"));
        LoggedInApp.frames(bot);
        View menuIcon = bot.findViewById(R.id.options_menu);
        assertTrue(UserSteps.shows(menuIcon));
        menuIcon.performClick();
        // Robolectric's showDialog asks the one-argument onCreateDialog; the screen has the other, as
        // Android asks: the dialog that the click asked for is made and shown so
        Dialog menu = ((BaseActivity<?>) bot).onCreateDialog(Shadows.shadowOf(bot).getLastShownDialogId(), null);
        menu.show();
        LoggedInApp.frames(bot);
        assertNotNull(LoggedInApp.findText(menu.getWindow().getDecorView(), bot.getString(R.string.FEEDBACK)));
        View faq = LoggedInApp.findText(menu.getWindow().getDecorView(), bot.getString(R.string.FAQ));
        while (!faq.hasOnClickListeners()) {
            faq = (View) faq.getParent();
        }
        faq.performClick();
        Intent help = null;
        for (int i = 0; i < 200 && help == null; i++) {
            UserSteps.idle();
            help = Shadows.shadowOf(bot).getNextStartedActivity();
        }
        assertEquals("https://help.example/ibot", help.getDataString());
        bot.finish();
        assertTrue(loads(R.string.TRADING_PRESETS, "file:/").endsWith("/settings.html"));
        assertEquals(MtaActivity.class, openTile(m_app.main().getString(R.string.TRADING_ASSISTANT)).getClass());

        // the tax optimizer's contract search: the stock chosen opens its page
        Activity search = openTile(m_app.main().getString(R.string.TAX_OPTIMIZER));
        EditText editor = search.findViewById(R.id.EditTextContractSelect);
        editor.setText("MSFT");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        LoggedInApp.settle(search);
        View entry = LoggedInApp.findText(search.findViewById(R.id.type_ahead_result_list), "MSFT");
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        String taxOptimizer = UserSteps.loadedUrl(UserSteps.open(UserSteps.waitForNextScreen(search)).get());
        assertTrue(taxOptimizer, taxOptimizer.startsWith(linked + "taxopt/?USERID=tools&XYZAB="));

        // the event trader, for the external browser: the session is logged out (its tokens kept),
        // the app restarts at its login screen, which opens the browser on the page and logs in not
        Activity login = openTile(FeaturesHelper.ForecastTraderText.getForecastTraderText());
        assertEquals(LoginActivity.class, login.getClass());
        Intent browser = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(signedOn + "EVENT_TRADER&TOKEN="));
        assertTrue(ClientController.getInstance().getLoginSubscription().isLoggedOutWithKeepTokens());
        for (int i = 0; i < 200 && !m_app.server.getSessions().isEmpty(); i++) {
            UserSteps.idle(); // the stand-in sees the socket close on its own thread
        }
        assertTrue(m_app.server.getSessions().isEmpty());
    }

    /** Taps the tile: the web view of the screen it opens is handed a URL that starts so, returned. */
    private String loads(int tile, String start) throws Exception {
        Activity page = openTile(m_app.main().getString(tile));
        String url = UserSteps.loadedUrl(page);
        page.finish();
        assertTrue(url, url.startsWith(start));
        return url;
    }

    /** Taps the Trade page's tile: the screen it starts, from the page or (once the single sign-on answered) the application. */
    private Activity openTile(String tile) throws Exception {
        m_app.tap(tile);
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            UserSteps.idle();
            next = Shadows.shadowOf(m_app.main()).getNextStartedActivity();
            next = next != null ? next : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return UserSteps.open(next).get();
    }

    private static void writePng(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
