package app.alrafen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.contract3.SecType;
import app.resources.AndroidResources;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.orders.OrderSubmitCallback;
import atws.shared.persistent.TwsPersistentSettings;
import orders.OrderRulesResponse;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlraFenOrderEntrySubscriptionLogicTest {
    private final StringBuilder m_calls = new StringBuilder();

    @Test
    public void theSideButtonSubmitsAndCancelDoesNot() {
        AlraFenOrderEntrySubscriptionLogic logic = createLogic();

        logic.confirmDialog.firstButton.run();
        assertEquals("showProgress ", m_calls.toString());
        m_calls.setLength(0);
        logic.confirmDialog.secondButton.run();
        assertEquals("refreshState ", m_calls.toString());
    }

    @Test
    public void aConfirmationWithANoticeShowsTheSideAndCancelButtons() {
        AlraFenOrderEntrySubscriptionLogic.OrderConfirmationDialog dialog = createLogic().confirmDialog;
        dialog.m_secondaryMessage = "Notice";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);

        AlertDialog shown = (AlertDialog) dialog.createButtonDialog(activity, "Buy 1.0", dialog.firstButtonId, dialog.secondButtonId,
                dialog.level, dialog.firstButton, dialog.secondButton, dialog.thirdButton);
        shown.show();

        assertEquals("Buy", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", shown.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, shown.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    private AlraFenOrderEntrySubscriptionLogic createLogic() {
        AndroidResources.initInstance(RuntimeEnvironment.getApplication());
        TwsPersistentSettings.initialize(RuntimeEnvironment.getApplication());
        TwsPersistentSettings.instance.setAlraFenOrderParams("STK;1.0;1.0;1.0;STP;0.0;false;true");
        StateDialogSubscription<Activity> subscription = new StateDialogSubscription<Activity>(new BaseSubscription.SubscriptionKey("AlraFen"), false) {
            @Override public void onSubscribe() {}
            @Override public void onUnsubscribe() {}
        };
        OrderEntryHost host = new OrderEntryHost() {
            @Override public void showProgress() { m_calls.append("showProgress "); }
            @Override public OrderSubmitCallback getSubmitCallback() { return null; }
            @Override public void refreshState() { m_calls.append("refreshState "); }
            @Override public boolean isPriceValid(double price) { return true; }
            @Override public OrderRulesResponse getOrderRules() { return null; }
        };
        return new AlraFenOrderEntrySubscriptionLogic(subscription, host, SecType.STOCK, "265598@NASDAQ", "NASDAQ", 'B', false, null, null);
    }
}
