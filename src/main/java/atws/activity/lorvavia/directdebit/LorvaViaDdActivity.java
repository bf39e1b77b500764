/*
 * Starts the direct-debit screen: createStartIntent packs a Bundle from
 * DirectDebitController.createArguments into an intent extra, and createController reads that
 * Bundle back to build the controller, together with any saved state.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.app.R;

public class LorvaViaDdActivity extends LorvaViaActivity<DirectDebitController> {

    /**
     * Key of the intent extra that carries the controller arguments, shared by createStartIntent
     * and createController.
     */
    private static final String ARGUMENTS = "atws.activity.lorvavia.directdebit.Arguments";

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    public static void startDirectDebitActivity(Context context, int alertId, boolean useV2) {
        context.startActivity(createStartIntent(context, alertId, useV2));
    }

    public static Intent createStartIntent(Context context, int alertId, boolean useV2) {
        Intent i = new Intent(context, LorvaViaDdActivity.class);
        // The alert id and the useV2 flag are packed with R.id.configure.
        i.putExtra(ARGUMENTS, DirectDebitController.createArguments(alertId, R.id.configure, useV2));
        return i;
    }

    @Override
    public DirectDebitController createController(Bundle savedInstanceState, LorvaViaActivity parent, int contentId) {
        final Bundle arguments = getIntent().getBundleExtra(LorvaViaDdActivity.ARGUMENTS);
        return new DirectDebitController(savedInstanceState, parent, contentId, arguments);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_directdebit;
    }
}
