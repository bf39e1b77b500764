package atws.shared.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CheckableImageViewTest {
    @Test
    public void checkingAddsTheCheckedDrawableState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_AppCompat);
        CheckableImageView view = new CheckableImageView(activity);

        view.toggle();

        assertTrue(view.isChecked());
        assertTrue(contains(view.getDrawableState(), android.R.attr.state_checked));
        view.setChecked(false);
        assertFalse(contains(view.getDrawableState(), android.R.attr.state_checked));
    }

    private static boolean contains(int[] states, int state) {
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }
}
