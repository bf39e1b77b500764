/*
 * Drives a screen that lists pending debit requests and deposited checks, grouped by account. From
 * it the user can open a request to authorize or deny it, open a check to see its details and
 * images, and change which transaction types are listed. Every server call goes through the
 * DirectDebitModel: the controller first tries a call without a PIN and, when the model reports
 * that it did not start, asks for a PIN; onPinResult then starts the call with the PIN, and the
 * model answers through the on...Result callbacks. Screen state lives in the nested
 * AccountListInfo, which is saved and rebuilt across instance-state restores, while check images
 * are cached in a retained headless ImageFragment.
 */
package atws.activity.lorvavia.directdebit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.depositcheck.LorvaViaCheckDetailsFragment;
import atws.activity.lorvavia.directdebit.ImageFragment.CheckImage;
import atws.shared.util.BaseUIUtil;
import atws.app.R;
import app.resources.AndroidResources;

import lorvavia.check.LorvaViaCheckDetailsAction.DetailsResult;
import lorvavia.check.LorvaViaCheckResult;

import directdebit.DirectDebitAccount;
import directdebit.DirectDebitAuthorizeDenyAction.AuthorizeDenyResult;
import directdebit.DirectDebitGetRequestByIdAction.GetRequestByIdResult;
import directdebit.DirectDebitGetRequestsAction.GetRequestsResult;
import directdebit.DirectDebitListItem;
import directdebit.DirectDebitModel;
import directdebit.DirectDebitRequest;

import host.EncryptedString;

import utils.CommonUtils2;

import functions.Mapper;

import java.util.Arrays;

/**
 * Acts as listener for the model and for each child fragment, so every user action and server
 * answer is routed through this one object.
 */
public class DirectDebitController extends LorvaViaFragmentController<DirectDebitModel> implements DirectDebitModel.ControllerListener,
        LorvaViaDdAllRequestsFragment.AllRequestsListener, LorvaViaDdConfigFragment.ConfigListener, LorvaViaDdAuthFragment.AuthListener,
        LorvaViaDdThirdpartyFragment.OnThirdpartyActionListener {

    /**
     * Title resource id taken from the arguments; it falls back to the combined title when the
     * arguments lack it.
     */
    public final int windowTitle;
    /**
     * Never replaced after construction: it is either built fresh or read back from the saved
     * Parcel, and every selection and list operation reads and writes it.
     */
    public final AccountListInfo accountListInfo;

    /**
     * Headless fragment, retained across configuration changes, that caches check images by check
     * id; showCheckDetails reads from it and onCheckResult fills it.
     */
    public ImageFragment imageFragment;
    public LorvaViaDdAllRequestsFragment allRequestsFragment;
    public LorvaViaDdConfigFragment configFragment;
    public LorvaViaDdAuthFragment authFragment;
    public LorvaViaCheckDetailsFragment checkDetailsFragment;

    /**
     * Elapsed realtime of the last pause, compared in onResume2; Long.MAX_VALUE before the first
     * pause makes the difference negative, so a fresh screen is never closed on resume.
     */
    public long timeStamp;
    /**
     * Back-stack id of the PIN screen opened for the request list, kept until the list arrives so
     * onRequestsResult can pop that screen; -1 means none is pending.
     */
    public int requestsBackStackId = -1;


    /**
     * On a fresh start it asks at once for the PIN to load the request list; on restore it
     * rebuilds state from the bundle and reattaches to the fragments the FragmentManager
     * recreated, handing them their listener and data again.
     */
    public DirectDebitController(Bundle szSaveInstanceState, LorvaViaActivity lorvaViaActivity, int fragmentId, Bundle arguments) {
        super(szSaveInstanceState, lorvaViaActivity, fragmentId, arguments);
        // Transaction types default to 3, the value getWindowTitle maps to the combined title.
        int transactionTypes = arguments.getInt(ARG_TRANSACTION_TYPES, 3);
        windowTitle = arguments.getInt(ARG_WINDOW_TITLE, R.string.LORVAVIA_DIRECTDEBIT_TITLE_BOTH_2);

        FragmentManager fm = getFragmentManager();
        // The image cache is looked up by tag first so the retained instance survives rotation;
        // only when none exists is a new one added without a view.
        imageFragment = (ImageFragment)fm.findFragmentByTag("image");
        if(imageFragment == null){
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);
            fm.beginTransaction().add(imageFragment, "image").commit();
        }

        if (szSaveInstanceState == null) {
            timeStamp = Long.MAX_VALUE;
            accountListInfo = new AccountListInfo(transactionTypes);
            requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT);
        } else {
            timeStamp = szSaveInstanceState.getLong("LorvaViaDdController.timeStamp");
            accountListInfo = szSaveInstanceState.getParcelable("LorvaViaDdController.accountListInfo");
            // The current value, -1, is used when the key is absent from the bundle.
            requestsBackStackId = szSaveInstanceState.getInt("LorvaViaDdController.getRequestsBackStackId", requestsBackStackId);

            allRequestsFragment = (LorvaViaDdAllRequestsFragment) fm.findFragmentByTag("requests");
            if (allRequestsFragment != null) {
                // The expanded positions saved in onSaveInstanceState are handed back so the list
                // reopens with the same rows expanded.
                setupRequestsFragment(szSaveInstanceState.getIntArray("LorvaViaDdController.expandedRequestsPositions"));
            }
            configFragment = (LorvaViaDdConfigFragment) fm.findFragmentByTag("configuration");
            if(configFragment != null) {
                setupConfigFragment();
            }
            authFragment = (LorvaViaDdAuthFragment) fm.findFragmentByTag("authorization");
            if(authFragment != null) {
                // The auth fragment is refilled with the selected request that AccountListInfo
                // found again by its saved id.
                setAuthRequest(accountListInfo.getSelectedRequest());
            }
            LorvaViaDdThirdpartyFragment thirdPartyFragment = (LorvaViaDdThirdpartyFragment) fm.findFragmentByTag("thirdparty");
            if (thirdPartyFragment != null) {
                thirdPartyFragment.setOnLorvaViaDdThirdpartyFragmentListener(this);
            }
            checkDetailsFragment = (LorvaViaCheckDetailsFragment) fm.findFragmentByTag("check");
            // Details are restored only when the selected check was found again in the restored
            // accounts; otherwise the fragment keeps no data.
            if(checkDetailsFragment != null && accountListInfo.getSelectedCheck() != null){
                setCheckDetails(accountListInfo.getSelectedCheck(), imageFragment);
            }
        }
    }

    private static final String ARG_WINDOW_TITLE = "WINDOW_TITLE";
    private static final String ARG_TRANSACTION_TYPES = "TRANSACTION_TYPES";

    /**
     * Builds the arguments the constructor and showAllRequestsFragment read: the type mask, the
     * title derived from it, and a nested bundle for the requests fragment under the
     * "REQUESTS_FRAGMENT_ARGS" key.
     */
    public static Bundle createArguments(int transactionTypes, int requestsLimit, boolean quickAccess) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_TRANSACTION_TYPES, transactionTypes);
        final int windowTitle = getWindowTitle(transactionTypes);
        arguments.putInt(ARG_WINDOW_TITLE, windowTitle);
        arguments.putBundle("REQUESTS_FRAGMENT_ARGS", LorvaViaDdAllRequestsFragment.createBundle(windowTitle, requestsLimit, quickAccess));
        return arguments;
    }

    /**
     * Maps the type mask to a title: 1 gives the debit title, 2 the check title, and 3 as well as
     * any other value give the combined title, other values also being logged as an error.
     */
    public static int getWindowTitle(int transactionTypes) {
        switch (transactionTypes) {
            case 1:
                return R.string.LORVAVIA_DIRECTDEBIT_TITLE;

            case 2:
                return R.string.LORVAVIA_DIRECTDEBIT_TITLE_CHECK_2;

            case 3:
                break;

            default:
                CommonUtils2.logErrorMessage("DirectDebit Controller is created, but neither DirectDebit nor DepositCheck is in transactionTypeFlags.");
                break;
        }
        return R.string.LORVAVIA_DIRECTDEBIT_TITLE_BOTH_2;
    }

    /**
     * Starts the server call that matches the PIN request, passing the PIN wrapped in an
     * EncryptedString; each branch first attaches this controller as model listener so the result
     * callback reaches it.
     */
    @Override
    public void onPinResult(int pinRequestId, int backStackId, String pin) {
        switch (pinRequestId) {
            case PIN_REQUEST_GET_REQUESTS:
                // When showProgress returns false the PIN result is only logged, so a second
                // result while progress is shown does not start a second load.
                if (showProgress()) {
                    // The PIN screen stays on the back stack until the list arrives; its id is
                    // kept for onRequestsResult to pop.
                    requestsBackStackId = backStackId;
                    attachModelListener();
                    if (!getModel().getRequests(accountListInfo.getSelectedTypes(), accountListInfo.getRequestsLimit(), new EncryptedString(pin))) {
                        logger.err("LorvaViaDdModel.getRequests(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                    }
                } else {
                    logger.warning("LorvaViaDdController.onRequestPinResult() for Get Requests ignored - progressFragment exist. fast clicks?");
                }
                break;

            case PIN_REQUEST_GET_REQUEST_BY_ID:
                // For single items the PIN screen is popped at once; a negative id means there is
                // nothing to pop.
                if (backStackId >= 0) {
                    getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                attachModelListener();
                // Uses the request stored as requestToUpdate by showAuthRequest or onBackPressed2
                // before the PIN was asked for.
                if (!getModel().getRequestById(accountListInfo.getRequestToUpdate().getDataId(), new EncryptedString(pin))) {
                    logger.err("LorvaViaDdModel.getRequestById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;

            case PIN_REQUEST_AUTHORIZE_DENY:
                if (showProgress()) {
                    attachModelListener();
                    // The authorizing flag set by onAuthorizeClick or onDenyClick decides whether
                    // the selected request is authorized or denied.
                    if (!getModel().authorizeDeny(accountListInfo.isAuthorizing(), accountListInfo.getSelectedRequest(), new EncryptedString(pin))) {
                        logger.err("LorvaViaDdModel.authorizeDenyRequest(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                    }
                } else {
                    logger.warning("LorvaViaDdController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
                }
                break;

            case PIN_REQUEST_GET_CHECK_BY_ID:
                if (backStackId >= 0) {
                    getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                attachModelListener();
                if (!getModel().getCheck(accountListInfo.getCheckToShow().getDataId(), new EncryptedString(pin))) {
                    logger.err("LorvaViaDdModel.getCheckById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;

            default:
                logger.err("Unexpected PIN request id = " + pinRequestId + " arrived.");
                break;
        }
    }

    /**
     * The model comes from the style, keyed by this screen's transaction id.
     */
    @Override
    public DirectDebitModel createModel() {
        return getStyle().getDirectDebitModel(getTransactionId());
    }

    @Override
    public void onPause2() {
        super.onPause2();
        timeStamp = SystemClock.elapsedRealtime();
    }

    /**
     * onResumeInternal and onControllerPaused attach and detach this controller as model listener,
     * so the model holds no listener while the controller is paused.
     */
    @Override
    public void onResumeInternal() {
        getModel().setListener(DirectDebitController.this);
    }

    @Override
    public void onControllerPaused() {
        getModel().setListener(null);
    }

    @Override
    public void onResume2() {
        super.onResume2();
        // closes the screen when it was in the background for more than five seconds
        if (SystemClock.elapsedRealtime() - timeStamp > 5000L) {
            getActivity2().finish();
        }
    }

    @Override
    public void onHelpClick() {
        showThirdpartyDialog();
    }

    @Override
    public void onActionClicked(LorvaViaDdThirdpartyFragment fragment) {
        // The help dialog is dismissed before the screen is finished and account management
        // opened.
        CommonUtils2.logDebug("onActionButtonClicked() at LorvaviaDdThirdpartyFragment. Opening Account Management.");
        fragment.dismiss();
        finishWithAccountManagement();
    }

    @Override
    public void onItemClick(DirectDebitListItem item, View v) {
        switch (item.getViewType()) {
            case 3: // request
                showAuthRequest((DirectDebitRequest)item);
                break;
            case 9: // check
                showCheckDetails((LorvaViaCheckResult)item);
                break;
            case 6: // load more
                // Load more asks for the list again with the current limit, which onRequestsResult
                // raised by 5 after the previous load; when no call starts, the PIN screen is
                // requested and onPinResult retries with the PIN.
                if (getModel().getRequests(accountListInfo.getSelectedTypes(), accountListInfo.getRequestsLimit(), null)) {
                    showProgress();
                } else {
                    requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
                break;
            case 5: // configuration
                showConfigFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Records that the next PIN result authorizes; the action applies to accountListInfo's
     * selected request when onPinResult runs.
     */
    @Override
    public void onAuthorizeClick(long requestId) {
        accountListInfo.setAuthorizing(true);
        requestPin(PIN_REQUEST_AUTHORIZE_DENY, true, 0,
                R.string.LORVAVIA_DIRECTDEBIT_AUTH_PIN_TITLE,
                R.string.LORVAVIA_DEBITCARD_AUTHORIZE,
                true,
                null);
    }

    /**
     * Same as onAuthorizeClick but records a deny and shows the PIN screen with a red deny button.
     */
    @Override
    public void onDenyClick(long requestId) {
        accountListInfo.setAuthorizing(false);
        requestPin(PIN_REQUEST_AUTHORIZE_DENY, true, 0,
                R.string.LORVAVIA_DIRECTDEBIT_AUTH_PIN_TITLE,
                R.string.DENY,
                R.color.common_red_100_light,
                true,
                null);
    }

    /**
     * Any account click shows the sign-up dialog; its positive button leads to
     * finishWithAccountManagement.
     */
    @Override
    public void onAccountClick(DirectDebitAccount account, View v) {
        showAlertFragment(DIALOG_SIGN_UP, true,
                AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_SIGNUP_TITLE),
                AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_SIGNUP_CONTENT),
                LorvaViaAlertFragment.signupImage(getActivity2()), R.string.SIGN_UP, 0);
    }

    @Override
    public void onConfigClick() {
        showConfigFragment();
    }

    /**
     * Choosing the same mask again does nothing; otherwise the server is asked only when a newly
     * selected type has not been loaded yet, and the loaded list is filtered locally in all other
     * cases.
     */
    @Override
    public void onFilteredTypesChanged(int selectedTypes) {
        if(accountListInfo.getSelectedTypes() == selectedTypes){
            return;
        }
        accountListInfo.setSelectedTypes(selectedTypes);
        // The bits selected but absent from availableTypes are the types not yet loaded. Example:
        // available 1 and selected 3 give ~1 & 3 = 2, nonzero, so the list is fetched; available 3
        // and selected 1 give 0, so only the fragment filter changes.
        if((~accountListInfo.getAvailableTypes() & accountListInfo.getSelectedTypes()) != 0){
            if(getModel().getRequests(accountListInfo.getSelectedTypes(), accountListInfo.getRequestsLimit(), null)){
                showProgress();
            } else {
                requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            }
        } else {
            allRequestsFragment.setFilteredTypes(accountListInfo.getSelectedTypes());
        }
    }

    /**
     * Handles the list answer; a null result returns before dismissProgress, so any progress stays
     * shown.
     */
    @Override
    public void onRequestsResult(GetRequestsResult result) {
        if (result == null) {
            return;
        }
        dismissProgress();
        if (result.hasError()) {
            // An invalid session is retried by asking for a new PIN rather than showing an error
            // dialog.
            if (result.isInvalidSession()) {
                logger.warning("Invalid session during requesting transactions. Retrying with new session.");
                requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                handleError(result.getError(), DIALOG_GET_REQUESTS_FAILED, false);
            }
        } else {
            accountListInfo.setAccounts(result.getAccounts());
            // The types just loaded become the ones the filter can switch between without another
            // fetch.
            accountListInfo.setAvailableTypes(accountListInfo.getSelectedTypes());
            // The PIN screen is popped here, and its id cleared, so the requests fragment gets the
            // new data. It is created first when it does not exist yet.
            if (requestsBackStackId >= 0) {
                getFragmentManager().popBackStack(requestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                requestsBackStackId = -1;
                if (allRequestsFragment == null) {
                    showAllRequestsFragment();
                } else {
                    allRequestsFragment.setAllData(accountListInfo.getSelectedTypes(), accountListInfo.getAccounts());
                }
            } else if (allRequestsFragment == null) {
                showAllRequestsFragment();
            } else {
                allRequestsFragment.setAllData(accountListInfo.getSelectedTypes(), accountListInfo.getAccounts());
            }
            // Raised only after a successful load, so each later load asks for 5 more items: the
            // first load uses 5, the next 10, then 15.
            accountListInfo.incrementRequestsLimit();
        }
    }

    @Override
    public void onRequestByIdResult(GetRequestByIdResult result) {
        if (result == null) {
            return;
        }
        // On an error other than an invalid session both references are cleared, so no item stays
        // waiting for this answer.
        if (result.hasError()) {
            if (result.isInvalidSession()) {
                logger.warning("Invalid session during requesting transaction for id. Retrying with new session.");
                requestPin(PIN_REQUEST_GET_REQUEST_BY_ID, true, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                accountListInfo.setRequestToUpdate(null);
                accountListInfo.setSelectedRequest(null);
                handleError(result.getError(), DIALOG_GET_REQUEST_BY_ID_FAILED, false);
            }
        } else {
            // When the answer is for another id, the item is looked up by the answer's id in the
            // loaded accounts, and the lookup may yield null.
            if(accountListInfo.getRequestToUpdate().getDataId() != result.getResponse().requestId ){
                logger.err("requestToUpdate.id != arrivedRequest.id in onGetRequestByIdResult(...) - It is strange.");
                accountListInfo.setRequestToUpdate(accountListInfo.findRequestById(result.getResponse().requestId));
            }
            // An answer for an item not in the list triggers a reload of the whole list instead of
            // an update.
            if(accountListInfo.getRequestToUpdate() == null){
                logger.err("DD Request(id = " + result.getResponse().requestId + ") arrived, but we don't have it in our list. It is dropped and requesting all from server.");
                if(getModel().getRequests(accountListInfo.getSelectedTypes(), accountListInfo.getRequestsLimit(), null)){
                    showProgress();
                } else {
                    requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
            } else {
                // The item is updated in place, so the list row and the auth fragment, which hold
                // the same object, both show the new data.
                accountListInfo.getRequestToUpdate().updateRecord(result.getResponse());
                allRequestsFragment.notifyDataItemChanged(accountListInfo.getRequestToUpdate());
                // The auth fragment is refreshed only when it still shows the request with this
                // id.
                if(accountListInfo.getSelectedRequest() != null && accountListInfo.getSelectedRequest().getDataId() == accountListInfo.getRequestToUpdate().getDataId()){
                    accountListInfo.setSelectedRequest(accountListInfo.getRequestToUpdate());
                    authFragment.setRequest(accountListInfo.getSelectedRequest());
                }
            }
            // Cleared after both success branches, which ends the pending refresh.
            accountListInfo.setRequestToUpdate(null);
        }
    }

    /**
     * Shows the outcome of authorize or deny; the selected request is kept so onBackPressed2 can
     * refresh it from the server once the dialog is closed.
     */
    @Override
    public void onAuthorizeResult(AuthorizeDenyResult result) {
        if (result == null) {
            return;
        }
        dismissProgress();
        if (result.hasError()) {
            handleError(result.getError(), DIALOG_PERFORM_AUTH_ACTION_FAILED, false);
        } else {
            // A request with at least one child gets the plural texts, otherwise the singular
            // ones.
            boolean multipleChildren = accountListInfo.getSelectedRequest().getChildren2().length > 0;
            if (accountListInfo.isAuthorizing()) {
                // An authorization under review gets a pending dialog instead of the success one,
                // under the same dialog id, so back and the positive button act the same way.
                if(!result.isUnderReview()){
                    showAlertFragment(DIALOG_PERFORM_AUTH_ACTION_SUCCESS, true,
                            AndroidResources.getString(multipleChildren ? R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_P : R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S),
                            AndroidResources.getString(multipleChildren ? R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_P : R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S),
                            LorvaViaAlertFragment.successImage(getActivity2()), R.string.DONE, 0);
                } else {
                    showAlertFragment(DIALOG_PERFORM_AUTH_ACTION_SUCCESS, true, 0, false,
                            AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE),
                            AndroidResources.getString(multipleChildren ? R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_P : R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_S),
                            null, LorvaViaAlertFragment.pendingImage(), R.attr.colorAccent, R.string.DONE, 0);
                }
            } else {
                showAlertFragment(DIALOG_PERFORM_AUTH_ACTION_SUCCESS, true, 0, false,
                        AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_DENIED_TITLE),
                        AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_DENIED_MESSAGE),
                        null, LorvaViaAlertFragment.deniedImage(), R.attr.icon_tint, R.string.DONE, 0);
            }
        }
    }

    /**
     * Follows the same steps as onRequestByIdResult for checks, and also stores the received
     * images in the cache under the check's id.
     */
    @Override
    public void onCheckResult(DetailsResult result) {
        if (result == null) {
            return;
        }
        if (result.hasError()) {
            if (result.isInvalidSession()) {
                logger.warning("Invalid session during requesting check for id. Retrying with new session.");
                requestPin(PIN_REQUEST_GET_CHECK_BY_ID, true, R.string.LORVAVIA_DIRECTDEBIT_CHECK_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                accountListInfo.setCheckToShow(null);
                accountListInfo.setSelectedCheck(null);
                // Reuses the by-id failure dialog, so back and its button close the screen just as
                // they do for requests.
                handleError(result.getError(), DIALOG_GET_REQUEST_BY_ID_FAILED, false);
            }
        } else {
            if(accountListInfo.getCheckToShow().getDataId() != result.getResult().requestId ){
                logger.err("checkToShow.id != arrivedCheck.id in onGetCheckByIdResult(...) - It is strange.");
                accountListInfo.setCheckToShow(accountListInfo.findCheckById(result.getResult().requestId));
            }
            if(accountListInfo.getCheckToShow() == null){
                logger.warning("Check Details (id = " + result.getResult().requestId + ") arrived, but we don't have it out list. It is dropped and requesting all from server.");
                if(getModel().getRequests(accountListInfo.getSelectedTypes(), accountListInfo.getRequestsLimit(), null)){
                    showProgress();
                } else {
                    requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
            } else {
                accountListInfo.getCheckToShow().update(result.getResult());
                // The image is built from the result's signature and data and cached before the
                // list is notified, so opening the check again can skip the fetch.
                final CheckImage checkImage = new CheckImage(result.getSignature(), result.getData());
                imageFragment.addCheckImages(checkImage, result.getResult().requestId);
                allRequestsFragment.notifyDataItemChanged(accountListInfo.getCheckToShow());
                // The details fragment is refreshed only when it still shows the check with this
                // id.
                if(accountListInfo.getSelectedCheck() != null && accountListInfo.getSelectedCheck().getDataId() == accountListInfo.getCheckToShow().getDataId()){
                    accountListInfo.setSelectedCheck(accountListInfo.getCheckToShow());
                    checkDetailsFragment.setCheck(accountListInfo.getSelectedCheck(), checkImage);
                }
            }
            accountListInfo.setCheckToShow(null);
        }
    }


    /**
     * Runs after the base class; when that did not handle back, the visible fragment or the dialog
     * shown decides the result.
     */
    @Override
    public BackPressedResult onBackPressed2() {
        BackPressedResult result = super.onBackPressed2();
        if (!result.m_handled) {
            // Leaving the auth fragment clears the selected request and lets the back step go
            // ahead.
            if (authFragment != null && authFragment.isVisible()) {
                accountListInfo.setSelectedRequest(null);
                result = BackPressedResult.HANDLED_AND_BACK;
            }
            if (checkDetailsFragment != null && checkDetailsFragment.isVisible()) {
                accountListInfo.setSelectedCheck(null);
                result = BackPressedResult.HANDLED_AND_BACK;
            } else switch (getAlertId()) {
                case DIALOG_PERFORM_AUTH_ACTION_SUCCESS:
                    // Back on the success dialog pops the dialog and the auth fragment together
                    // through the AUTH_DENY back-stack name, then refreshes the request that was
                    // acted on.
                    getFragmentManager().popBackStack(FagmentTags.AUTH_DENY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    result = BackPressedResult.HANDLED_AND_NOTBACK;
                    // The selected request becomes the pending refresh and is marked dirty with
                    // the list notified; when no call starts without a PIN, the PIN for the whole
                    // list is asked for instead.
                    if(getModel().getRequestById(accountListInfo.getSelectedRequest().getDataId(), null)){
                        accountListInfo.setRequestToUpdate(accountListInfo.getSelectedRequest());
                        accountListInfo.setSelectedRequest(null);
                        accountListInfo.getRequestToUpdate().setDirty(true);
                        allRequestsFragment.notifyDataItemChanged(accountListInfo.getRequestToUpdate());
                    } else {
                        requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                    }
                    break;
                // After any failure dialog, back closes the whole screen.
                case DIALOG_GET_REQUESTS_FAILED:
                case DIALOG_GET_REQUEST_BY_ID_FAILED:
                case DIALOG_PERFORM_AUTH_ACTION_FAILED:
                    getActivity2().finish();
                    result = BackPressedResult.HANDLED_AND_NOTBACK;
                    break;
                case DIALOG_SIGN_UP:
                    result = BackPressedResult.HANDLED_AND_BACK;
                    break;
                default:
            }
        }
        return result;
    }

    /**
     * Handles a cancelled PIN screen; returning true bypasses the base class, while the other
     * cases fall through to super.
     */
    @Override
    public boolean shouldHandleBack(int requestId) {

        switch (requestId) {

            case PIN_REQUEST_GET_REQUESTS:
            case PIN_REQUEST_AUTHORIZE_DENY:
                break;

            // Cancelling the check PIN clears the selection, runs this controller's back handling,
            // and undoes the dirty mark set in showCheckDetails.
            case PIN_REQUEST_GET_CHECK_BY_ID:
                if(accountListInfo.getSelectedCheck() != null){
                    accountListInfo.setSelectedCheck(null);
                    onBackPressed2();
                }
                if (accountListInfo.getCheckToShow() != null) {
                    accountListInfo.getCheckToShow().setDirty(false);
                    allRequestsFragment.notifyDataItemChanged(accountListInfo.getCheckToShow());
                    accountListInfo.setCheckToShow(null);
                } else {
                    logger.err("Get PIN is cancelled for GetCheckById, but checkToShow is null. This is a contradicting state and should not happen.");
                }
                break;

            // Cancelling the request PIN pops the auth fragment and undoes the dirty mark set when
            // the refresh began; this branch returns true without calling the base class.
            case PIN_REQUEST_GET_REQUEST_BY_ID:
                if(accountListInfo.getSelectedRequest() != null){
                    accountListInfo.setSelectedRequest(null);
                    getFragmentManager().popBackStack(FagmentTags.AUTH_DENY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                if (accountListInfo.getRequestToUpdate() != null) {
                    accountListInfo.getRequestToUpdate().setDirty(false);
                    allRequestsFragment.notifyDataItemChanged(accountListInfo.getRequestToUpdate());
                    accountListInfo.setRequestToUpdate(null);
                } else {
                    logger.err("Get PIN is cancelled for GetRequestById, but requestToUpdate is null. This is a contradicting state and should not happen.");
                }
                return true;

            default:
                logger.err("Unexpected PIN request id = " + requestId + " arrived in Direct Debit onRequestPinCancelled(...).");
                break;
        }

        return super.shouldHandleBack(requestId);
    }

    /**
     * Saves what the constructor reads back under the same keys; the expanded list positions are
     * saved only while the list fragment exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("LorvaViaDdController.timeStamp", timeStamp);
        outState.putParcelable("LorvaViaDdController.accountListInfo", accountListInfo);
        outState.putInt("LorvaViaDdController.getRequestsBackStackId", requestsBackStackId);
        if (allRequestsFragment != null) {
            outState.putIntArray("LorvaViaDdController.expandedRequestsPositions", allRequestsFragment.getExpandedPositions());
        }
    }

    /**
     * Opens the auth fragment only when a refresh of the request starts without a PIN, showing the
     * current data until onRequestByIdResult updates it; otherwise the PIN for the whole list is
     * asked for.
     */
    public final void showAuthRequest(DirectDebitRequest request) {
        if (getModel().getRequestById(request.getDataId(), null)) {
            accountListInfo.setSelectedRequest(request);
            accountListInfo.setRequestToUpdate(request);
            request.setDirty(true);
            allRequestsFragment.notifyDataItemChanged(request);
            // A new fragment each time, added to the back stack under AUTH_DENY so onBackPressed2
            // and shouldHandleBack can pop it by that name.
            authFragment = LorvaViaDdAuthFragment.createFragment(request.getOwner().getDisplayName());
            setAuthRequest(request);
            replaceFragment(authFragment, "authorization", true, FagmentTags.AUTH_DENY);
        } else {
            requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
        }
    }

    /**
     * authFragment must be set before this is called.
     */
    public final void setAuthRequest(DirectDebitRequest authRequest) {
        authFragment.setRequest(authRequest);
        authFragment.setOnLorvaViaDirectDebitRequestsFragmentListener(this);
    }

    /**
     * A valid check with cached images opens directly; otherwise a fetch starts and the fragment
     * opens at once with the cached images, which may be null, until onCheckResult fills them in.
     */
    public final void showCheckDetails(LorvaViaCheckResult selectedCheck) {
        CheckImage checkImages = imageFragment.getCheckImages(selectedCheck.getDataId());
        if(!selectedCheck.isValid() || checkImages == null){
            if(getModel().getCheck(selectedCheck.getDataId(), null)){
                accountListInfo.setSelectedCheck(selectedCheck);
                accountListInfo.setCheckToShow(selectedCheck);
                selectedCheck.setDirty(true);
                allRequestsFragment.notifyDataItemChanged(selectedCheck);
                if(checkDetailsFragment == null){
                    checkDetailsFragment = LorvaViaCheckDetailsFragment.createFragment();
                }
                checkDetailsFragment.setCheck(selectedCheck, checkImages);
                replaceFragment(checkDetailsFragment, "check", true);
            } else {
                requestPin(PIN_REQUEST_GET_REQUESTS, true, windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            }
        } else {
            if(checkDetailsFragment == null){
                checkDetailsFragment = LorvaViaCheckDetailsFragment.createFragment();
            }
            accountListInfo.setSelectedCheck(selectedCheck);
            checkDetailsFragment.setCheck(selectedCheck, checkImages);
            replaceFragment(checkDetailsFragment, "check", true);
        }
    }

    /**
     * checkDetailsFragment must be set; the cached images passed on may be null.
     */
    public final void setCheckDetails(LorvaViaCheckResult selectedCheck, ImageFragment imageFragment) {
        CheckImage checkImages = imageFragment.getCheckImages(selectedCheck.getDataId());
        checkDetailsFragment.setCheck(selectedCheck, checkImages);
    }

    /**
     * One config fragment is reused per controller, and its listener and accounts are refreshed
     * each time before it is shown.
     */
    public final void showConfigFragment() {
        if (configFragment == null) {
            configFragment = new LorvaViaDdConfigFragment();
        }
        setupConfigFragment();
        replaceFragment(configFragment, "configuration", true);
    }

    public final void setupConfigFragment() {
        configFragment.setOnLorvaViaDirectDebitConfigFragmentListener(this);
        // getFilteredAccounts returns null until accounts are loaded, and then the fragment's
        // accounts are left untouched.
        if(accountListInfo.getFilteredAccounts() != null){
            configFragment.setAccounts(accountListInfo.getFilteredAccounts());
        }
    }

    /**
     * Creates a new list fragment from the nested arguments of createArguments and replaces the
     * current content without the back-stack flag the other fragments pass.
     */
    public final void showAllRequestsFragment() {
        allRequestsFragment = new LorvaViaDdAllRequestsFragment();
        allRequestsFragment.setArguments(getArguments2().getBundle("REQUESTS_FRAGMENT_ARGS"));
        setupRequestsFragment();
        replaceFragment(allRequestsFragment, "requests");
    }

    /**
     * expandedPositions is empty when called without arguments and holds the saved positions after
     * a restore; they apply only when accounts are loaded.
     */
    public final void setupRequestsFragment(int... expandedPositions) {
        if (accountListInfo.getAccounts() != null) {
            allRequestsFragment.setAllData(accountListInfo.getSelectedTypes(), accountListInfo.getAccounts(), expandedPositions);
        } else {
            allRequestsFragment.setFilteredTypes(accountListInfo.getSelectedTypes());
        }
        allRequestsFragment.setOnLorvaViaDirectDebitRequestsFragmentListener(this);
    }

    /**
     * Stores the model returned by replaceModelIfNeeded for the current one, passing a mapper that
     * registers this controller as that model's listener and returns true.
     */
    public final void attachModelListener() {
        setModel(replaceModelIfNeeded(getModel(), new Mapper<DirectDebitModel, Boolean>() {
            @Override
            public Boolean map(DirectDebitModel directDebitModel) {
                directDebitModel.setListener(DirectDebitController.this);
                return true;
            }
        }));
    }

    /**
     * PIN request ids given to requestPin and matched in onPinResult and shouldHandleBack; their
     * values only need to differ.
     */
    private static final int PIN_REQUEST_GET_REQUESTS = 7;
    private static final int PIN_REQUEST_AUTHORIZE_DENY = 9;
    private static final int PIN_REQUEST_GET_REQUEST_BY_ID = 8;
    private static final int PIN_REQUEST_GET_CHECK_BY_ID = 10;


    /**
     * Dialog ids given to showAlertFragment and matched in onBackPressed2 and
     * onPositiveButtonClicked.
     */
    private static final int DIALOG_GET_REQUESTS_FAILED = 16;
    private static final int DIALOG_GET_REQUEST_BY_ID_FAILED = 17;
    private static final int DIALOG_PERFORM_AUTH_ACTION_SUCCESS = 18;
    private static final int DIALOG_PERFORM_AUTH_ACTION_FAILED = 19;
    private static final int DIALOG_SIGN_UP = 20;


    /**
     * Back-stack names used with popBackStack.
     */
    private static class FagmentTags {
        static final String AUTH_DENY = "authDeny";
    }

    /**
     * Shows the help dialog under the "thirdparty" tag, which the constructor looks up after a
     * restore to reattach its listener.
     */
    public final void showThirdpartyDialog() {
        LorvaViaDdThirdpartyFragment thirdPartyFragment = new LorvaViaDdThirdpartyFragment();
        thirdPartyFragment.setOnLorvaViaDdThirdpartyFragmentListener(this);
        thirdPartyFragment.show(getFragmentManager(), "thirdparty");
    }

    /**
     * Closes this screen and opens, through BaseUIUtil.openUrl, the value the model returns from
     * getAccountTitle.
     */
    public final void finishWithAccountManagement() {
        getActivity2().finish();
        BaseUIUtil.openUrl(getModel().getAccountTitle());
    }

    /**
     * Failure and success dialogs act as back, so the back handling decides what follows; the
     * sign-up dialog leaves for account management.
     */
    @Override
    public void onPositiveButtonClicked(int dialogId) {
        switch (dialogId) {
            case DIALOG_GET_REQUESTS_FAILED:
            case DIALOG_GET_REQUEST_BY_ID_FAILED:
            case DIALOG_PERFORM_AUTH_ACTION_SUCCESS:
            case DIALOG_PERFORM_AUTH_ACTION_FAILED:
                getActivity2().onBackPressed();
                break;
            case DIALOG_SIGN_UP:
                finishWithAccountManagement();
                break;
            default:
                super.onPositiveButtonClicked(dialogId);
        }
    }

    @Override
    public String getLogTag() {
        return DirectDebitModel.TAG;
    }

    /**
     * Screen state shared by the controller's callbacks and saved as a Parcel: loaded accounts,
     * type masks, list limit, and the selected and pending request and check. Request and check
     * references are saved as ids and looked up again in the accounts on restore, so they point at
     * the same objects the list shows.
     */
    public static class AccountListInfo implements Parcelable {

        public DirectDebitAccount[] accounts;
        /**
         * Cache for getFilteredAccounts; cleared by setAccounts and not written to the Parcel.
         */
        public DirectDebitAccount[] filteredAccounts;
        public int selectedTypes;
        /**
         * Mask of the types the loaded accounts were fetched for; 0 until the first successful
         * load.
         */
        public int availableTypes;
        public int requestsLimit;
        public DirectDebitRequest selectedRequest;
        /**
         * Request whose by-id refresh is pending; null when none is.
         */
        public DirectDebitRequest requestToUpdate;
        public boolean authorizing;
        public LorvaViaCheckResult selectedCheck;
        public LorvaViaCheckResult checkToShow;

        public DirectDebitAccount[] getAccounts(){
            return accounts;
        }

        public LorvaViaCheckResult getSelectedCheck() {
            return selectedCheck;
        }

        public LorvaViaCheckResult getCheckToShow() {
            return checkToShow;
        }

        /**
         * Computed lazily from accounts; while accounts is null the result is null and is computed
         * again on the next call.
         */
        public DirectDebitAccount[] getFilteredAccounts() {
            if(filteredAccounts == null){
                filteredAccounts = filterValidAccounts(accounts);
            }
            return filteredAccounts;
        }

        // keeps only the accounts that have requests; returns the same array when all of them do
        public final DirectDebitAccount[] filterValidAccounts(DirectDebitAccount[] data) {
            DirectDebitAccount[] result = data;
            // A null array is returned as null.
            if(result != null) {
                boolean allValid = true;
                for (DirectDebitAccount acc : result) {
                    if (!acc.hasRequests()) {
                        allValid = false;
                        break;
                    }
                }

                // Example: three accounts where only the middle one has no requests put two into
                // temp, j ends at 2, and copyOf returns a two-element array.
                if (!allValid) {
                    DirectDebitAccount[] temp = new DirectDebitAccount[result.length];
                    int j = 0;
                    for (DirectDebitAccount acc : result) {
                        if (acc.hasRequests()) {
                            temp[j++] = acc;
                        }
                    }
                    result = Arrays.copyOf(temp, j);
                }
            }
            return result;
        }

        public DirectDebitRequest getSelectedRequest() {
            return selectedRequest;
        }

        public DirectDebitRequest getRequestToUpdate() {
            return requestToUpdate;
        }

        public int getRequestsLimit() {
            return requestsLimit;
        }

        public int getAvailableTypes() {
            return availableTypes;
        }

        public int getSelectedTypes() {
            return selectedTypes;
        }

        /**
         * Each successful list load grows the limit by 5.
         */
        public void incrementRequestsLimit() {
            requestsLimit += 5;
        }

        public void setAuthorizing(boolean authorize) {
            this.authorizing = authorize;
        }

        public boolean isAuthorizing() {
            return authorizing;
        }

        /**
         * Linear search over each account's checks; returns the first match, or null when accounts
         * is null or no check has the id.
         */
        public LorvaViaCheckResult findCheckById(long checkId) {
            if(accounts != null){
                for(DirectDebitAccount account : accounts){
                    LorvaViaCheckResult[] checks = account.getChecks();
                    if(checks != null){
                        for(LorvaViaCheckResult check : checks){
                            if(checkId == check.getDataId()){
                                return check;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Linear search over each account's requests, with the same first-match and null rules as
         * findCheckById.
         */
        public DirectDebitRequest findRequestById(long requestId) {
            if(accounts != null){
                for(DirectDebitAccount account : accounts){
                    DirectDebitRequest[] requests = account.getRequests();
                    if(requests != null){
                        for(DirectDebitRequest request : requests){
                            if(requestId == request.getDataId()){
                                return request;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Clears the filtered cache so it is rebuilt from the new accounts on next use.
         */
        public void setAccounts(DirectDebitAccount[] accounts) {
            this.accounts = accounts;
            filteredAccounts = null;
        }

        public void setSelectedCheck(LorvaViaCheckResult selectedCheck) {
            this.selectedCheck = selectedCheck;
        }

        public void setCheckToShow(LorvaViaCheckResult checkToShow) {
            this.checkToShow = checkToShow;
        }

        public void setSelectedRequest(DirectDebitRequest selectedRequest) {
            this.selectedRequest = selectedRequest;
        }

        public void setRequestToUpdate(DirectDebitRequest requestToUpdate) {
            this.requestToUpdate = requestToUpdate;
        }

        public void setAvailableTypes(int availableTypes) {
            this.availableTypes = availableTypes;
        }

        public void setSelectedTypes(int selectedTypes) {
            this.selectedTypes = selectedTypes;
        }

        /**
         * A fresh state starts with no loaded types and a limit of 5 items.
         */
        public AccountListInfo(int selectedTypes) {
            this.selectedTypes = selectedTypes;
            availableTypes = 0;
            requestsLimit = 5;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; accounts come first
         * because the references after them are looked up by id in those accounts.
         */
        public AccountListInfo(Parcel in) {
            accounts = in.createTypedArray(DirectDebitAccount.CREATOR);
            selectedTypes = in.readInt();
            availableTypes = in.readInt();
            requestsLimit = in.readInt();
            long selectedRequestByParcel = in.readLong();
            long requestToUpdateByParcel = 0;
            long selectedCheckByParcel = 0;
            long checkToShowByParcel = 0;
            // Long.MIN_VALUE marks a saved null; an id no longer found in the accounts also yields
            // null.
            if(selectedRequestByParcel != Long.MIN_VALUE){
                selectedRequest = findRequestById(selectedRequestByParcel);
            }
            authorizing = in.readByte() != 0;
            requestToUpdateByParcel = in.readLong();
            if(requestToUpdateByParcel != Long.MIN_VALUE){
                // An id equal to the selected one reuses that object, so both fields stay one
                // object as they were before saving.
                requestToUpdate = requestToUpdateByParcel == selectedRequestByParcel ? selectedRequest : findRequestById(requestToUpdateByParcel);
            }
            selectedCheckByParcel = in.readLong();
            if(selectedCheckByParcel != Long.MIN_VALUE){
                selectedCheck = findCheckById(selectedCheckByParcel);
            }
            checkToShowByParcel = in.readLong();
            if(checkToShowByParcel != Long.MIN_VALUE){
                // The same reuse as for requests keeps selectedCheck and checkToShow one object
                // when their ids match.
                checkToShow = selectedCheckByParcel == checkToShowByParcel ? selectedCheck : findCheckById(checkToShowByParcel);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Any change to this order must be mirrored in the Parcel constructor.
            dest.writeTypedArray(accounts, flags);
            dest.writeInt(selectedTypes);
            dest.writeInt(availableTypes);
            dest.writeInt(requestsLimit);
            // References are stored as ids, with Long.MIN_VALUE standing for null.
            dest.writeLong(selectedRequest != null ? selectedRequest.getDataId() : Long.MIN_VALUE);
            dest.writeByte((byte) (authorizing ? 1 : 0));
            dest.writeLong(requestToUpdate != null ? requestToUpdate.getDataId() : Long.MIN_VALUE);
            dest.writeLong(selectedCheck != null ? selectedCheck.getDataId() : Long.MIN_VALUE);
            dest.writeLong(checkToShow != null ? checkToShow.getDataId() : Long.MIN_VALUE);
        }

        public static final Creator<AccountListInfo> CREATOR = new Creator<AccountListInfo>() {
            @Override
            public AccountListInfo createFromParcel(Parcel in) {
                return new AccountListInfo(in);
            }

            @Override
            public AccountListInfo[] newArray(int size) {
                return new AccountListInfo[size];
            }
        };
    }
}
