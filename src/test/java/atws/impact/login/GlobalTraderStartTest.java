package atws.impact.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.main.RootContainerActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import control.AllowedFeatures;
import control.AppType;
import control.Control;

/**
 * Global Trader, built from this code (its JVM's app.type, as `mvn -Dapp.type=GLOBAL_TRADER` builds
 * it): its start through Impact's splash, welcome and login screens, logged in through the
 * stand-in, to its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalTraderStartTest {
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
    public void globalTraderLogsInThroughTheStandInToItsMainScreen() throws Exception {
        m_app = LoggedInApp.start();
        assertEquals(AppType.GLOBAL_TRADER, AppType.currentApp());
        assertEquals(true, AllowedFeatures.isGlobalTrader() && AllowedFeatures.isImpact() && !AllowedFeatures.isHsbc());
        Activity main = m_app.main();
        assertEquals(RootContainerActivity.class, main.getClass());
        assertEquals("U1000001", Control.getInstance().getAccount().getAccountCode());
        // Impact's main screen: its bottom bar and its watchlist page
        LoggedInApp.frames(main);
        View root = main.getWindow().getDecorView();
        assertNotNull(LoggedInApp.findText(root, main.getString(R.string.PORTFOLIO)));
        assertNotNull(LoggedInApp.findText(root, main.getString(R.string.ADD_INSTRUMENT)));
    }
}
