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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import control.AllowedFeatures;
import server.BrokerServer;

/**
 * The README's start command: starts the app under Robolectric as a phone would (the manifest's
 * application, then the launcher), follows the screens that each one starts, prints the texts on
 * each screen and writes a PNG of it to target/start/. It starts the stand-in for the broker's
 * server, points the app at it and logs in through it as a user does. Run through JUnitCore, not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final int MAX_SCREENS = 6;
    private static final String USERNAME = "trader";

    @Test
    public void start() throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        // The stand-in for the broker's server, and the app pointed at it as a user does on the
        // login options screen.
        BrokerServer server = BrokerServer.start(0);
        System.out.println("== the stand-in server listens on 127.0.0.1:" + server.getPort());
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", "atws.activity.launcher.LauncherActivity");
        for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
            ActivityController<? extends Activity> screenController = UserSteps.open(intent);
            Activity activity = screenController.get();
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + screen + ": " + activity.getClass().getName());
            printTexts(root);
            File png = new File(dir, "screen-" + screen + ".png");
            writePng(root, png);
            System.out.println("   picture: " + png);
            intent = UserSteps.waitForNextScreen(activity);
            // The welcome screen waits for the user: its Trade button (Impact's Log in) leads on to the login.
            View trade = activity.findViewById(AllowedFeatures.isImpact() ? R.id.log_in_button : R.id.tradeButton);
            if (intent == null && UserSteps.shows(trade)) {
                System.out.println("   tapping: " + ((TextView) trade).getText());
                trade.performClick();
                intent = UserSteps.waitForNextScreen(activity);
            }
            // The login screen: the user types a username and password and taps the login button.
            if (intent == null && UserSteps.shows(activity.findViewById(R.id.loginButton))) {
                System.out.println("   login options: farm iserver@127.0.0.1:" + server.getPort());
                UserSteps.setFarm(screenController, "127.0.0.1", server.getPort());
                System.out.println("   logging in as " + USERNAME);
                UserSteps.login(activity, USERNAME, "password");
                intent = UserSteps.waitForNextScreen(activity);
            }
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
        server.stop();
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
