package atws.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import atws.shared.persistent.PersistentSettings;

/** The login options screen (the login screen's backdoor), used before any login. */
@RunWith(RobolectricTestRunner.class)
public class LoginOptionsActivityTest {

    private boolean m_initialQaMode;

    @After
    public void tearDown() {
        PersistentSettings.instance.setAuthKeyQaMode(m_initialQaMode);
    }

    @Test
    public void tappingKeyQaModeRowTogglesThePersistedSetting() {
        LoginOptionsActivity activity = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        m_initialQaMode = PersistentSettings.instance.isAuthKeyQaMode();

        RecyclerView list = ((PreferenceFragmentCompat) activity.getFragment()).getListView();
        View row = rowWithTitle(list, "Key QA mode");
        assertNotNull("no 'Key QA mode' row", row);
        row.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(!m_initialQaMode, PersistentSettings.instance.isAuthKeyQaMode());
    }

    private static View rowWithTitle(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
