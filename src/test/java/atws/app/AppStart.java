package atws.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts the app under Robolectric as a phone would (the manifest's
 * application, then the launcher), follows the screens that each one starts, prints the texts on
 * each screen and writes a PNG of it to target/start/. Run through JUnitCore, not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final int MAX_SCREENS = 6;
    private static final int WAIT_MS = 30000;
    private static final int STEP_MS = 100;

    @Test
    public void start() throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", "atws.activity.launcher.LauncherActivity");
        for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + screen + ": " + type.getName());
            printTexts(root);
            File png = new File(dir, "screen-" + screen + ".png");
            writePng(root, png);
            System.out.println("   picture: " + png);
            // A screen may go on after a delay or after work on background threads: the main looper's
            // clock is moved on in steps, for up to WAIT_MS of real time, until it starts the next screen.
            intent = waitForNextScreen(activity);
            // The welcome screen waits for the user: its Trade button leads on to the login.
            View trade = activity.findViewById(R.id.tradeButton);
            if (intent == null && trade != null && trade.getVisibility() == View.VISIBLE) {
                System.out.println("   tapping: " + ((TextView) trade).getText());
                trade.performClick();
                intent = waitForNextScreen(activity);
            }
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
    }

    private static Intent waitForNextScreen(Activity activity) throws InterruptedException {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        for (long end = System.currentTimeMillis() + WAIT_MS; intent == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        // Views that a fragment added after the last layout pass are laid out before the drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
