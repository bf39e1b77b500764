package atws.shared.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScrollPositionHolderTest {

    private static ScrollView scrollView(Context context) {
        ScrollView view = new ScrollView(context);
        View content = new View(context);
        content.setMinimumHeight(5000);
        view.addView(content);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);
        return view;
    }

    @Test
    public void scrollPositionTravelsThroughTheIntent() {
        Context context = RuntimeEnvironment.getApplication();
        ScrollView from = scrollView(context);
        from.scrollTo(0, 300);
        Intent intent = new Intent();
        new ScrollPositionHolder(from).saveToIntent(intent);

        ScrollView to = scrollView(context);
        new ScrollPositionHolder(to).restoreState(intent.getExtras());
        assertEquals(300, to.getScrollY());
    }
}
