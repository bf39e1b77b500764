package atws.activity.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import alert.AlertActivateRequest;
import alert.AlertDetailsRequest;
import alert.AlertInfo;
import alert.ReportType;
import alerts.AlertCondition;
import alerts.AlertData;
import alerts.AlertsUtility;
import app.contract3.ContractDetailsLauncher;
import app.navigation.AppPlatformHolder;
import app.orders.Contract;
import app.text.tags.FixTags;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails4.ContractDetailsPageActions;
import atws.activity.fyi.NotificationActivity;
import atws.activity.navmenu.MenuIcons;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.TwsApp;
import atws.app.UserSteps;
import atws.shared.fyi.FyiTableRow;
import atws.shared.fyi.FyiUnreadCounterMgr;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.component.AccountChoicerView;
import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushJobSchedulerService;
import control.Control;
import control.Record;
import logic.OrderRow;
import server.NotificationsJob;
import server.PushJob;

/**
 * The alerts, logged in through the stand-in: the alerts page (the navigation menu's Alerts) shows
 * the stand-in's alerts; a price alert created on AAPL is listed, opened from its row, renamed and
 * saved, deactivated, activated and deleted from its row's menu; one created from AAPL's details,
 * whose price the stand-in's quote has crossed, is triggered and notified, beside a bulletin; the
 * notification is listed on the FYI tab, and opening it marks it read; with the alerts' FYI topic
 * switched off in the FYI settings the unread count leaves it out, the next one is not listed, and
 * the settings opened again show it off; a popup bulletin shows over the screen; an alert without
 * a condition is refused, and a condition added in the condition editor is shown in the editor,
 * and opened from its row, changed and saved, shown changed; with push enabled the push job
 * registers and opens the push connection, and a notification pushed on it is the app's
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AlertsTest {
    private static final int AAPL = 265598;
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    /**
     * One app start a JVM: the jobs run in turn on one login (the editor's refusal, an added and
     * an edited condition, the list's alert, the triggered alert's notification, the FYI list and settings,
     * the bulletins, and the push notification).
     */
    @Test
    public void alertsNotificationsAndBulletins() throws Exception {
        m_app = LoggedInApp.start();
        int bulletin = NotificationsJob.bulletin(m_app.server, "Exchange notice", "Trading in AAPL resumes at 10:00", false);
        // the alerts page: the navigation menu's Alerts, which the menu offers to live sessions (the
        // tall screen shows the menu's entries below the balances)
        m_app.openNavigationMenu();
        m_app.tap(MenuIcons.INSTANCE.getMenuItems(m_app.main(), false).get("ALERTS").getTitle());
        ActivityController<? extends Activity> listScreen = m_app.next();
        assertEquals(AlertsListActivity.class, listScreen.get().getClass());
        Activity list = listScreen.get();
        ListView rows = list.findViewById(R.id.ALERTS_LIST);

        // the error path: Create alert opens the editor, which refuses an alert without a condition
        list.findViewById(R.id.addFAB).performClick();
        listScreen.pause();
        ActivityController<? extends Activity> editorScreen = m_app.next();
        Activity editor = editorScreen.get();
        assertEquals(AlertEditActivity.class, editor.getClass());
        LoggedInApp.frames(editor);
        ((EditText) editor.findViewById(R.id.name)).setText("No condition");
        editor.findViewById(R.id.button_create).performClick();
        LoggedInApp.frames(editor);
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        TextView errorText = error.findViewById(android.R.id.message);
        assertEquals(editor.getString(R.string.conditions_required), errorText.getText().toString());
        error.dismiss();
        // adding a condition: the conditions' title opens the condition editor, which asks for the
        // contract in the contract search; the price starts from the contract's order rules (the
        // stand-in's), and Save hands the condition back to the alert editor, which shows it
        editor.findViewById(R.id.condition_section).findViewById(R.id.title).performClick();
        ActivityController<? extends Activity> conditionScreen = m_app.next();
        Activity condition = conditionScreen.get();
        assertEquals(ConditionEditActivity.class, condition.getClass());
        QueryContractActivity search = (QueryContractActivity) m_app.next().get();
        Intent searchIntent = search.getIntent();
        EditText query = search.findViewById(R.id.EditTextContractSelect);
        query.setText("AAPL");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = search.findViewById(R.id.type_ahead_result_list);
        for (int i = 0; i < 100 && (found.getAdapter() == null || found.getChildCount() == 0); i++) {
            UserSteps.idle();
            LoggedInApp.frames(search);
        }
        found.getChildAt(0).performClick();
        for (int i = 0; i < 100 && !search.isFinishing(); i++) {
            UserSteps.idle();
        }
        Shadows.shadowOf(condition).receiveResult(searchIntent, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        conditionScreen.pause().resume();
        for (int i = 0; i < 100 && ((ConditionEditActivity) condition).getSelectedPrice() == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(condition);
        }
        LoggedInApp.frames(condition);
        String price = ((ConditionEditActivity) condition).getSelectedPrice().toString();
        condition.findViewById(R.id.firstButton).performClick();
        assertTrue(condition.isFinishing());
        Shadows.shadowOf(editor).receiveResult(condition.getIntent(), Shadows.shadowOf(condition).getResultCode(), Shadows.shadowOf(condition).getResultIntent());
        LoggedInApp.frames(editor);
        ViewGroup added = editor.findViewById(R.id.new_condition_holder);
        assertEquals(1, added.getChildCount());
        assertEquals("AAPL NASDAQ >=" + price + " ", ((TextView) added.getChildAt(0)).getText().toString());
        // a tap on the condition opens it in the condition editor; "<=" chosen and saved, the
        // alert editor shows the changed condition in its place
        added.getChildAt(0).performClick();
        conditionScreen = m_app.next();
        condition = conditionScreen.get();
        assertEquals(ConditionEditActivity.class, condition.getClass());
        for (int i = 0; i < 100 && ((ConditionEditActivity) condition).getSelectedPrice() == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(condition);
        }
        ((Spinner) condition.findViewById(R.id.operator_spinner)).setSelection(1);
        condition.findViewById(R.id.firstButton).performClick();
        assertTrue(condition.isFinishing());
        Shadows.shadowOf(editor).receiveResult(condition.getIntent(), Shadows.shadowOf(condition).getResultCode(), Shadows.shadowOf(condition).getResultIntent());
        LoggedInApp.frames(editor);
        assertEquals(1, added.getChildCount());
        assertEquals("AAPL NASDAQ <=" + price + " ", ((TextView) added.getChildAt(0)).getText().toString());
        editorScreen.pause().stop().destroy();
        listScreen.resume();

        // a price alert far above the quote: listed, deactivated and deleted from its row's menu
        double last = m_app.server.getState().last(AAPL);
        String above = "AAPL above " + Math.round(last * 2);
        create(listScreen, above, ">=", Math.round(last * 2));
        View row = waitForRow(list, above);
        assertNotNull(above + " is not listed", row);
        // a tap on the row opens the alert in the editor, loaded by its id; renamed and saved
        rows.performItemClick(row, 0, rows.getItemIdAtPosition(0));
        listScreen.pause();
        editorScreen = m_app.next();
        editor = editorScreen.get();
        EditText name = editor.findViewById(R.id.name);
        for (int i = 0; i < 100 && !above.equals(name.getText().toString()); i++) {
            UserSteps.idle();
            LoggedInApp.frames(editor);
        }
        assertEquals(above, name.getText().toString());
        // the editor's menu offers Deactivate for the active alert, not Activate, and Deactivate
        // deactivates it (the stand-in's details say so); activated again for the list's steps
        Long alertId = ((AlertEditActivity) editor).getSubscription().getAlertInfo().getId();
        tapEditorMenu(editor, editor.getString(R.string.DEACTIVATE), editor.getString(R.string.ACTIVATE));
        assertEquals(Boolean.FALSE, details(alertId).getActivated());
        new AlertActivateRequest().activate(alertId, true, null);
        above = above + " edited";
        name.setText(above);
        LoggedInApp.frames(editor);
        assertNotNull("the condition is not shown", LoggedInApp.findText(editor.getWindow().getDecorView(), "AAPL SMART USD >=" + Math.round(last * 2) + " "));
        assertTrue(editor.findViewById(R.id.button_save).isEnabled());
        editor.findViewById(R.id.button_save).performClick();
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
        }
        editorScreen.pause().stop().destroy();
        listScreen.resume();
        row = waitForRow(list, above);
        assertNotNull(above + " is not listed", row);
        tapRowMenu(rows, row, list.getString(R.string.DEACTIVATE));
        // the stand-in's changed row: the row's menu now offers Activate
        for (int i = 0; i < 100 && ((OrderRow) rows.getAdapter().getItem(0)).getOrder().getFirstFlag(); i++) {
            UserSteps.idle();
            LoggedInApp.frames(list);
        }
        row = waitForRow(list, above);
        tapRowMenu(rows, row, list.getString(R.string.ACTIVATE));
        // the activate reply names the alert by its id
        Long id = ((OrderRow) rows.getAdapter().getItem(0)).getOrderId();
        AlertActivateRequest activate = new AlertActivateRequest();
        activate.activate(id, true, null);
        for (int i = 0; i < 100 && activate.getError() == null; i++) {
            UserSteps.idle();
        }
        assertEquals(id, FixTags.ALERT_ID.getFrom(activate.response));
        row = waitForRow(list, above);
        tapRowMenu(rows, row, list.getString(R.string.DELETE));
        for (int i = 0; i < 100 && LoggedInApp.findText(list.getWindow().getDecorView(), above) != null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(list);
        }
        assertNull(above + " is still listed", LoggedInApp.findText(list.getWindow().getDecorView(), above));
        // a name longer than the maximum (32) is cut to the maximum, not one character shorter
        create(listScreen, "Long named alert on AAPL above the quote", ">=", Math.round(last * 2));
        assertNotNull("the long name is not cut to 32 characters", waitForRow(list, "Long named alert on AAPL above t"));

        // the contract details' Create alert (openPriceAlert) on AAPL's record, which has no market
        // data: the price is the code's fallback 0, crossed already, so the stand-in triggers it
        // within a second; its notification and unread count: the app opens the notifications screen
        Record record = ContractDetailsLauncher.loadRecord(AAPL + "@SMART");
        Bundle details = new Bundle();
        details.putParcelable(Contract.DATA_KEY, Contract.fromRecord(record));
        ContractDetailsPageActions.openPriceAlert(new ContractDetailsModel(details, true), list);
        Intent fromContract = Shadows.shadowOf(list).getNextStartedActivity();
        create(listScreen, "AAPL from its details", fromContract);
        ActivityController<? extends Activity> notificationsScreen = m_app.next();
        Activity notifications = notificationsScreen.get();
        assertEquals(NotificationActivity.class, notifications.getClass());
        assertEquals("1", FyiUnreadCounterMgr.INSTANCE.getCount());
        LoggedInApp.frames(notifications);
        // the stand-in's bulletin is the one the Bulletins tab counts
        assertEquals(1, AppPlatformHolder.getSessionController().getConfigManager().getDialogHost().getHandler().countVisible());

        // the FYI tab lists the stand-in's notification with its text, unread; a new one while the
        // list is open comes under the FYI engine's subscription and is listed too (the counter's
        // update starts the notifications screen, which is open)
        ListView fyi = notifications.findViewById(R.id.fyi_list);
        for (int i = 0; i < 100 && fyi.getChildCount() == 0; i++) {
            UserSteps.idle();
            LoggedInApp.frames(notifications);
        }
        assertEquals(1, fyi.getAdapter().getCount());
        NotificationsJob.notify(m_app.server, "U1000001", "AAPL news at the open");
        for (int i = 0; i < 100 && fyi.getChildCount() < 2; i++) {
            UserSteps.idle();
            LoggedInApp.frames(notifications);
        }
        assertEquals(2, fyi.getAdapter().getCount());
        assertEquals(NotificationActivity.class.getName(), m_app.nextIntent().getComponent().getClassName());
        // a tap opens the alert's notification and marks it read: the stand-in's unread count drops
        int position = "Alert AAPL from its details triggered".equals(((FyiTableRow) fyi.getAdapter().getItem(0)).getTitleText()) ? 0 : 1;
        FyiTableRow note = (FyiTableRow) fyi.getAdapter().getItem(position);
        assertEquals("Alert AAPL from its details triggered", note.getTitleText());
        assertTrue(UserSteps.shows(fyi.getChildAt(position).findViewById(R.id.status)));
        TextView text = fyi.getChildAt(position).findViewById(R.id.link_text);
        assertTrue(UserSteps.shows(text) && "Alert AAPL from its details triggered".equals(text.getText().toString()));
        fyi.getChildAt(position).performClick();
        for (int i = 0; i < 100 && !"1".equals(FyiUnreadCounterMgr.INSTANCE.getCount()); i++) {
            UserSteps.idle();
            LoggedInApp.frames(notifications);
        }
        assertEquals("1", FyiUnreadCounterMgr.INSTANCE.getCount());
        assertTrue(note.getNotificationData().getNotification().isRead());

        // the Bulletins tab shows the stand-in's bulletin; the app tells the stand-in it was read
        ((TabLayout) notifications.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        for (int i = 0; i < 100 && !NotificationsJob.isBulletinRead(m_app.server, bulletin); i++) {
            UserSteps.idle();
            LoggedInApp.frames(notifications);
        }
        WebView page = notifications.findViewById(R.id.bulletin_web_view);
        assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Trading in AAPL resumes at 10:00"));
        assertTrue(NotificationsJob.isBulletinRead(m_app.server, bulletin));

        // the FYI settings (the notifications screen's settings, its FYI section): the Alerts topic
        // switched off; the unread count leaves out its notifications, and the stand-in's next one
        // of that topic is neither counted nor listed
        notifications.findViewById(R.id.configure).performClick();
        ActivityController<? extends Activity> settingsScreen = m_app.next();
        Activity settings = settingsScreen.get();
        String on = settings.getString(R.string.FYI_SECTION_ON);
        String off = settings.getString(R.string.FYI_SECTION_OFF);
        for (int i = 0; i < 100 && LoggedInApp.findText(settings.getWindow().getDecorView(), on) == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(settings);
        }
        // the row around the setting's texts
        ((View) LoggedInApp.findText(settings.getWindow().getDecorView(), on).getParent().getParent()).performClick();
        LoggedInApp.frames(settings);
        assertNotNull(LoggedInApp.findText(settings.getWindow().getDecorView(), off));
        for (int i = 0; i < 100 && !"0".equals(FyiUnreadCounterMgr.INSTANCE.getCount()); i++) {
            UserSteps.idle();
        }
        assertEquals("0", FyiUnreadCounterMgr.INSTANCE.getCount());
        NotificationsJob.notify(m_app.server, "U1000001", "AAPL news");
        for (int i = 0; i < 40; i++) {
            UserSteps.idle();
        }
        assertEquals("0", FyiUnreadCounterMgr.INSTANCE.getCount());
        settingsScreen.pause().stop().destroy();
        notificationsScreen.resume();
        ((TabLayout) notifications.findViewById(R.id.tabs)).getTabAt(0).view.performClick();
        for (int i = 0; i < 40; i++) {
            UserSteps.idle();
            LoggedInApp.frames(notifications);
        }
        assertEquals(2, fyi.getAdapter().getCount());
        // the settings opened again show the topic off (the app's own copy of the topics)
        notificationsScreen.pause();
        notifications.findViewById(R.id.configure).performClick();
        settings = UserSteps.open(UserSteps.waitForNextScreen(notifications)).get();
        for (int i = 0; i < 100 && LoggedInApp.findText(settings.getWindow().getDecorView(), off) == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(settings);
        }
        assertNotNull(LoggedInApp.findText(settings.getWindow().getDecorView(), off));
        assertNull(LoggedInApp.findText(settings.getWindow().getDecorView(), on));

        // a popup bulletin of the stand-in: the app shows it over the current screen at once (the
        // bulletins dialog) and tells the stand-in it was read
        int popup = NotificationsJob.bulletin(m_app.server, "Trading halt", "Trading in AAPL is halted", true);
        for (int i = 0; i < 100 && !NotificationsJob.isBulletinRead(m_app.server, popup); i++) {
            UserSteps.idle();
            LoggedInApp.frames(settings);
        }
        DialogFragment dialog = AppPlatformHolder.getFyiManager().getFyiDialog();
        assertNotNull("no bulletin popup", dialog);
        page = dialog.requireView().findViewById(R.id.bulletin_web_view);
        assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Trading in AAPL is halted"));
        assertTrue(NotificationsJob.isBulletinRead(m_app.server, popup));

        // push notifications: the login options' Enable push and Push service farm (the stand-in's
        // push registration URL); the app schedules its push job as at a session's start, the job
        // (run here as the system runs it) registers and opens the push connection, whose logon the
        // stand-in takes; a notification then pushed on it shows as the app's notification
        Settings.Secure.putString(m_app.main().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        FragmentActivity options = (FragmentActivity) UserSteps.open(new Intent(m_app.main(), LoginOptionsActivity.class)).get();
        LoggedInApp.frames(options);
        PreferenceFragmentCompat push = (PreferenceFragmentCompat) options.getSupportFragmentManager().getFragments().get(0);
        ((CheckBoxPreference) push.findPreference("ENABLE_IB_PUSH")).performClick();
        ((EditTextPreference) push.findPreference("IB_PUSH_SERVICE_FARM")).setText(PushJob.of(m_app.server).url());
        TwsApp.getInstance().startOrStopRaltaRaService(null);
        JobScheduler scheduler = (JobScheduler) m_app.main().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            job = PushJobSchedulerService.class.getName().equals(pending.getService().getClassName()) ? pending : job;
        }
        assertNotNull("the push job is not scheduled", job);
        Constructor<?> parameters = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> longer : JobParameters.class.getDeclaredConstructors()) {
            parameters = longer.getParameterCount() > parameters.getParameterCount() ? longer : parameters;
        }
        Object[] values = new Object[parameters.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            Class<?> type = parameters.getParameterTypes()[i];
            values[i] = type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : type == long.class ? Long.valueOf(0) : null;
        }
        parameters.setAccessible(true);
        assertTrue(Robolectric.buildService(PushJobSchedulerService.class).create().get().onStartJob((JobParameters) parameters.newInstance(values)));
        for (int i = 0; i < 100 && (PushConnectionHandler.getCurrent() == null || !PushConnectionHandler.getCurrent().isStarted()); i++) {
            UserSteps.idle();
        }
        assertTrue(PushConnectionHandler.getCurrent().isStarted());
        NotificationsJob.notify(m_app.server, "U1000001", "AAPL crossed 200");
        ShadowNotificationManager shade = Shadows.shadowOf((NotificationManager) m_app.main().getSystemService(Context.NOTIFICATION_SERVICE));
        Notification pushed = null;
        for (int i = 0; i < 100 && pushed == null; i++) {
            UserSteps.idle();
            for (Notification shown : shade.getAllNotifications()) {
                if ("AAPL crossed 200".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    pushed = shown;
                }
            }
        }
        assertNotNull("the pushed notification is not shown", pushed);
        assertEquals("Notification", String.valueOf(pushed.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(1, PushJob.of(m_app.server).acks().size());

        // with allocations the alerts screen shows the account chooser, which stops following the
        // accounts while the screen is paused and follows them again once it is resumed
        Control.getInstance().getAllowedFeatures().update("SUPPORTS_ALLOCATIONS");
        ActivityController<? extends Activity> choosing = UserSteps.open(new Intent(m_app.main(), AlertsListActivity.class));
        int shown = choosersListening();
        choosing.pause();
        assertEquals(shown - 1, choosersListening());
        choosing.resume();
        assertEquals(shown, choosersListening());

        // an MTA alert whose condition carries a time zone: the time zone is kept as the shared
        // time zone, and the chart's study groups stay as they were
        String studyGroups = TwsPersistentSettings.instance.getChartStudyGroupConfig();
        AlertInfo mta = new AlertInfo();
        AlertInfo.AlertCondition zoned = new AlertInfo.AlertCondition();
        zoned.setTimeZone("CET (Europe/Berlin)");
        mta.getConditions().add(zoned);
        AlertsUtility.saveAlert(mta);
        assertEquals("CET (Europe/Berlin)", SharedPersistentStorage.getInstance().getTimeZone());
        assertEquals(studyGroups, TwsPersistentSettings.instance.getChartStudyGroupConfig());
    }

    /** The contract's Create alert: the editor with a price condition on AAPL, named and created. */
    private static void create(ActivityController<? extends Activity> from, String name, String operator, long price) throws Exception {
        AlertInfo.AlertCondition rule = new AlertInfo.AlertCondition();
        rule.setType(ReportType.TYPE_ONE.getId());
        rule.setConidEx(AAPL + "@SMART");
        rule.setContractDescription("AAPL SMART USD");
        rule.setOperator(operator);
        rule.setValue(String.valueOf(price));
        rule.setTriggerMethod(0);
        ArrayList<AlertCondition> conditions = new ArrayList<>();
        conditions.add(new AlertCondition(rule));
        Intent intent = new Intent(from.get(), AppPlatformHolder.getActivityRouter().getReportIntents())
                .putExtra("atws.activity.alerts.AlertData", new AlertData("", "", conditions, false, null, false))
                .putExtra("atws.activity.transparent", true);
        create(from, name, intent);
    }

    /** The editor that the intent opens: named, e-mailed and created. */
    private static void create(ActivityController<? extends Activity> from, String name, Intent intent) throws Exception {
        from.pause();
        ActivityController<? extends Activity> editorScreen = UserSteps.open(intent);
        Activity editor = editorScreen.get();
        LoggedInApp.frames(editor);
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        ((EditText) editor.findViewById(R.id.email)).setText("trader@example.com");
        editor.findViewById(R.id.button_create).performClick();
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
        }
        editorScreen.pause().stop().destroy();
        from.resume();
    }

    private static View waitForRow(Activity list, String text) throws InterruptedException {
        View found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(list);
            found = LoggedInApp.findText(list.getWindow().getDecorView(), text);
        }
        return found;
    }

    /** The editor's menu offers the item and not the other; the item is tapped. */
    private static void tapEditorMenu(Activity editor, String item, String other) throws InterruptedException {
        // the 3-dot menu as the platform's showDialog(82) builds it (Robolectric's shadow of showDialog
        // calls onCreateDialog(int) and not onCreateDialog(int, Bundle), where the menu is made)
        Dialog dialog = ((AlertEditActivity) editor).onCreateDialog(82, null);
        ((AlertEditActivity) editor).onPrepareDialog(82, dialog, null);
        dialog.show();
        LoggedInApp.frames(editor);
        View menu = dialog.getWindow().getDecorView();
        assertNull(other + " is in the editor's menu", LoggedInApp.findText(menu, other));
        View entry = LoggedInApp.findText(menu, item);
        assertNotNull(item + " is not in the editor's menu", entry);
        while (entry.getId() != R.id.item_container) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
        }
    }

    /** The alert's details as the stand-in gives them now. */
    private static AlertInfo details(Long id) throws InterruptedException {
        AlertDetailsRequest details = new AlertDetailsRequest();
        details.requestDetails(id, null, false);
        for (int i = 0; i < 100 && details.getError() == null; i++) {
            UserSteps.idle();
        }
        return details.getInfo();
    }

    /** The account choosers that the accounts' changes reach. */
    private static int choosersListening() {
        int[] count = {0};
        Control.accessGetAccountListeners(Control.getInstance()).forEach(listener -> count[0] += listener instanceof AccountChoicerView.AccountChoicerListener ? 1 : 0);
        return count[0];
    }

    /** A long press on the row opens its menu; the item with this title is tapped. */
    private static void tapRowMenu(ListView rows, View text, String item) throws InterruptedException {
        View row = text;
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        rows.showContextMenuForChild(row);
        LoggedInApp.frames((Activity) rows.getContext());
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull("no menu for the row", menu);
        View entry = LoggedInApp.findText(menu.getWindow().getDecorView(), item);
        assertNotNull(item + " is not in the row's menu", entry);
        ListView entries = (ListView) ((AlertDialog) menu).getListView();
        int position = entries.getPositionForView(entry);
        entries.performItemClick(entry, position, entries.getItemIdAtPosition(position));
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
        }
    }
}
