package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;

/**
 * Hosts the debit card pre-authorization flow with a LorvaViaCardPreAuthController.
 */
public class LorvaViaCardPreAuthActivity extends LorvaViaActivity<LorvaViaCardPreAuthController> {
    private static final String ARGUMENTS = "atws.activity.lorvavia.debitcard.PreAuthArguments";

    @Override
    public LorvaViaCardPreAuthController createController(Bundle savedInstanceState, LorvaViaActivity activity, int containerId) {
        return new LorvaViaCardPreAuthController(savedInstanceState, activity, containerId, getIntent().getBundleExtra(ARGUMENTS));
    }

    /**
     * A null rpn starts the flow without a pre-selected request.
     */
    public static Intent createStartIntent(Context context, String rpn, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode preAuthMode) {
        Intent intent = new Intent(context, LorvaViaCardPreAuthActivity.class);
        intent.putExtra(ARGUMENTS, LorvaViaCardPreAuthController.createArguments(rpn, preAuthMode));
        return intent;
    }

    public static void startCardPreAuthActivity(Context context) {
        context.startActivity(createStartIntent(context, null, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode.FULL_MODE));
    }
}
