/*
 * Runs the feedback flow for one BaseActivity: click handlers on its feedback views, a one-time
 * tooltip prompt at the fifth login, and saving and restoring whichever feedback UI is open. A
 * comment reaches sendPendingFeedback in one of two ways: onFeedbackTextEntered sends it at once,
 * while onActivityResult stores the code and text returned by the feedback screen for a later
 * call. Sending looks up the feedback service link, builds a JSON report and submits it. It can
 * also upload logs with the screenshot taken in startFeedback. Impact builds use the emoji tooltip
 * UI, all others the classic panel.
 */
package atws.impact.feedback;

import account.AllocationAccount;
import account.AllocationDataHolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import app.http.HttpRequester;
import app.links.Link;
import app.links.LinksListener;
import app.platform.ClientController;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import app.text.Logger;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.feedback.TwsFeedbackActivity;
import atws.activity.feedback.TwsFeedbackBottomSheetDialogFragment;
import atws.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity;
import atws.app.R;
import atws.shared.activity.login.LoginState;
import atws.shared.app.BaseClient;
import atws.shared.app.CounterMgr;
import atws.shared.log.Uploader;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.BaseTooltipWindow;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.AppType;
import control.LinksManager;

import feedback.ui.FeedbackPanel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.SsoAction;

import common.BaseUtils;
import utils.Callback;
import utils.FeaturesHelper;

/**
 * This class is a delegate for all feedback-related logic in {@link BaseActivity} subclasses.
 */
public class FeedbackLogic {

    public final BaseActivity activity;
    /**
     * Static, so it is shared by all instances; when true, the JSON payload and the send outcome
     * are each shown in an alert dialog.
     */
    public static boolean showSummaryDialog = false;
    /**
     * The open feedback UI, an emoji tooltip or a panel, kept so its state can be saved and
     * restored.
     */
    public BaseTooltipWindow currentFeedbackUi;
    /**
     * Captured in startFeedback. It is recycled and cleared when the feedback screen is cancelled,
     * and otherwise handed to the log upload.
     */
    public Bitmap screenshot;
    public FeedbackIconTooltip feedbackPresenter;
    public static final Logger LOG = new utils.Logger("FeedbackLogic");
    public static final String CUSTOMER_SUGGESTION_URL = "https://www.tradingdesk.example/cstoolsws/cust.auth.cimibcs/logCustomerSuggestion?ssoService=" + SsoAction.webAppAction.getAction();
    /**
     * Pending send as a classifyFeedback code or a result code from the feedback screen; -1 means
     * nothing is pending, and every sendPendingFeedback call resets it to -1.
     */
    public int sendType = -1;
    public String userComment;
    /**
     * Created lazily by getTimestamp.
     */
    public SimpleDateFormat dateFormat;
    /**
     * emojIcon and screenName are set by startFeedback and read by buildReportJson, which falls
     * back to GENERAL and getScreenName when they are null.
     */
    public EmojIcon emojIcon;
    public String screenName;
    
    public FeedbackLogic(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Attaches the feedback click handler to every feedback view.
     */
    public void attachFeedbackClickListeners() {
        if (!isFeedbackButtonShown()) {
            return;
        }

        for (View view : getFeedbackViews2()) {
            view.setOnClickListener(this::onFeedbackButtonClick);
        }
    }

    public void scheduleFeedbackPrompt() {
        // Initialize feedback elements if needed.
        AppSettings s = UserPersistentStorage.getInstance();
        // The prompt is armed only while the login count is exactly 5 and the tooltip has never
        // been marked shown.
        if (s != null
                && CounterMgr.getCount(CounterMgr.CounterType.LOGIN) == 5
                && !s.isFeedbackTooltipShown()) {
            // Waiting for a global layout pass lets layoutListener check the feedback views after
            // they have been laid out.
            activity.contentView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The tooltip is marked shown on every build, but it only appears on impact builds.
            if (activity.showFeedbackButton() && !activity.getFeedbackViews().isEmpty()) {
                UserPersistentStorage.getInstance().setFeedbackTooltipShown(true);
                if (AllowedFeatures.isImpact()) {
                    showFeedbackUi();
                }
            }
            // The listener removes itself after its first pass, so the check runs once whether or
            // not the tooltip appeared.
            activity.contentView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    };

    public void showFeedbackUi() {
        feedbackPresenter = new FeedbackIconTooltip(activity, activity.contentView());
        feedbackPresenter.show();
    }

    private void onFeedbackButtonClick(View v) {
        AppSettings s = UserPersistentStorage.getInstance();
        if (s != null) {
            // A click also marks the prompt tooltip as seen, so scheduleFeedbackPrompt will not
            // arm the prompt again.
            s.setFeedbackTooltipShown(true);
            currentFeedbackUi = AllowedFeatures.isImpact()
                    ? new EmojiTooltipController(activity, activity.contentView())
                    : new FeedbackPanel(activity, activity.contentView());
            currentFeedbackUi.show();
        }
    }

    public boolean isFeedbackButtonShown() {
        return activity.showFeedbackButton();
    }

    public void restoreFeedbackUi(Bundle values) {
        if (!isFeedbackButtonShown()) {
            return;
        }
        View contentView = activity.contentView();
        if (AllowedFeatures.isImpact()) {
            // On impact builds the prompt tooltip and the emoji UI are checked and restored
            // independently of each other.
            if (FeedbackIconTooltip.wasShownOnce(values)) {
                feedbackPresenter = new FeedbackIconTooltip(activity, contentView);
                feedbackPresenter.restoreState(values, contentView);
            }
            if (FeedbackPanel.isFeedbackShown(values)) {
                currentFeedbackUi = new EmojiTooltipController(activity, contentView);
                currentFeedbackUi.restoreState(values, contentView);
            }
        } else if (FeedbackPanel.isFeedbackShown(values)) {
            currentFeedbackUi = new FeedbackPanel(activity, contentView);
            currentFeedbackUi.restoreState(values, contentView);
        }
    }

    public void saveFeedbackState(Bundle outState) {
        if (!isFeedbackButtonShown()) {
            return;
        }

        // feedbackPresenter is saved only on impact builds, matching restoreFeedbackUi, which only
        // restores it there.
        if (AllowedFeatures.isImpact()) {
            if (feedbackPresenter != null) {
                feedbackPresenter.saveState(outState);
            }
        }
        if (currentFeedbackUi != null) {
            currentFeedbackUi.saveState(outState);
        }
    }

    public void showSentSnackbar() {
        Snackbar.make(activity.snackBarView(),
                AndroidResources.getString(R.string.FEEDBACK_SNACKBAR),
                Snackbar.LENGTH_LONG).show();
    }

    public void startFeedback(EmojIcon emoji, String screenName) {
        this.emojIcon = emoji;
        this.screenName = screenName;
        if (screenName == null) {
            LOG.err("Screen name is null for activity " + activity);
        }
        // A suggestion made while logged out, with that feature enabled, opens a separate web
        // activity and skips both the screenshot and the feedback screens.
        if (emoji == EmojIcon.SUGGESSTION && FeaturesHelper.getInstance().isShowUservoice() && !BaseClient.getInstance().isLoggedIn()) {
            // Show UserVoice widget if not logged in and it's enabled.
            activity.startActivity(UserVoiceActivity.prepareStartIntent(activity));
            return;
        }
        View view = activity.getWindow().getDecorView();
        if (view != null) {
            // The decor view's drawing cache is enabled only long enough to copy it into
            // screenshot.
            view.setDrawingCacheEnabled(true);
            screenshot = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);            
        }
        
        // A preset emoji opens the feedback screen for a result, which onActivityResult handles; a
        // null emoji opens a bottom sheet where the user picks one.
        if (AllowedFeatures.isImpact()) {
            if (emoji != null) {
                // Show feedback with emoji preset.
                activity.startActivityForResult(ImpactFeedbackActivity.Companion.createIntent(activity, emoji), RequestCodes.FEEDBACK);
            } else {
                // Show feedback with emoji selection.
                ImpactFeedbackBottomSheetDialogFragment.show(activity);
            }  
        } else {
            if (emoji != null) {
                // Show feedback with emoji preset.
                activity.startActivityForResult(TwsFeedbackActivity.Companion.createIntent(activity, emoji), RequestCodes.FEEDBACK);
            } else {
                // Show feedback with emoji selection.
                TwsFeedbackBottomSheetDialogFragment.show(activity);
            }
        }
    }

    public void onFeedbackTextEntered(String rawText, boolean includeScreenshot) {
        String text = rawText.trim();
        // Only the trimmed text is classified and stored, so whitespace-only input gives 1, and
        // userComment and sendType keep their previous values.
        int type = classifyFeedback(text, includeScreenshot);
        // Do not send empty feedback.
        if (type != 1) {
            userComment = text;
            sendType = type;
            sendPendingFeedback();
        }
    }

    public void finishWithResult(String rawText, boolean includeScreenshot) {
        String text = rawText.trim();
        // The result code is the classifyFeedback value; for example, "hi" with logs gives 3. The
        // extra carries rawText as typed.
        int type = classifyFeedback(text, includeScreenshot);
        Intent data = new Intent().putExtra("atws.logupload.userinput", rawText);
        activity.setResult(type, data);
        activity.finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.FEEDBACK) {
            // A cancelled screen drops the screenshot, recycling it first if it is still live. Any
            // other code becomes sendType for sendPendingFeedback to act on.
            if (resultCode == Activity.RESULT_CANCELED) {
                // Process cancellation.
                if (screenshot != null && !screenshot.isRecycled()) {
                    screenshot.recycle();
                }
                screenshot = null;
            } else {
                sendType = resultCode;
                // With no data intent, the previous userComment stays.
                if (data != null) {
                    userComment = data.getStringExtra("atws.logupload.userinput");
                }
            }
        }
    }

    public void sendPendingFeedback() {
        // Only codes 2 and 3 send anything. Code 3 creates a log file name, and the same name goes
        // into the report summary and to the upload.
        if (sendType > 1) {
            String filename = sendType == 3 ? Uploader.getSharedInstance().createFileName(Uploader.LogType.FEEDBACK) : null;
            // Send feedback data.
            fetchLinkAndSend(userComment, filename);
            if (sendType == 3) {
                // Send log file / screenshot.
                Uploader.uploadReport(activity, FeedbackLogic::onLogUploadSuccess, FeedbackLogic::onLogUploadFailure, screenshot, AppType.currentApp().appName() + " feedback \n" + userComment,
                        false, filename);
            }
        }
        // Reset on every call, sent or not, so a second call without new input sends nothing.
        sendType = -1;
    }

    public void fetchLinkAndSend(String comment, String logName) {
        // The link lookup is asynchronous, so sending happens inside the listener callbacks.
        LinksManager.getInstance().fetchLinks("feedback_rest", new LinksListener() {
            @Override
            public void report(String failReason) {
                // When the lookup fails, the fixed customer suggestion URL is used instead; a
                // successful lookup with no usable link sends nothing.
                LOG.err(".sendFeedback service link request failed with reason: " + failReason);
                // use default feedback service URL in case of failure
                sendFeedbackRequest(getCustomerSuggestionUrl(), comment, logName);
            }

            @Override
            public void onLinks(Map<String, List<Link>> linksCollection) {
                List<Link> fbServices = linksCollection.get("feedback_rest");
                // Uses the first feedback_rest link; an empty list or a null first entry gives a
                // null url.
                String url = BaseUtils.isNonEmptyList(fbServices) ? (fbServices.get(0) != null) ? fbServices.get(0).getResolvedUrl() : null : null;
                if (!CommonUtils2.isNotBlank(url)) {
                    LOG.err(".sendFeedback no data in links response");
                } else {
                    sendFeedbackRequest(url, comment, logName);
                }
            }
        });
    }
    
    public void sendFeedbackRequest(String url, String comment, String logName) {
        String reportJson = buildReportJson(comment, logName);
        FeedbackRequestTask request = new FeedbackRequestTask(HttpRequester.getInstance(), url, reportJson, null, activity);
        // The summary dialog shows the exact JSON that is about to be submitted.
        if (showSummaryDialog) {
            BaseUIUtil.runWhenReady(() -> showSummaryDialog(reportJson));                    
        }
        Callback<byte[]> callback = new Callback<byte[]>() {
            @Override
            public void onError(String reason) {
                if (showSummaryDialog) {
                    BaseUIUtil.runWhenReady(() -> showFailureDialog(reason));
                }
                LOG.err(".sendFeedBackInt failed with reason: " + reason);
            }

            @Override
            public void onSuccess(byte[] result) {
                if (showSummaryDialog) {
                    BaseUIUtil.runWhenReady(() -> showSuccessDialog(result));
                }
                // Only a successful send shows the confirmation snackbar; errors are just logged,
                // plus the dialog when the flag is set.
                onFeedbackSent(FeedbackLogic.this);
                LOG.log(".sendFeedBackInt done with message: " + new String(result), true);
            }

            private void showSuccessDialog(byte[] result) {
                BaseUIUtil.createAlertBuilder(getActivity(FeedbackLogic.this))
                    .setTitle("Feedback send success")
                    .setMessage(new String(result))
                    .setNeutralButton("OK", FeedbackLogic::dismissDialog)
                    .create()
                    .show();
            }

            private void showFailureDialog(String error) {
                BaseUIUtil.createAlertBuilder(getActivity(FeedbackLogic.this))
                    .setTitle("Feedback send failed")
                    .setMessage(error)
                    .setNeutralButton("OK", FeedbackLogic::dismissErrorDialog)
                    .create()
                    .show();
            }
        };
        HttpRequester.getInstance().submit(request, callback);
    }

    private void showSummaryDialog(String data) {
        BaseUIUtil.createAlertBuilder(activity)
            .setTitle("Feedback summary data before send")
            .setMessage(data)
            .setNeutralButton("OK", FeedbackLogic::dismissDialog)
            .create()
            .show();
    }

    public List<View> getFeedbackViews2() {
        return activity.getFeedbackViews();
    }
    
    /**
     * Each call adds one to the login counter that scheduleFeedbackPrompt compares with 5.
     */
    public static void incrementLoginCounter() {
        CounterMgr.increase(CounterMgr.CounterType.LOGIN);
    }
    
    public static void dismissDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Builds {"data":{...}}. The summary joins the screen name, the emoji text and an optional log
     * name with " - ". For example, with no screen name or emoji set, an activity class X gives "X
     * - General".
     */
    public String buildReportJson(String comment, String logName) {
        try {
            AppType app = AppType.currentApp();
            AllocationAccount account = AllocationDataHolder.getFirstAccount();
            StringBuilder summaryBuilder = new StringBuilder();
            summaryBuilder.append(screenName != null ? screenName : getScreenName());
            summaryBuilder.append(" - ");
            EmojIcon emoji = emojIcon != null ? emojIcon : EmojIcon.GENERAL;
            summaryBuilder.append(emoji.humanReadableName());
            if (CommonUtils2.isNotBlank(logName)) {
                summaryBuilder.append(" - ");
                summaryBuilder.append(logName);
            }

            JSONObject jsonRequest2 = new JSONObject();

            JSONObject data2 = new JSONObject();
            data2.put("mainCat", "1610");
            data2.put("subCat", app.subCat());
            data2.put("srcProcess", "IBOTFDBK");
            data2.put("reporter", "CUST");
            data2.put("srcTime", getTimestamp());
            data2.put("language", LoginState.getLanguage());
            data2.put("srcSite", app.srcSite());
            data2.put("custUser", ClientController.getInstance().getEncryptedClientName());
            // Without an allocation account, "ANY" is sent.
            data2.put("custAcct", account != null ? account.getAccountCode() : "ANY");
            data2.put("summary", summaryBuilder);
            data2.put("detail", comment);

            jsonRequest2.put("data", data2);

            return jsonRequest2.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public String getScreenName() {
        // This default is the activity's class name. It is replaced only
        // when a single-fragment activity has a fragment.
        String screenName = activity.getClass().getSimpleName();
        if (activity instanceof BaseSingleFragmentActivity) {
            BaseActivityDelegate f = ((BaseSingleFragmentActivity) activity).fragment();
            if (f != null) {
                screenName = f.getClass().getSimpleName();
            }
        }
        return screenName;
    }

    public static void onLogUploadSuccess() {
        LOG.log(".sendReportSilentIfNeeded() Feedback log upload successful", true);
    }

    public static void onLogUploadFailure() {
        LOG.err(".sendReportSilentIfNeeded() Feedback log upload failed");
    }
    
    private static void dismissErrorDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }
    
    public static void onFeedbackSent(FeedbackLogic logic) {
        logic.showSentSnackbar();
    }

    public static ViewTreeObserver.OnGlobalLayoutListener getLayoutListener(FeedbackLogic logic) {
        return logic.layoutListener;
    } 
    
    public static String getCustomerSuggestionUrl() {
        return CUSTOMER_SUGGESTION_URL;
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * These static helpers only forward to the instance members of the given FeedbackLogic.
     */
    public static void sendFeedbackData(FeedbackLogic logic, String url, String comment, String logName) {
        logic.sendFeedbackRequest(url, comment, logName);
    }
    
    public static void startFeedbackUi(FeedbackLogic logic) {
        logic.showFeedbackUi();
    }

    public static BaseActivity getActivity(FeedbackLogic logic) {
        return logic.activity;
    }

    // 3 - text with logs, 2 - text only, 1 - nothing to send
    public int classifyFeedback(String comment, boolean includeLogs) {
        if (CommonUtils2.hasText(comment) && includeLogs) {
            return 3;
        }
        if (CommonUtils2.hasText(comment)) {
            return 2;
        }
        return 1;
    }

    public String getTimestamp() {
        // Built once per instance in the US/Eastern time zone, the format gives a 12-digit stamp
        // from two-digit year down to seconds.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        }
        return dateFormat.format(new Date());
    }
}
