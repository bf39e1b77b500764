/*
 * Runs the second-factor authentication screen. It binds the code inputs, challenge views and
 * toolbar image from the host's content view, and applies the hide and show id lists. It shows an
 * image challenge (type 1) or a text challenge (type 4) pulled from the host's AuthProcessor, and
 * clears typed input when that challenge changes. Entered codes go to the host through submitCode.
 * Dialogs that this class opens with Activity.showDialog are built by createDialog, including a
 * delivery-method chooser backed by DeliveryAdapter. saveState and the constructor share the
 * bundle keys "bingoChallenge" and "platinumChallenge", so a recreated screen redraws its last
 * challenge.
 */
package atws.shared.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import atws.shared.app.BaseClient;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.navigation.AppPlatformHolder;

import com.connection.auth2.AlertController;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthTokenSelectProcessor;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.OneTimePassCodeProcessor;
import com.connection.auth2.PlatinumProcessor;

import control.Control;
import control.LoginTelemetryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import utils.CommonUtils2;

import utils.ListFilter;
import utils.Logger;
import utils.StringUtils;

public class AuthLogic {

    public static final Logger log = new Logger("AuthLogic: ");
    // authentication types accepted by isValidAuthType()
    public static final List<Integer> validAuthTypes = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 7, 8));
    /**
     * Primary code field; its first six characters form the whole code for types 7 and 8.
     */
    public final EditText codeInput;
    /**
     * Second code field, used only when the text challenge is six characters; codeTextWatcher
     * keeps it disabled until the first field reaches minLength.
     */
    public final EditText codeInput2;
    public final TextView keyAppText;
    public final View keyAppButton;
    public final View keyAppContainer;
    public final View helpView;
    public final View backView;
    public final View changeDeviceView;
    public final View resendView;
    public final View imageChallengeView;
    public final View textChallengeView;
    public ImageView challengeImage;
    public AuthLogicHost host;
    /**
     * Chooses which challenge initChallenge reads (1 image, 4 text), whether the first field is
     * limited to six digits (7, 8), and whether the delivery dialog is wired (8).
     */
    public int authType;
    public final boolean onePassMode;
    /**
     * Raw image bytes decoded by showImageChallenge; null means no image challenge has been
     * received yet.
     */
    public byte[] bingoChallenge;
    /**
     * Current text challenge; null or empty means none yet, and its length without spaces decides
     * isSixDigitCode.
     */
    public String platinumChallenge;
    /**
     * Ids from the constructor's viewsToHide, kept so updateChallengeViews can keep the resend
     * view hidden later.
     */
    public final List<Integer> hiddenViewIds;
    /**
     * Length the first field must reach before the second is enabled; stays 0 until
     * showTextChallenge sets it to 4 or 5.
     */
    public int minLength;
    /**
     * Acts only while the second field is disabled, so once enabled it stays enabled as the first
     * field is edited; e.g. with minLength 5, "1234" keeps it off and "12345" enables it and moves
     * focus there.
     */
    public final TextWatcher codeTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String primary = codeInput.getText().toString();
            int primaryLength = primary.length();
            boolean wasEnabled = codeInput2.isEnabled();
            if (!wasEnabled) {
                // The isNotEmpty check keeps the field disabled for an empty first field even when
                // minLength is still 0.
                codeInput2.setEnabled(CommonUtils2.isNotEmpty(primary) && (primaryLength >= minLength));
                // set focus on 2nd field if becomes enabled and the first field is not empty
                if (!codeInput2.hasFocus() && (wasEnabled != codeInput2.isEnabled())) {
                    codeInput2.requestFocus();
                }
            }
        }
    };
    /**
     * Returns true for every action, so the keyboard's default handling is consumed even when the
     * action is not Done.
     */
    public final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCode();
            }
            return true;
        }
    };
    public final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            int viewId = v.getId();
            // Only an Enter key-down on one of the two code fields submits; key-up events and
            // other keys return false so default handling continues.
            if ((viewId == host.editAuthCodeViewId() || viewId == host.editAuthCode2ViewId())
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                submitCode();
                return true;
            }
            return false;
        }
    };

    /**
     * The content view must contain both code fields, the help and change-device views and the
     * auth header when hasImageChallenge is set, and the toolbar must hold the toolbar image, as
     * these are used without null checks; the other views may be absent.
     */
    public AuthLogic(AuthLogicHost host, Bundle savedInstanceState, int[] viewsToHide, final int[] viewsToShow, int authType,
              boolean hasImageChallenge, boolean isOnePassMode, final Runnable onBackCallback) {
        this.host = host;
        this.authType = authType;
        this.onePassMode = isOnePassMode;

        View contentView = host.contentView();

        codeInput = (EditText) contentView.findViewById(host.editAuthCodeViewId());
        codeInput.setOnEditorActionListener(editorActionListener);
        codeInput.setOnKeyListener(keyListener);

        codeInput2 = (EditText) contentView.findViewById(host.editAuthCode2ViewId());
        keyAppText = (TextView) contentView.findViewById(ViewIds.keyAppText);
        keyAppContainer = contentView.findViewById(ViewIds.keyAppContainer);
        keyAppButton = contentView.findViewById(ViewIds.keyAppButton);
        imageChallengeView = contentView.findViewById(ViewIds.imageChallenge);
        textChallengeView = contentView.findViewById(ViewIds.textChallenge);
        resendView = contentView.findViewById(ViewIds.resend);

        hiddenViewIds = ListFilter.toIntegerList(viewsToHide);

        // The key-app ad stays hidden until setupKeyAppAds shows it.
        if (keyAppContainer != null) {
            keyAppContainer.setVisibility(View.GONE);
        }

        TwsToolbar twsToolbar = host.getTwsToolbar();
        challengeImage = (ImageView) twsToolbar.findViewById(ViewIds.toolbarImage);

        if (hasImageChallenge) {
            twsToolbar.setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
        }

        // The toolbar image doubles as a back control; updateChallengeViews decides when it is
        // visible.
        challengeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackCallback.run();
            }
        });

        // Runs before the width adjustment below so that adjustment sees the final visibility of
        // both containers.
        applyVisibility(contentView, viewsToHide, viewsToShow);

        if (hasImageChallenge) {
            TextView authHeader = (TextView) contentView.findViewById(ViewIds.authHeader);
            authHeader.setText(Html.fromHtml(AndroidResources.getString(StringIds.authHeader)));
        }

        // When only one of the two code input containers is visible, let it fill the whole width.
        View codeInputRightContainer = contentView.findViewById(ViewIds.codeInputRightContainer);
        View codeInputLeftContainer = contentView.findViewById(ViewIds.codeInputLeftContainer);
        if ((codeInputRightContainer != null) && (codeInputLeftContainer != null)) {
            if ((codeInputRightContainer.getVisibility() == View.VISIBLE)
                    && (codeInputLeftContainer.getVisibility() != View.VISIBLE)) {
                ViewGroup.LayoutParams params = codeInputRightContainer.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if ((codeInputRightContainer.getVisibility() != View.VISIBLE)
                    && (codeInputLeftContainer.getVisibility() == View.VISIBLE)) {
                ViewGroup.LayoutParams params = codeInputLeftContainer.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        // Restore the challenge
        if (savedInstanceState != null) {
            // A restored challenge is redrawn from the bundle without asking the processor; the
            // null check is needed because showImageChallenge decodes the array directly.
            bingoChallenge = savedInstanceState.getByteArray("bingoChallenge");
            if (bingoChallenge != null)
                showImageChallenge();
            // showTextChallenge casts the host's processor to PlatinumProcessor, so restoring a
            // non-empty text challenge expects that processor.
            platinumChallenge = savedInstanceState.getString("platinumChallenge");
            if (CommonUtils2.isNotEmpty(platinumChallenge))
                showTextChallenge();
        }

        helpView = contentView.findViewById(ViewIds.help);
        helpView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRoClick();
            }
        });

        backView = contentView.findViewById(ViewIds.back);

        // Captured once for the back and type-8 listeners below.
        final Activity activity = this.host.activity();

        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dialog id 88 comes back through createDialog as the exit-authentication
                    // dialog.
                    activity.showDialog(88);
                }
            });
        }

        changeDeviceView = contentView.findViewById(ViewIds.changeDevice);
        changeDeviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                AuthLogic.this.host.onChangeDevice();
            }
        });

        TextView smsHint = (TextView) contentView.findViewById(ViewIds.smsHint);
        if (smsHint != null) {
            smsHint.setText(AndroidResources.getFormattedString(StringIds.smsHint, "IB Key"));
        }
        TextView authLabel = (TextView) contentView.findViewById(ViewIds.authLabel);
        if (authLabel != null) {
            authLabel.setText(AndroidResources.getFormattedString(StringIds.authLabel, "IB Key"));
        }

        // Types 7 and 8 cap the first field at six characters and switch it to a numeric keyboard.
        if (needsSixDigits(AuthLogic.this.authType)) {
            codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // For type 8 the bottom-bar button opens the delivery chooser (id 143), and it opens at
        // once if the one-time passcode processor already reports complete.
        if (AuthLogic.this.authType == 8) {
            View botBarChallengeOtp = contentView.findViewById(ViewIds.botBarChallengeOtp);
            botBarChallengeOtp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AuthLogic.this.host.activity() != null) {
                        AuthLogic.this.host.activity().showDialog(143);
                    }
                }
            });
            boolean sessionComplete = false;
            AuthProcessor authProcessor = AuthLogic.this.host.authProcessor();
            if (authProcessor instanceof OneTimePassCodeProcessor) {
                sessionComplete = ((OneTimePassCodeProcessor) authProcessor).isComplete();
            }
            if (sessionComplete) activity.showDialog(143);
        }

        // Runs after the six-digit block, so with an image challenge both fields end up numeric
        // whatever the auth type.
        if (hasImageChallenge) {
            codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeInput2.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Membership test on validAuthTypes; e.g. 4 is valid and 5 is not.
     */
    public static boolean isValidAuthType(int authType) {
        return validAuthTypes.contains(authType);
    }

    // Returns true if the auth is already passed or cancelled and 'activity' was finished.
    public static boolean abortIfAlreadyPassed(AuthProcessor authProcessor, Activity activity) {
        String logMessage = null;
        // A null processor counts as already passed, and an AuthTokenSelectProcessor as a device
        // change in progress; any other processor returns false and leaves the activity running.
        if (authProcessor == null) {
            logMessage = "Abort due to already passed auth! ";
        } else if (authProcessor instanceof AuthTokenSelectProcessor) {
            logMessage = "Abort due \"CHANGE DEVICE\"! ";
        }

        if (CommonUtils2.isNotEmpty(logMessage)) {
            CommonUtils2.logMessage(logMessage + activity);
            activity.finish();
            return true;
        }

        return false;
    }

    /**
     * Same exit sequence with no activity to finish.
     */
    public static void exitAuth(boolean isProceedWithLastUsername) {
        exitAuthWithActivity(isProceedWithLastUsername, null);
    }

    /**
     * Clears the DSA background-disconnect state, reconnects and logs in, finishes the activity if
     * one is given, and then sends the second-factor cancel telemetry.
     */
    public static void exitAuthWithActivity(boolean proceedWithLastUsername, Activity activity) {
        ADsaManager.clearDisconnectedInBackground();
        BaseClient.getInstance().reconnectAndLogin(proceedWithLastUsername);
        if (activity != null) {
            activity.finish();
        }
        LoginTelemetryManager.getInstance().sendSecondFactorCancel();
    }

    /**
     * Hiding runs before showing, so an id in both arrays ends up visible; ids not found in
     * contentView are skipped.
     */
    public static void applyVisibility(View contentView, int[] viewsToHide, int[] viewsToShow) {
        boolean hasSoftToken = false;
        for (int id : viewsToHide) {
            View view = contentView.findViewById(id);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            // Records whether the soft-token view was explicitly hidden.
            hasSoftToken = hasSoftToken || id == ViewIds.softToken;
        }

        for (int id : viewsToShow) {
            View view = contentView.findViewById(id);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

        // Unless it was explicitly hidden, the soft-token view follows whether the session
        // controller is busy, which overrides the show list.
        if (!hasSoftToken) {
            View softToken = contentView.findViewById(ViewIds.softToken);
            if (softToken != null) {
                softToken.setVisibility(
                        AppPlatformHolder.getSessionController().isBusy() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Callers must pass a PlatinumProcessor or null, because of the cast; null yields
     * MERGED_NOT_ACTIVATED without touching ADsaManager.
     */
    public static ADsaManager.DsaChallengeProcessor getDsaProcessor(AuthProcessor authProcessor) {
        PlatinumProcessor platinumProcessor = (PlatinumProcessor) authProcessor;
        if (platinumProcessor != null) {
            String verifier = platinumProcessor.getPlatinumToken();
            return ADsaManager.processDsaChallenge(platinumProcessor.getPlatinumId(), verifier);
        } else {
            return ADsaManager.DsaChallengeProcessor.MERGED_NOT_ACTIVATED;
        }
    }

    /**
     * Requires bingoChallenge to be non-null; the decoded bitmap is scaled before it goes into the
     * host's image-challenge view.
     */
    public final void showImageChallenge() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bingoChallenge, 0, bingoChallenge.length);
        bitmap = BaseUIUtil.scaleBitmapForText(bitmap);
        ((ImageView) host.contentView().findViewById(host.imageChallengeViewId()))
                .setImageBitmap(bitmap);
    }

    /**
     * For an sDSA token whose challenge is already verified it returns early, leaving the label,
     * second field and minLength unchanged.
     */
    public final void showTextChallenge() {
        final PlatinumProcessor authProcessor = (PlatinumProcessor) host.authProcessor();
        final boolean sdsaAvailable = ADsaManager.isDsaTokenSubType(authProcessor);
        if (sdsaAvailable) {
            // Nothing to show if the sDSA challenge is already verified
            boolean result = getDsaProcessor(authProcessor).challengeVerified();
            if (result) {
                log.log("AUTHENTICATION_SDSA m_platinumChallenge=" + platinumChallenge, true);
                return;
            }
        }

        int viewId = host.textChallengeViewId();
        CharSequence text = BaseUIUtil.applyBidi(platinumChallenge);
        TextView platinumLabel = findTextView(viewId);
        // The label reads as the localized challenge label, ": ", then the bidi-adjusted
        // challenge.
        platinumLabel.setText(StringUtils.concat3(AndroidResources.getString(StringIds.challengeLabel), ": ", text));

        // Then consider second input field with typed challenge response.
        if (isSixDigitCode()) {
            CommonUtils2.logMessage("Auth 'Gold Card': challenge received - displaying 'Security Code' second field.");
            codeInput2.setEms(5);
            codeInput.setEms(5);
            codeInput2.setVisibility(View.VISIBLE);
            codeInput2.setEnabled(false);
            // permit user to submit 4 first digits if challenge is sDSA one
            minLength = sdsaAvailable ? 4 : 5;
            codeInput.addTextChangedListener(codeTextWatcher);
            // Runs the watcher once so the second field's enabled state matches text already
            // typed; its arguments are ignored because it reads codeInput directly.
            codeTextWatcher.onTextChanged(null, 0, 0, 0);
            // The second field gets the same Done and Enter handling, so submitting from either
            // field sends the combined code.
            codeInput2.setOnEditorActionListener(editorActionListener);
            codeInput2.setOnKeyListener(keyListener);
        }
    }

    public void setChangeDeviceVisible(boolean visible) {
        changeDeviceView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The text-challenge view is shown whenever there is no image challenge, even if
     * hasTextChallenge is false; resend is hidden with an image challenge or when it was in the
     * constructor's hide list.
     */
    public void updateChallengeViews(boolean hasImageChallenge, boolean hasTextChallenge) {
        challengeImage.setVisibility(hasImageChallenge || hasTextChallenge ? View.VISIBLE : View.GONE);
        if (imageChallengeView != null) {
            imageChallengeView.setVisibility(hasImageChallenge ? View.VISIBLE : View.GONE);
        }
        if (textChallengeView != null) {
            textChallengeView.setVisibility(hasImageChallenge ? View.GONE : View.VISIBLE);
        }
        if (resendView != null) {
            final int resendId = resendView.getId();
            resendView.setVisibility(
                    (hasImageChallenge || hiddenViewIds.contains(resendId))
                            ? View.GONE
                            : View.VISIBLE);
        }
    }

    public void setCodeHint(boolean blockAvailable, boolean sdsaAvailable) {
        // sDSA takes priority over block, and the plain code hint applies when neither is set.
        int resId = sdsaAvailable ? StringIds.sdsaCodeHint : (blockAvailable ? StringIds.blockCodeHint : StringIds.codeHint);
        codeInput.setHint(AndroidResources.getString(resId));
    }

    /**
     * Handles the ids that this class passes to showDialog; any other id yields null.
     */
    public Dialog createDialog(int id) {
        switch (id) {
            case 85:
                return BaseUIUtil.createSimpleDialog(AuthLogic.this.host.activity(), StringIds.swtkCanceled, null);
            case 88:
                return BaseUIUtil.createSimpleDialog(AuthLogic.this.host.activity(), StringIds.exitAuthentication, null);
            case 143:
                return createDeliveryDialog();
        }

        return null;
    }

    /**
     * Returns null, after logging, when the host's processor is not a OneTimePassCodeProcessor;
     * otherwise it builds a cancelable list dialog with a custom title view.
     */
    public final Dialog createDeliveryDialog() {
        Dialog dialog = null;
        AuthProcessor authProcessor = AuthLogic.this.host.authProcessor();
        if (authProcessor instanceof OneTimePassCodeProcessor) {
            AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo = ((OneTimePassCodeProcessor) authProcessor).getAuthOptions();
            final Activity activity = AuthLogic.this.host.activity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true);
            View customView = LayoutInflater.from(activity).inflate(LayoutIds2.deliveryDialogTitle, null);
            builder.setCustomTitle(customView).setCancelable(true);
            TextView title = (TextView) customView.findViewById(ViewIds.dialogTitle);
            TextView message = (TextView) customView.findViewById(ViewIds.dialogMessage);

            // Assumes the message view's layout params are MarginLayoutParams; only the top margin
            // is replaced, with a dimension resource.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) message.getLayoutParams();
            params.setMargins(params.leftMargin,
                    AndroidResources.getDimensionPixels(ResourceIds.dialogMessageTopMargin),
                    params.rightMargin,
                    params.bottomMargin);

            title.setText(StringIds.requestNewCode);
            // The message line shows the token from the processor's auth options.
            message.setText(tokenInfo.getToken());
            final DeliveryAdapter adapter = new DeliveryAdapter(activity, tokenInfo);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String errorText = "AuthLogic.createRequestOtpNewSecurityCodeDialog: ";
                    // The processor is fetched again at click time because it may have changed
                    // since the dialog was built.
                    AuthProcessor authProcessor = AuthLogic.this.host.authProcessor();
                    if (authProcessor instanceof OneTimePassCodeProcessor) {
                        // A negative index means a dialog button rather than a list row was
                        // clicked.
                        if (which >= 0) {
                            OneTimePassCodeProcessor authOneTimePassCodeProcessor = (OneTimePassCodeProcessor) AuthLogic.this.host.authProcessor();
                            // Define selected delivery method
                            DeliveryAdapter.DeliveryItem selectedMethod = (DeliveryAdapter.DeliveryItem) adapter.getItem(which);
                            // Each known method calls a different processor method (SMS cancel,
                            // voice finish, email begin) and returns without a toast.
                            if (selectedMethod.methodId == DeliveryAdapter.DeliveryItem.DELIVERY_METHOD_SMS) {
                                authOneTimePassCodeProcessor.cancel();
                                return;
                            } else if (selectedMethod.methodId == DeliveryAdapter.DeliveryItem.DELIVERY_METHOD_VOICE) {
                                authOneTimePassCodeProcessor.finish();
                                return;
                            } else if (selectedMethod.methodId == DeliveryAdapter.DeliveryItem.DELIVERY_METHOD_EMAIL) {
                                authOneTimePassCodeProcessor.begin();
                                return;
                            } else {
                                CommonUtils2.logErrorMessage(errorText + "unknown delivery method is selected by user.");
                            }
                        } else {
                            CommonUtils2.logErrorMessage(errorText + "non delivery method selector button is clicked by user.");
                        }
                        // Reached only for an unknown method or a non-row click.
                        Toast.makeText(activity, StringIds.requestNewCode, Toast.LENGTH_LONG).show();
                    } else {
                        CommonUtils2.logErrorMessage(errorText + "incorrect processor");
                    }
                }
            });
            dialog = builder.create();
        } else {
            CommonUtils2.logErrorMessage("AuthLogic:reqNewCode failed due wrong processor.");
        }
        return dialog;
    }

    /**
     * Does nothing for types other than 4, for non-sDSA tokens, or when processing the challenge
     * gives anything but STANDALONE; otherwise it hands a base64 JSON payload to
     * ADsaManager.startSdsa.
     */
    public void doOnePass() {
        log.log("doOnePass()");

        if (authType == 4) {
            final PlatinumProcessor authProcessor = (PlatinumProcessor) host.authProcessor();
            boolean isSdsa = ADsaManager.isDsaTokenSubType(authProcessor);
            if (isSdsa) {
                String verifier = authProcessor.getPlatinumToken();
                ADsaManager.DsaChallengeProcessor processed = ADsaManager.processDsaChallenge(authProcessor.getPlatinumId(), verifier);
                log.log(" sdsaAvailable=" + processed, true);
                if (processed == ADsaManager.DsaChallengeProcessor.STANDALONE) {
                    // Standalone IB Key app is used instead
                    int tokenSubtype = authProcessor.getPlatinumVersion();
                    List tokensList = authProcessor.getMethods();
                    // Offering a device change needs more than one method in the processor's list.
                    final boolean changeDeviceEnabled = !CommonUtils2.isEmptyCollection(tokensList) && tokensList.size() > 1;
                    if (AlertController.isDebugEnabled()) {
                        log.log(" verifier=" + verifier + " tokenSubType=" + tokenSubtype + (changeDeviceEnabled ? ";tokens list=" + tokensList : ""), true);
                    }

                    CommonUtils2.logMessageWithFlag("LorvaVia is not activated", true);
                    StringBuilder json = new StringBuilder();
                    json.append("{");
                    json.append("\"challenge\":\"" + platinumChallenge + "\","
                            + "\"tokenSubtype\":" + tokenSubtype + ","
                            + "\"verifier\":\"" + verifier + "\""
                    );
                    json.append(",\"callback\":\"ibtws://DSA/\"");
                    if (changeDeviceEnabled) {
                        json.append(",\"chgdev\": \"enabled\"");
                    }
                    json.append("}");
                    String base64str = ADsaManager.base64Encode(json.toString());
                    // The payload is logged only when debug is enabled.
                    if (AlertController.isDebugEnabled())
                        log.log(" json=" + json + "  base64str=" + base64str, true);
                    ADsaManager.startSdsa(host.activity(), base64str);
                }
            }
        }
    }

    public boolean isOnePassMode() {
        return onePassMode;
    }

    public TextView findTextView(int viewId) {
        return (TextView) host.contentView().findViewById(viewId);
    }

    /**
     * Uses codeInput's window token, so it applies to the window holding the code fields.
     */
    public final void hideKeyboard() {
        BaseUIUtil.hideKeyboardFromBinder(host.contentView().getContext(), codeInput.getWindowToken());
    }

    /**
     * Returns early on a null processor. For type 1 it compares image bytes and for type 4
     * challenge strings, and it redraws only on the first arrival or a change; other types do
     * nothing here.
     */
    public void initChallenge() {
        boolean refetchCode = false;

        AuthProcessor authProcessor = host.authProcessor();
        if (authProcessor == null) {
            log.log(".initChallenge(): authProcessor is null");
            return;
        }

        // update bingo challenge
        if (authType == 1) {
            if (authProcessor instanceof BingoProcessor) {
                BingoProcessor bingoProcessor = (BingoProcessor) authProcessor;
                byte[] bingoChallenge2 = bingoProcessor.getBingoData();
                if (bingoChallenge == null /* first time */
                        || !Arrays.equals(bingoChallenge, bingoChallenge2)) {
                    // Inputs are cleared only when an earlier challenge existed, e.g. bytes A then
                    // B clears both fields, while the first arrival keeps any typed text.
                    refetchCode = (bingoChallenge != null);
                    bingoChallenge = bingoChallenge2;
                    showImageChallenge();
                }
            } else {
                log.err(".initChallenge(), AUTHENTICATION_BINGO, can not cast authProcessor  with type " + authProcessor.getProcessorName());
            }
        } else if (authType == 4) {
            // update platinum challenge
            if (authProcessor instanceof PlatinumProcessor) {
                PlatinumProcessor platinumProcessor = (PlatinumProcessor) authProcessor;
                String newChallenge = platinumProcessor.getPlatinumId();
                // isEmptyText treats null and "" alike, so a restored challenge counts as present.
                if (CommonUtils2.isEmptyText(platinumChallenge)    // first time
                        || !CommonUtils2.equalStrings(platinumChallenge, newChallenge)) {
                    refetchCode = CommonUtils2.isNotEmpty(platinumChallenge);
                    platinumChallenge = newChallenge;
                    showTextChallenge();
                }
            } else {
                log.err(".initChallenge(), AUTHENTICATION_PLATINUM, can not cast authProcessor  with type " + authProcessor.getProcessorName());
            }
        }

        // Clears both fields so a code typed for the old challenge is not submitted for the new
        // one.
        if (refetchCode) {
            codeInput.setText("");
            codeInput2.setText("");
        }
    }

    /**
     * A null challenge is treated as empty and gives false; only the spaces are removed, so "12 34
     * 56" counts as six.
     */
    public final boolean isSixDigitCode() {
        String challenge = CommonUtils2.nullToEmpty(platinumChallenge).replaceAll(" ", "");
        return challenge.length() == 6;
    }

    public void onRoClick() {
        hideKeyboard();
        // Resets the authentication timeout before the host handles the click.
        Control.getInstance().authMonitor().timeoutTracker().reset();
        host.onB2fRoClick();
    }

    /**
     * The keys must match those read in the constructor; null values are stored as they are and
     * read back as null.
     */
    public void saveState(Bundle state) {
        state.putByteArray("bingoChallenge", bingoChallenge);
        state.putString("platinumChallenge", platinumChallenge);
    }

    /**
     * Resets the timeout and hides the keyboard before handing over the code; e.g. "12345" and "
     * 678 " give "12345678" when the challenge is six characters, otherwise only "12345".
     */
    public void submitCode() {
        String code = codeInput.getText().toString().trim();
        Control.getInstance().authMonitor().timeoutTracker().reset();
        hideKeyboard();
        String hints = isSixDigitCode() ? code + codeInput2.getText().toString().trim() : code;
        host.onAuthCodeSubmit(hints);
    }

    /**
     * Only types 7 and 8 get the six-character numeric limit in the constructor.
     */
    public static boolean needsSixDigits(int authType) {
        return authType == 7
                || authType == 8;
    }

    /**
     * Does nothing when the layout has no key-app text and expects the button and container
     * whenever it does; dismissing hides the ad, sets "show.dsa.ads" to false on the intent and
     * suppresses further DSA ads.
     */
    public void setupKeyAppAds(final Intent intent) {
        if (keyAppText == null) {
            return;
        }
        keyAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyAppContainer.setVisibility(View.GONE);
                intent.putExtra("show.dsa.ads", false);
                ADsaManager.suppressDsaAds();
            }
        });
        keyAppContainer.setVisibility(View.VISIBLE);
        // Joins the ad string with the "${keyApp}" placeholder argument before display.
        String unwrappedText = AndroidResources.getJoinedString(
                StringIds.keyAppAd,
                "${keyApp}");
        keyAppText.setText(unwrappedText);
    }

    /**
     * AuthLogic reads views, ids, the processor and the activity through these calls;
     * authProcessor may return null, which initChallenge and abortIfAlreadyPassed handle.
     */
    public interface AuthLogicHost extends ADsaManager.DsaAuthListener {
        AuthProcessor authProcessor();

        int editAuthCodeViewId();

        int editAuthCode2ViewId();

        int textChallengeViewId();

        int imageChallengeViewId();

        View contentView();

        TwsToolbar getTwsToolbar();

        void onB2fRoClick();

        Activity activity();
    }

    /**
     * Row views cached in each convertView's tag so getView skips findViewById on reuse.
     */
    public static class ViewHolder {
        public final ImageView icon;
        public final TextView text;

        public ViewHolder(TextView text, ImageView icon) {
            this.icon = icon;
            this.text = text;
        }
    }

    /**
     * Lists only the delivery methods whose flags are set, always in the order SMS, voice, email;
     * the row position maps straight to an item index for the click handler.
     */
    public static class DeliveryAdapter extends BaseAdapter {

        public final ArrayList<DeliveryItem> items;
        public final LayoutInflater inflater;

        public DeliveryAdapter(Context context, AuthenticationMessageSWTK.SwtkTokenInfo swtkTokenInfo) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Initial capacity comes from the flag count, so the list usually needs no growth.
            items = new ArrayList<DeliveryItem>(swtkTokenInfo.countFlags());
            if (swtkTokenInfo.hasSmsFlag()) {
                final String title = AndroidResources.getString(StringIds.deliverySms);
                items.add(new DeliveryItem(DeliveryItem.DELIVERY_METHOD_SMS, title, DrawableIds.deliverySms));
            }
            if (swtkTokenInfo.hasVoiceFlag()) {
                final String title = AndroidResources.getString(StringIds.deliveryVoice);
                items.add(new DeliveryItem(DeliveryItem.DELIVERY_METHOD_VOICE, title, DrawableIds.deliveryVoice));
            }
            if (swtkTokenInfo.hasEmailFlag()) {
                final String title = AndroidResources.getString(StringIds.deliveryEmail);
                items.add(new DeliveryItem(DeliveryItem.DELIVERY_METHOD_EMAIL, title, DrawableIds.deliveryEmail));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since items never change after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when no recycled view is offered; otherwise its cached
            // holder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds2.deliveryItem, null);
                holder = new ViewHolder((TextView) convertView.findViewById(ViewIds.deliveryText), (ImageView) convertView.findViewById(ViewIds.deliveryIcon));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeliveryAdapter.DeliveryItem item = (DeliveryAdapter.DeliveryItem) getItem(position);
            holder.text.setText(item.label);
            holder.icon.setImageResource(item.iconRes);
            return convertView;
        }

        /**
         * One chooser row; methodId is compared by equality in the click handler, and the three
         * ids are distinct powers of two.
         */
        public static class DeliveryItem {
            public static final int DELIVERY_METHOD_SMS = 1;
            public static final int DELIVERY_METHOD_VOICE = 2;
            public static final int DELIVERY_METHOD_EMAIL = 4;

            public final int methodId;
            public final String label;
            public final int iconRes;

            public DeliveryItem(int methodId, String label, int iconRes) {
                this.methodId = methodId;
                this.label = label;
                this.iconRes = iconRes;
            }
        }
    }

}
