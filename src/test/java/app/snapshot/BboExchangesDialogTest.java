package app.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.ids.ViewIds;
import app.resources.AndroidResources;
import control.Control;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BboExchangesDialogTest {
    /** Builds the dialog for its id, as a screen does (Robolectric asks the one-argument form). */
    public static class HostActivity extends Activity {
        Bundle m_args;

        @Override
        protected Dialog onCreateDialog(int id) {
            return BboExchangesDialog.create(this, m_args);
        }
    }

    private HostActivity m_activity;

    @Before
    public void setUp() {
        AndroidResources.initInstance(RuntimeEnvironment.getApplication());
        Control.getInstance().bboExchanges.put("BBO", Collections.singletonMap("N", "NYSE"));
        m_activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        m_activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
    }

    @Test
    public void isRemovedWhenNoExchangeCodeMatches() {
        m_activity.m_args = args("BBO", "Q");
        BboExchangesDialog.show(m_activity, "BBO", "Q");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(m_activity).getDialogById(123));
    }

    @Test
    public void showsTheMatchingExchanges() {
        BboExchangesDialog dialog = BboExchangesDialog.create(m_activity, args("BBO", "N"));
        dialog.show();

        assertEquals("NYSE(N)", ((TextView) dialog.findViewById(ViewIds.bbo_exchanges_text)).getText().toString());
    }

    @Test
    public void aKeyOfNoBboListSaysThereIsNoData() {
        BboExchangesDialog.show(m_activity, null, "N");

        assertEquals(BboExchangesDialog.noDataMessage, ShadowToast.getTextOfLatestToast());
    }

    private static Bundle args(String key, String keys) {
        Bundle args = new Bundle();
        args.putString("bbo_exchange_key", key);
        args.putString("value_key", keys);
        return args;
    }
}
