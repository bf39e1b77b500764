package atws.activity.lorvavia.enableuser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.app.R;

/**
 * Enables the user on this device; in streamline mode the flow starts on the streamline screen
 * instead of the info screen.
 */
public class LorvaViaEnableUserActivity extends LorvaViaActivity<LorvaViaEnableUserController2> {

    private static final String STREAMLINE_MODE = "atws.activity.lorvavia.enableuser.streamline_mode";

    public static int getDefTitle() {
        return R.string.LORVAVIA_ENABLE_USER;
    }

    /**
     * False for a missing activity or an intent not built by startLorvaViaEnableUserActivity.
     */
    public static boolean isStreamlineMode(Activity activity) {
        return activity != null && activity.getIntent() != null && activity.getIntent().getBooleanExtra(STREAMLINE_MODE, false);
    }

    public static void startLorvaViaEnableUserActivity(Context context, boolean streamlineMode) {
        Intent intent = new Intent(context, LorvaViaEnableUserActivity.class);
        intent.putExtra(STREAMLINE_MODE, streamlineMode);
        context.startActivity(intent);
    }

    @Override
    public LorvaViaEnableUserController2 createController(Bundle savedInstanceState, LorvaViaActivity activity, int containerId) {
        return new LorvaViaEnableUserController2(savedInstanceState, activity, containerId);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setTitle(isStreamlineMode(this) ? R.string.LOGIN : getDefTitle());
        super.onCreateGuarded(savedInstanceState);
    }
}
