/*
 * Coordinates the PIN and fingerprint authentication dialogs on top of BiometricFallback. Each
 * dialog is a DialogFragment shown under a fixed tag, so a fragment that already exists under that
 * tag is not shown a second time, and each new fragment gets a Bundle holding the callback's uid
 * through attachArguments. The constructor reattaches the callback to a fingerprint fragment that
 * the FragmentManager already holds. Static helpers build an informational dialog whose text
 * buildTimeoutMessage assembles from the fallback's mode and the token limits.
 */
package authtoken;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.auth.token.FingerprintAuthDialogFragment;
import atws.shared.auth.token.PinAuthDialogFragment;
import atws.shared.util.BaseUIUtil;

import fingerprint.AuthCallback;
import fingerprint.BiometricFallback;

import app.ids.StringIds;

import host.TagLogger;

import app.resources.AndroidResources;

public class AuthDialogManager extends BiometricFallback {

    public static final TagLogger logger = new TagLogger("FAM TST: ", 2000L);

    public static Dialog createDismissDialog(final Activity activity) {
        final String msg = buildTimeoutMessage();
        final Dialog dialog = BaseUIUtil.createDialog(activity, msg, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing the managed dialog under this id makes a later showDialog with the same
                // id create it again, with a freshly built message, instead of reusing this
                // instance.
                activity.removeDialog(129);
            }
        });
        return dialog;
    }

    public static void initialize(final Application application) {
        BiometricFallback.setup(logger, application);
    }

    /**
     * Init auth dialog manager
     *
     * @param fragmentManager - {@link FragmentManager}
     * @param authCallback    - {@link AuthCallback}
     */
    public AuthDialogManager(final FragmentManager fragmentManager, final AuthCallback authCallback) {
        super(fragmentManager, authCallback);
        // A fragment with this tag already in the FragmentManager, for example one restored after
        // the activity was recreated, receives the new callback and fresh arguments.
        FingerprintAuthDialogFragment fingerprintDialog = (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag("fingerprint_auth_fragment");
        if (fingerprintDialog != null) {
            fingerprintDialog.setFingerprintAuthCallback(authCallback);
            attachArguments(fingerprintDialog);
        }
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.auth_title);
    }

    @Override
    public void showPinAuth() {
        FragmentManager fm = getFragmentManager();
        // Showing a fragment after the state is saved would throw IllegalStateException, so the
        // request is dropped in that case; an existing fragment under the tag also suppresses a
        // second one.
        if (!fm.isStateSaved()) {
            PinAuthDialogFragment pinDialog = (PinAuthDialogFragment) fm.findFragmentByTag("pin_auth_fragment");
            if (pinDialog == null) {
                PinAuthDialogFragment pinAuthDialogFragment = new PinAuthDialogFragment();
                attachArguments(pinAuthDialogFragment);
                pinAuthDialogFragment.show(fm, "pin_auth_fragment");
            }
        }
    }

    @Override
    public void showFingerprintAuth() {
        FragmentManager fm = getFragmentManager();
        FingerprintAuthDialogFragment fingerprintDialog = (FingerprintAuthDialogFragment) fm.findFragmentByTag("fingerprint_auth_fragment");
        // Uses the same guard as showPinAuth, and createFingerprintFragment is the point where a
        // different fragment instance can be supplied.
        if (fingerprintDialog == null && !fm.isStateSaved()) {
            FingerprintAuthDialogFragment fingerprintAuthDialogFragment = createFingerprintFragment();
            fingerprintAuthDialogFragment.setFingerprintAuthCallback(getCallback());
            attachArguments(fingerprintAuthDialogFragment);
            fingerprintAuthDialogFragment.show(fm, "fingerprint_auth_fragment");
        }
    }

    public FingerprintAuthDialogFragment createFingerprintFragment() {
        return new FingerprintAuthDialogFragment();
    }

    public final void attachArguments(final DialogFragment dialogFragment) {
        Bundle args = new Bundle();
        // The Bundle replaces any arguments the fragment had and carries only the uid from the
        // current callback.
        args.putLong("atws.uid", getCallback().callUid());
        dialogFragment.setArguments(args);
    }

    public static String buildTimeoutMessage() {
        // One of four texts is chosen: fingerprint or PIN mode, each with or without details. The
        // HTML pieces passed as format arguments wrap the heading and the paragraphs.
        final String msg = BiometricFallback.isFingerprintMode()
                ? (BiometricFallback.showFingerprintDetails()
                ? AndroidResources.getFormattedString(StringIds.fingerprint_info_details, "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>")
                : AndroidResources.getFormattedString(StringIds.fingerprint_info, "<html><body><h3>", "</h3><p>", "</p></body></html>"))
                : (BiometricFallback.showPinDetails()
                ? AndroidResources.getFormattedString(StringIds.pin_info_details, "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>")
                : AndroidResources.getFormattedString(StringIds.pin_info, "<html><body><h3>", "</h3><p>", "</p></body></html>"));
        // The result is formatted again with three values: the maximum token age in minutes
        // (StTokenManager's 10 or 45), the token lifetime in whole days with the remainder dropped
        // by long division, and the maximum number of renewals.
        return String.format(msg, StTokenManager.maxAgeMinutes, TstController.TOKEN_LIFETIME / DateUtils.DAY_IN_MILLIS, TstController.maxRenewals);
    }
}
