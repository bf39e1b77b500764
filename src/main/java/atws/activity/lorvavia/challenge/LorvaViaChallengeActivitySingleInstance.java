/*
 * Challenge activity variant that is transparent and runs in its own task. It reports resume to
 * the platform only while Control says it is connected. It also nests a fingerprint dialog
 * fragment whose allowedToShow always returns true.
 */
package atws.activity.lorvavia.challenge;

import atws.shared.auth.token.FingerprintAuthDialogFragment;

import control.Control;

public class LorvaViaChallengeActivitySingleInstance extends LorvaViaChallengeActivity {

    @Override
    public boolean reportResumeToPlatform() {
        // Resume is reported only while a connection exists; when disconnected, the platform is
        // not told.
        return Control.getInstance().isConnected();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }


    /**
     * Fingerprint auth dialog that is always allowed to show over the challenge activity.
     */
    public static class ChallengeFingerprintAuthDialogFragment extends FingerprintAuthDialogFragment {

        @Override
        public boolean allowedToShow() {
            return true;
        }
    }
}
