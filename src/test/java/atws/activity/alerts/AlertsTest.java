package atws.activity.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import alert.AlertInfo;
import alert.ReportType;
import alerts.AlertCondition;
import alerts.AlertData;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;
import atws.app.UserSteps;
import server.BrokerServer;

/**
 * The alerts: logged in through the stand-in, the user opens the alerts list and taps Create alert;
 * an alert without a condition is refused, and a price alert on a contract is created.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final BrokerServer m_server = BrokerServer.start(0);

    @After
    public void tearDown() {
        m_server.stop();
    }

    @Test
    public void priceAlertIsCreatedAndListed() throws Exception {
        Activity main = login();

        // the alerts page, as the navigation menu's Alerts item opens it
        Intent alertsIntent = new Intent(main, AlertsListActivity.class).putExtra("no_collapse", "true");
        ActivityController<? extends Activity> listScreen = UserSteps.open(alertsIntent);
        Activity list = listScreen.get();
        idle(20);
        png(list, "alerts-empty");

        // Create alert opens the editor; created without a condition, the editor refuses it
        list.findViewById(R.id.addFAB).performClick();
        ActivityController<? extends Activity> emptyEditor = UserSteps.open(UserSteps.waitForNextScreen(list));
        Activity editor = emptyEditor.get();
        assertEquals(AlertEditActivity.class, editor.getClass());
        idle(10);
        editor.findViewById(R.id.button_create).performClick();
        idle(20);
        png(editor, "alert-no-condition");
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        TextView errorText = error.findViewById(android.R.id.message);
        assertEquals(editor.getString(R.string.conditions_required), errorText.getText().toString());
        emptyEditor.pause().stop().destroy();

        // the contract's Create alert: a price condition on AAPL (265598) at or above a price
        AlertInfo.AlertCondition rule = new AlertInfo.AlertCondition();
        rule.setType(ReportType.TYPE_ONE.getId());
        rule.setConidEx("265598@SMART");
        rule.setContractDescription("AAPL SMART USD");
        rule.setOperator(">=");
        rule.setValue("500");
        rule.setTriggerMethod(0);
        ArrayList<AlertCondition> conditions = new ArrayList<>();
        conditions.add(new AlertCondition(rule));
        Intent create = new Intent(main, AlertEditActivity.class)
                .putExtra("atws.activity.alerts.AlertData", new AlertData("", "", conditions, false, null, false));
        ActivityController<? extends Activity> editorScreen = UserSteps.open(create);
        editor = editorScreen.get();
        idle(10);
        ((EditText) editor.findViewById(R.id.name)).setText("AAPL above 500");
        ((EditText) editor.findViewById(R.id.email)).setText("trader@example.com");
        png(editor, "alert-edit");
        editor.findViewById(R.id.button_create).performClick();
        idle(20);
        editorScreen.pause().stop().destroy();

        // the alert as a row of the list opens it (its id, the stand-in's first): the editor loads
        // it from the stand-in
        Intent open = new Intent(main, AlertEditActivity.class).putExtra("atws.act.order.orderId", 1L);
        ActivityController<? extends Activity> savedScreen = UserSteps.open(open);
        Activity saved = savedScreen.get();
        EditText name = saved.findViewById(R.id.name);
        for (int i = 0; i < 100 && name.getText().length() == 0; i++) {
            UserSteps.idle();
        }
        png(saved, "alert-saved");
        assertEquals("AAPL above 500", name.getText().toString());
        assertTrue(UserSteps.shows(saved.findViewById(R.id.button_panel)));
    }

    /** From the app's start, logged in through the stand-in until the main screen is started. */
    private Activity login() throws Exception {
        Intent start = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        Activity launcher = UserSteps.open(start).get();
        Activity startup = next(launcher).get();
        Activity welcome = next(startup).get();
        welcome.findViewById(R.id.tradeButton).performClick();
        ActivityController<? extends Activity> loginScreen = next(welcome);
        UserSteps.setFarm(loginScreen, "127.0.0.1", m_server.getPort());
        UserSteps.login(loginScreen.get(), "trader", "secret");
        Activity blank = next(loginScreen.get()).get();
        // the main screen's intent; its page is left to the main screen's own job
        assertNotNull(UserSteps.waitForNextScreen(blank));
        return blank;
    }

    private static ActivityController<? extends Activity> next(Activity from) throws Exception {
        Intent intent = UserSteps.waitForNextScreen(from);
        assertNotNull(intent);
        return UserSteps.open(intent);
    }

    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            UserSteps.idle();
        }
    }

    private static void png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/alerts");
        dir.mkdirs();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
