package lorvavia;

import android.app.Activity;
import android.content.Intent;

import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.lorvavia.landing.LorvaViaLandingActivity;

/**
 * Opens the key app's challenge screen for a second-factor challenge of the login, and the login's
 * landing screen.
 */
public class LorvaViaNavigation {

    /** The login's landing screen: two-factor or read-only access. */
    public static void startLandingActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LorvaViaLandingActivity.class));
    }

    /**
     * The challenge screen for the given challenge and verifier. The demo mode is not passed on:
     * the challenge screen reads no extra for it.
     */
    public static Intent createChallengeIntent(String challenge, boolean multipleSecondFactor, String verifier, boolean demoMode, Activity activity) {
        Intent intent = new Intent(activity, LorvaViaChallengeActivity.class);
        intent.putExtra("atws.auth.challenge", challenge);
        intent.putExtra("atws.auth.verifier", verifier);
        intent.putExtra("atws.auth.multiplesecondfactor", multipleSecondFactor);
        return intent;
    }
}
