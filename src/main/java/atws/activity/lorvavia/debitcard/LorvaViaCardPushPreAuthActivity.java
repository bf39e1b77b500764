/*
 * Starts the push pre-authorization screen. createStartIntent packs username, prn, amount and
 * location into a Bundle built by PushPreAuthController.createArguments and stores it under
 * ARGUMENTS. createController reads that Bundle back from the launching Intent to build the
 * controller.
 */
package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;

import utils.CommonUtils2;

public class LorvaViaCardPushPreAuthActivity extends LorvaViaActivity<PushPreAuthController> {
    private static final String ARGUMENTS = "atws.activity.lorvavia.debitcard.Arguments";

    @Override
    public PushPreAuthController createController(Bundle savedInstanceState, LorvaViaActivity activity, int requestId) {
        CommonUtils2.logDebug("LorvaViaCardPushPreAuthActivity.initController()");

        // Reads the key that createStartIntent wrote, so the activity relies on being launched
        // with that Intent.
        Bundle args = getIntent().getBundleExtra(ARGUMENTS);
        return new PushPreAuthController(savedInstanceState, activity, requestId, args);
    }

    public static Intent createStartIntent(Context context, String username, String prn, String amount, String location) {
        Intent i = new Intent(context, LorvaViaCardPushPreAuthActivity.class);

        Bundle arguments = PushPreAuthController.createArguments(username, prn, amount, location);
        i.putExtra(ARGUMENTS, arguments);

        return i;
    }

    public static void startLorvaViaCardPushPreAuthActivity(Context context, String username, String prn, String amount, String location) {
        context.startActivity(createStartIntent(context, username, prn, amount, location));
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }

}
