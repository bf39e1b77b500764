/*
 * Runs the refer-a-friend screen. It checks which SMS and email apps are installed and builds the
 * fragment with a bitmask of the share buttons to show. A button press becomes a referral-code
 * request and then the chosen share. m_shareAction holds the pending action: it is nonzero only
 * while a share is pending, and executeShare or handleError set it back to 0. When the starting
 * intent sets the request-on-start flag, the fetched code is cached in m_referralCode so later
 * shares skip the request. Both fields are kept in the saved-state bundle, onStop cancels the
 * request, and onStart sends it again while an action is pending without a code.
 */
package atws.activity.rating;

import account.AllocationAccount;
import account.AllocationDataHolder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.launch.LaunchConfig;
import app.referral.ReferralCodeRequest;
import app.resources.AndroidResources;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.text.MessageFormat;

import org.json.JSONException;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.CommonUtils2;
import utils.Callback;

public abstract class FriendReferralActivity<U extends FriendReferralFragment> extends BaseSingleFragmentActivity<FriendReferralFragment> implements FriendReferralFragment.ShareListener {

    private static final String TELEMETRY = "atws.activity.rating.TELEMETRY";
    private static final String SHARE_MESSAGE_SUBJECT_ID = "atws.activity.rating.SHARE_MESSAGE_SUBJECT_ID";
    private static final String SHARE_MESSAGE_CONTENT_ID = "atws.activity.rating.SHARE_MESSAGE_CONTENT_ID";
    private static final String SHARE_EMAIL_CONTENT_ID = "atws.activity.rating.SHARE_EMAIL_CONTENT_ID";
    private static final String REFERRAL_URL = "https://broker.example/referral/";
    private static final String SHARE_ACTION = "FriendReferralActivity.shareAction";
    private static final String REFERRAL_CODE = "FriendReferralActivity.referralCode";
    private static final String REQUEST_CODE_ON_START = "atws.activity.rating.REQUEST_CODE_ON_START";
    private static final String DISCLAIMER_VERSION = "20220523";

    /**
     * Read from the starting intent; it decides whether onResumeGuarded sends the one-time
     * telemetry event.
     */
    private boolean m_telemetry;
    private Intent m_smsIntent;
    private Intent m_emailIntent;
    /**
     * True only after a fresh creation with no saved state, so the telemetry event is sent once
     * per screen opening and not again when the activity is recreated.
     */
    private boolean m_firstStart;
    /**
     * One of the FriendReferralFragment action bits, or 0 when no share is pending; a nonzero
     * value blocks further clicks.
     */
    private int m_shareAction = 0;
    /**
     * Cached code; the request callback sets it only when REQUEST_CODE_ON_START is true in the
     * starting intent.
     */
    private String m_referralCode;
    /**
     * The outstanding request, kept so onStop can cancel it.
     */
    private ReferralCodeRequest m_ssoCallback;

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_telemetry = getIntent().getBooleanExtra(TELEMETRY, false);
        // createFragment reads these fields to pick the buttons; resolveActivity returns null when
        // no installed app handles the scheme, and the field is then set to null.
        m_smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        if (m_smsIntent.resolveActivity(getPackageManager()) == null) {
            m_smsIntent = null;
        }
        m_emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (m_emailIntent.resolveActivity(getPackageManager()) == null) {
            m_emailIntent = null;
        }

        super.onCreateGuarded(savedInstanceState);

        // On recreation, restores the pending action and cached code so onStart can carry on with
        // them.
        if (savedInstanceState != null) {
            m_firstStart = false;
            m_shareAction = savedInstanceState.getInt(SHARE_ACTION);
            m_referralCode = savedInstanceState.getString(REFERRAL_CODE);
        } else {
            m_firstStart = true;
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs once per fresh creation; the warning branch also covers a fresh opening with
        // telemetry turned off.
        if (m_firstStart) {
            m_firstStart = false;
            final AllocationAccount masterAccount = AllocationDataHolder.getFirstAccount();
            if (masterAccount != null && m_telemetry) {
                Control.getInstance().getTelemetryManager().trackReferAFriend(DISCLAIMER_VERSION, masterAccount.getAccountNumber());
            } else {
                CommonUtils2.logWarning("Friend Referral is opened first time, but master account is null or telemetry is disabled.");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In request-on-start mode with nothing pending, a cached code is shown directly;
        // otherwise INITIAL is queued, so the code is fetched and only displayed (executeShare's
        // INITIAL case).
        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false) && m_shareAction == 0) {
            if (m_referralCode != null) {
                updateReferralLink(m_referralCode);
            } else {
                m_shareAction = FriendReferralFragment.INITIAL;
            }
        }
        // Starts the INITIAL fetch queued above, or sends again a request that onStop cancelled
        // while a share was pending.
        if (m_shareAction != 0 && m_referralCode == null) {
            requestReferralCode();
        }
    }

    @Override
    public void onStop() {
        // Cancelling leaves m_shareAction set, which is what lets onStart request the code again
        // later.
        if (m_ssoCallback != null) {
            m_ssoCallback.cancel();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putInt(SHARE_ACTION, m_shareAction);
        outState.putString(REFERRAL_CODE, m_referralCode);
    }

    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment(fragment);
        // Sends the fragment's button clicks back to onShareClicked.
        fragment().setOnFriendReferralFragmentListenerListener(this);
    }

    @Override
    public void onShareClicked(int buttonId) {
        // Clicks are ignored while another share is still pending.
        if (m_shareAction != 0) {
            return;
        }
        m_shareAction = buttonId;
        // A cached code is shared at once; otherwise a request is made and the share runs in its
        // callback.
        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false) && m_referralCode != null) {
            runOnUiThread(() -> executeShare(m_referralCode));
        } else {
            requestReferralCode();
        }
    }

    /**
     * Stores the string resource ids that executeShare later reads back from the intent extras,
     * plus the two mode flags.
     */
    public static Intent putIntentExtras(Intent startingIntent, boolean telemetry, int messageSubject, int messageContent, int emailContent, boolean requestCodeOnStart) {
        startingIntent.putExtra(TELEMETRY, telemetry);
        startingIntent.putExtra(SHARE_MESSAGE_SUBJECT_ID, messageSubject);
        startingIntent.putExtra(SHARE_MESSAGE_CONTENT_ID, messageContent);
        startingIntent.putExtra(SHARE_EMAIL_CONTENT_ID, emailContent);
        startingIntent.putExtra(REQUEST_CODE_ON_START, requestCodeOnStart);
        return startingIntent;
    }

    private void composeSMS(String message) {
        // The sms_body extra carries the prefilled text for the SMS app found in onCreateGuarded.
        m_smsIntent.putExtra("sms_body", message);
        startActivity(m_smsIntent);
    }

    private void composeEmail(String message, String subject) {
        m_emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        m_emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(m_emailIntent);
    }

    private void shareContent(String message, String subject) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // The chooser lets the user pick any app that accepts plain text, under the share header
        // title.
        startActivity(Intent.createChooser(shareIntent, AndroidResources.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER)));
    }

    private void copyToClipboard(String message) {
        BaseUIUtil.copyToClipboard(this, message, AndroidResources.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER));
        Toast.makeText(this, R.string.FRIEND_REFERRAL_SHARE_COPIED, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the full link, the base URL followed by the code, and hides the progress indicator.
     */
    private void updateReferralLink(String referralCode) {
        fragment().updateReferralLinkInUi(REFERRAL_URL + referralCode);
        fragment().setProgressStatus(FriendReferralFragment.ProgressIndicator.State.NONE);
    }

    private void executeShare(String referralCode) {
        CommonUtils2.logMessageWithFlag("Referral Code is shared with shareAction = " + m_shareAction, true);

        // MessageFormat puts the link into the {0} argument of each content template; it also
        // treats single quotes in a template as quoting.
        final Bundle extras = getIntent().getExtras();
        final String referralLink = REFERRAL_URL + referralCode;
        final String messageContent = MessageFormat.format(AndroidResources.getJoinedString(extras.getInt(SHARE_MESSAGE_CONTENT_ID), "${mobileTws}"), referralLink);
        final String emailContent = MessageFormat.format(AndroidResources.getJoinedString(extras.getInt(SHARE_EMAIL_CONTENT_ID), "${mobileTws}"), referralLink);
        final String messageSubject = AndroidResources.getJoinedString(extras.getInt(SHARE_MESSAGE_SUBJECT_ID), "${mobileTws}");

        // Clipboard copies only the bare link; SMS and the share sheet use the message text, while
        // email uses its own template plus the subject.
        switch (m_shareAction) {
            case FriendReferralFragment.SMS:
                composeSMS(messageContent);
                break;
            case FriendReferralFragment.EMAIL:
                composeEmail(emailContent, messageSubject);
                break;

            case FriendReferralFragment.CLIPBOARD:
                copyToClipboard(referralLink);
                break;
            case FriendReferralFragment.SHARE:
                shareContent(messageContent, messageSubject);
                break;
            case FriendReferralFragment.INITIAL:
                updateReferralLink(referralCode);
                break;
            default:
                CommonUtils2.logWarning("Refer a Fiend - Unknown share action (" + m_shareAction + ") arrived to execute sharing Referral Code.");
        }

        // Setting the action back to 0 allows clicks again and stops onStart from making another
        // request.
        m_shareAction = 0;
        fragment().setProgressStatus(FriendReferralFragment.ProgressIndicator.State.NONE);
    }

    /**
     * Drops the pending action so the user can retry, and puts the indicator into its error state.
     */
    private void handleError() {
        m_shareAction = 0;
        fragment().setProgressStatus(FriendReferralFragment.ProgressIndicator.State.ERROR);
    }

    private void requestReferralCode() {
        final LaunchConfig launchConfig = new LaunchConfig(this);
        // When the feature is not allowed, no request is made and the error state is shown.
        if (launchConfig.isFeatureAllowed()) {
            fragment().setProgressStatus(FriendReferralFragment.ProgressIndicator.State.LOADING);

            try {
                // Both outcomes are posted through runOnUiThread, since they update the fragment's
                // views.
                m_ssoCallback = new ReferralCodeRequest(launchConfig.masterAccount().getAccountNumber(), new Callback<String>() {
                    @Override
                    public void onSuccess(String code) {
                        // The code is cached only in request-on-start mode; otherwise every share
                        // fetches a fresh code.
                        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false)) {
                            m_referralCode = code;
                        }
                        runOnUiThread(() -> handleCode(code));
                    }

                    @Override
                    public void onError(String reason) {
                        CommonUtils2.logWarning("Friend Referral Code request failed. Reason = " + reason);
                        runOnUiThread(this::handleFailure);
                    }

                    private void handleCode(String code) {
                        executeShare(code);
                    }

                    private void handleFailure() {
                        handleError();
                    }
                });
                CommonUtils2.logMessageWithFlag("Referral Code is requested with shareAction = " + m_shareAction, true);
                // The request goes out through the SSO parameter manager, with the callback
                // receiving the result.
                RestWebAppSsoParamsMgr.requestSsoParams(this, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, m_ssoCallback);
            } catch (JSONException e) {
                CommonUtils2.logErrorWithCause("Referral Code is requested with shareAction = " + m_shareAction + ", feature is allowed and master is " + launchConfig.masterAccount(), e);
                handleError();
            }
        } else {
            CommonUtils2.logWarning("Referral Code is requested with shareAction = " + m_shareAction + ", but this feature is not allowed and master is " + launchConfig.masterAccount());
            handleError();
        }
    }

    @Override
    public final U createFragment() {
        // SHARE and CLIPBOARD are always offered; SMS and EMAIL are added only if an app was
        // found. For example, with no SMS app the mask is SHARE|EMAIL|CLIPBOARD = 8|2|4 = 14.
        int actions = FriendReferralFragment.SHARE;
        if (m_smsIntent != null) {
            actions |= FriendReferralFragment.SMS;
        }
        if (m_emailIntent != null) {
            actions |= FriendReferralFragment.EMAIL;
        }
        actions |= FriendReferralFragment.CLIPBOARD;
        return createFriendReferralFragment(actions);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /**
     * Subclasses supply the concrete fragment for the given actions bitmask.
     */
    public abstract U createFriendReferralFragment(int actions);
}
