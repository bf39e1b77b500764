/*
 * Drives the debug screen: it builds the debug fragment, listens to its buttons, and runs the
 * request-push and reset flows against a RequestPushModel. Request push goes pin prompt, then
 * onPinResult, then the model's startRequestPush, then onResult, which shows alert 14. Reset goes
 * confirmation dialog, then onClick2, then performResetLorvaVia, which shows alert 15.
 * requestPushBackStackId ties these alerts to the fragment back stack so onBackPressed2 can pop
 * the whole flow at once. The reset button stays disabled until the version button's ticks fire
 * resetLorvaViaTimer. Both fields survive recreation through the saved Bundle.
 */
package atws.activity.lorvavia.debug;

import app.lorvavia.LorvaViaFragmentHost;
import app.branezo.LorvaViaPushManager;
import app.resources.AndroidResources;
import lorvavia.model.LorvaViaModel;
import lorvavia.model.RequestPushModel;
import utils.ThresholdTrigger;
import functions.Mapper;

import android.content.DialogInterface;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.app.R;

public class LorvaViaDebugController extends LorvaViaFragmentHost<RequestPushModel, LorvaViaDebugFragment > implements LorvaViaDebugFragment.LorvaViaDebugListener, RequestPushModel.RequestPushListener
{

    /**
     * Back stack id to pop back to when the request push alert is dismissed, or -1 when nothing is
     * recorded.
     */
    public int requestPushBackStackId;
    /**
     * Whether the reset button is enabled; it is restored in onFragmentReady, not in the
     * constructor.
     */
    public boolean allowResetLorvaVia;
    /**
     * Fed by onVersionClick; it stays null when reset was already allowed at fragment setup.
     */
    public ThresholdTrigger resetLorvaViaTimer;

    public LorvaViaDebugController( Bundle savedInstanceState, LorvaViaActivity activity, int theme )
    {
        super( savedInstanceState, activity, theme);

        // A fresh start has no recorded back stack entry, and -1 is also the fallback when the key
        // is absent.
        if ( savedInstanceState == null ) {
            requestPushBackStackId = -1;
        }  else {
            requestPushBackStackId = savedInstanceState.getInt( "LorvaViaDebugController.requestPushBackStackId", -1);
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putInt( "LorvaViaDebugController.requestPushBackStackId", requestPushBackStackId );
        // The key written here is read back in onFragmentReady.
        outState.putBoolean( "LorvaViaDebugController.allowResetLorvaVia", allowResetLorvaVia );
    }

    @Override
    public LorvaViaDebugFragment createFragment2()
    {
        // The push button is offered only when the platform returns a non-null value for the
        // registration id key; 0 is the fragment's back stack id.
        return LorvaViaDebugFragment.createFragment( 0, "8.4.772", LorvaViaModel.getVersionString(), getModel().getPlatform().hashValue( "GcmRegistrationId" ) != null );
    }

    @Override
    public RequestPushModel createModel()
    {
        return getStyle().getExtraModel( getTransactionId() );
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed2()
    {
        LorvaViaFragmentController.BackPressedResult result = super.onBackPressed2();

        // Only back presses the base class left unhandled are resolved here, and the choice
        // depends on which alert is showing.
        if ( ! result.m_handled ) {
            // 14 is the request push result alert
            if ( getAlertId() == 14 ) {
                // For example, with requestPushBackStackId 3 the stack is popped down to entry 3,
                // including it, so the pin prompt and result alert leave together and the activity
                // stays open.
                if ( requestPushBackStackId >= 0 ) {
                    // 1 pops inclusive
                    getFragmentManager().popBackStack( requestPushBackStackId, 1 );

                    // Clearing the id prevents a later back press from popping against an entry
                    // that no longer exists.
                    requestPushBackStackId = -1;
                    result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                } else {
                    result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
                }
            } else {
                // Any other alert gets no special handling here and a normal back press happens.
                result = LorvaViaFragmentController.BackPressedResult.NOTHANDLED_AND_BACK;
            }
        }

        return result;
    }

    @Override
    public void onFragmentReady( LorvaViaDebugFragment fragment, Bundle savedInstanceState )
    {
        fragment.setOnLorvaViaDebugFragmentListener( this );

        // The flag written in onSaveInstanceState is restored here, where the fragment exists to
        // receive it.
        if ( savedInstanceState == null ) {
            allowResetLorvaVia = false;
        } else {
            allowResetLorvaVia = savedInstanceState.getBoolean( "LorvaViaDebugController.allowResetLorvaVia" );
        }

        fragment.allowResetLorvaVia( allowResetLorvaVia );

        // The trigger is only armed while reset is still locked. Its runnable enables reset and
        // pushes the flag to the fragment if one is attached at that moment.
        if ( ! allowResetLorvaVia ) {
            resetLorvaViaTimer = new ThresholdTrigger( 5, new Runnable() {

                @Override
                public void run() {
                    allowResetLorvaVia = true;

                    if ( getFragment() != null ) {
                        getFragment().allowResetLorvaVia(  allowResetLorvaVia );
                    }
                }
            }, 2000 );
        }

        // The listener and reset state are applied before the base class finishes fragment setup.
        super.onFragmentReady( fragment, savedInstanceState );
    }

    @Override
    public void onVersionClick()
    {
        // Ticks are ignored when no trigger was armed because reset is already allowed.
        if ( resetLorvaViaTimer != null ) {
            resetLorvaViaTimer.tick();
        }
    }

    @Override
    public void onResetLorvaViaClick()
    {
        // Only a confirmation is shown here; its buttons come back through onClick2.
        showAlertMessage( AndroidResources.getJoinedString( R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_TITLE, "${keyApp}"),
                AndroidResources.getJoinedString( R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_MESSAGE, "${keyApp}"),
                AndroidResources.getJoinedString( R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_YES, "${keyApp}"),
                AndroidResources.getString( R.string.CANCEL ));
    }

    @Override
    public void onRequestPushClick()
    {
        // The entered pin comes back through onPinResult.
        requestPin( 6, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL, R.string.LORVAVIA_DEBUG_REQUESTPUSH_DESCRIPTION, R.string.SUBMIT, true, null );
    }

    @Override
    public void onPinResult( int alertId, int requestId, String pin )
    {
        // showProgress failing means a progress fragment is already up, so a repeated submit is
        // dropped rather than starting a second request.
        if ( showProgress() ) {
            // The pin prompt's request id becomes the entry that back press pops to once the
            // result alert is shown.
            requestPushBackStackId = requestId;
            // The mapper attaches this controller as listener to whichever model ends up in use,
            // so onResult reaches this controller.
            setModel( replaceModelIfNeeded( getModel(), new Mapper<RequestPushModel, Boolean>() {
                @Override
                public Boolean map( RequestPushModel model ) {
                    model.setListener( LorvaViaDebugController.this );
                    return true;
                }
            }));

            getModel().startRequestPush( pin );
        } else {
            logger.warning( "LorvaViaDebugController.onRequestPinResult() for RequestPush is ignored - progressFragment exist. fast clicks?") ;
        }
    }

    @Override
    public void onResult( LorvaViaModel.ActionResult res )
    {
        // A null result is ignored and the progress stays up.
        if ( res != null ) {
            dismissProgress();

            int requestId;
           // Both outcomes use alert id 14, which onBackPressed2 and onPositiveButtonClicked
           // recognise.
           if ( res.hasError() ) {
               requestId = processError( res.getError(), 14, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL, AndroidResources.getString( R.string.ERROR ), R.string.DONE, 0 );
           } else {
               requestId = showAlertFragment( 14, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL, AndroidResources.getString( R.string.LORVAVIA_DEBUG_REQUESTPUSH_SUCCESS_TITLE ), AndroidResources.getJoinedString( R.string.LORVAVIA_DEBUG_REQUESTPUSH_SUCCESS_MESSAGE, "${keyApp}" ), null, LorvaViaAlertFragment.successImage( getActivity2() ), R.string.DONE, 0 );
           }

            // An id already recorded from the pin prompt is kept; only when none exists does the
            // result alert's own id become the pop target.
            if ( requestPushBackStackId < 0 ) {
                requestPushBackStackId = requestId;
            }
        }
    }

    @Override
    public void onControllerPaused()
    {
        // Detaching while paused keeps model results from reaching this controller until
        // onResumeInternal attaches it again.
        getModel().setListener( null );
    }

    @Override
    public void onResumeInternal()
    {
        getModel().setListener( this );
    }

    @Override
    public void onPositiveButtonClicked( int alertId )
    {
        // Done on either result alert is routed through the activity's back press, so
        // onBackPressed2 decides whether to pop the flow or leave.
        switch ( alertId ) {
            // request push result and reset result alerts
            case 14:
            case 15:
                getActivity2().onBackPressed();
                break;
            default:
                super.onPositiveButtonClicked( alertId );
        }
    }

    @Override
    public String getLogTag()
    {
        return RequestPushModel.TYPE_NAME;
    }

    @Override
    public void onClick2( int alertId, DialogInterface dialog, int which )
    {
        switch ( which )
        {
            // Only the pressed button decides the action. The positive answer to the reset
            // confirmation performs the reset.
            case DialogInterface.BUTTON_POSITIVE:
                performResetLorvaVia();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                logger.err( "non supported: " + which );
        }
    }

    public final void performResetLorvaVia()
    {
        // The global config is reloaded and the push registration reset before the result alert 15
        // is shown.
        getModel().loadGlobalConfig();

        LorvaViaPushManager.resetRegistration();

        showAlertFragment( 15, AndroidResources.getJoinedString(R.string.LORVAVIA_DEBUG_RESETIBKEY_SUCCESS_TITLE, "${keyApp}"),  AndroidResources.getJoinedString( R.string.LORVAVIA_DEBUG_RESETIBKEY_SUCCESS_MESSAGE, "${keyApp}"), LorvaViaAlertFragment.warningImage(), R.string.DONE, 0 );
    }
}
