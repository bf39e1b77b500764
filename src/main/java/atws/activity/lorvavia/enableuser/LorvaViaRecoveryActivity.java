/*
 * Hosts the recovery flow in a LorvaViaActivity. Callers build the start intent with a flag for
 * recovering an unauthenticated user. LorvaViaRecoveryController.createArguments packs that flag
 * into a bundle, which is carried as an intent extra. When the activity creates its controller, it
 * reads the bundle back and passes it to a LorvaViaRecoveryController2; on creation it also sets
 * the recovery title.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.resources.AndroidResources;
import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.app.R;

public class LorvaViaRecoveryActivity extends LorvaViaActivity {

    /**
     * Extra key for the arguments bundle; createStartIntent writes it and createController reads
     * it, so both must use this same key.
     */
    private static final String ARGUMENTS = "atws.activity.lorvavia.enableuser.Arguments";

    public static Intent createStartIntent(Context ctx, boolean recoverUnauthenticatedUser) {
        Intent intent = new Intent(ctx, LorvaViaRecoveryActivity.class);
        Bundle bundle = LorvaViaRecoveryController.createArguments(recoverUnauthenticatedUser);
        intent.putExtra(ARGUMENTS, bundle);
        return intent;
    }

    public static void startLorvaViaRecoveryActivity(Context ctx, boolean recoverUnauthenticatedUser) {
        ctx.startActivity(createStartIntent(ctx, recoverUnauthenticatedUser));
    }

    @Override
    public LorvaViaFragmentController createController(Bundle savedInstanceState, LorvaViaActivity activity, int containerId) {
        // getBundleExtra returns null when the activity was started by an intent without this
        // extra, that is, one not built by createStartIntent.
        Bundle args = getIntent().getBundleExtra(ARGUMENTS);
        return new LorvaViaRecoveryController2(savedInstanceState, activity, containerId, args);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setTitle(AndroidResources.getString(R.string.LORVAVIA_RECOVERY_TITLE));
    }
}
