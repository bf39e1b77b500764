package atws.activity.changelog;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class ChangelogActivityTest {
    @Test
    public void opensWithTheChangelog() {
        ChangelogActivity activity = Robolectric.buildActivity(ChangelogActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.rvChangelog));
    }
}
