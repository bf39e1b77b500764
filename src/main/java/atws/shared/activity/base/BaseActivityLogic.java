/*
 * Coordinates one current State per screen-logic object and plays it onto whatever Activity is
 * bound. Clients make a state current on the BackgroundWorker queue through startAction,
 * showMessageWithAction or clearStateAndNotify, and then call postCheckStates. That posts
 * checkStates to the main-looper handler, which compares the locked currentState with the cached
 * activeState, stops and resets the old state, and starts and resumes the new one only while an
 * activity is bound. currentState is guarded by stateLock, while activeState and uiHandler are
 * read and written from both the worker queue and the handler's thread. Nested state classes
 * provide dialogs, progress spinners, toasts, screen finishing and a progress that waits for a
 * link; the outer methods open URLs by picking a route from their scheme.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.base.FragmentMode;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BackgroundWorker;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.FinishSafeProgressDialog;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.util.MobileTool;
import atws.shared.util.PipUtil;
import atws.shared.util.TwsLinkUtil;
import atws.shared.web.WebRequestParams;

import app.links.Link;
import app.links.LinksListener;
import app.links.LinksRequestCommand;
import app.links.ServerRequestCommand;
import app.locale.LocalizedStrings;
import app.ids.AttrIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;
import app.dialog.ButtonSelectionDialog;
import app.dialog.ConfirmDialog;
import app.dialog.MessageDialog2;
import app.navigation.AppPlatformHolder;
import ssoserver.SsoAction;

import control.AllowedFeatures;
import control.ApiError;
import control.Control;
import control.ErrorReason;
import control.LinksManager;
import control.ModeChecks;

import app.text.AuthError;
import utils.CommonUtils2;

import utils.FlaggedValue;
import utils.LogDispatcher;
import utils.MessageText;

import java.util.List;
import java.util.Map;

/**
 * {@link State} flow coordinator for an {@link Activity}.
 * At most one {@link State} is current at a time. An {@link Activity} is bound to the coordinator
 * dynamically; {@link BaseActivityLogic#postCheckStates()} schedules the state
 * machine to check the current state and make it active on the bound activity.<br>
 * State machine design:<br>
 * 0) client puts a new state to the machine when it needs it<br>
 * 1) {@link State#setupCurrentState()} makes the state the current one<br>
 * 2) the state check activates the current state ({@link State#onStart()}, {@link State#onResume()})
 * while an {@link Activity} is bound<br>
 * 3) unbinding or switching states stops the active one ({@link State#onStop()}, {@link State#onReset()})<br>
 */
public abstract class BaseActivityLogic<T extends Activity> extends BaseSubscription<T> {

    /**
     * Main-looper handler used by postCheckStates. It is assigned through the worker queue when a
     * worker exists, replaced or set to null by onSubscribedChanged, and set to null after
     * onActivityDestroyed. While it is null, state checks are silently not posted.
     */
    public Handler uiHandler;
    /**
     * Shared do-nothing runnable; MessageState.showMessageDefault passes it as the step that runs
     * after the message is confirmed.
     */
    public static final Runnable emptyAction = new Runnable() {
        @Override
        public void run() {
            noOp();
        }
    };

    /**
     * Static, so it is shared by every instance. openUrl stores the failure text together with the
     * failing URL here right before asking the activity to show its dialog, so the activity side
     * can read it back through getLinkDialog.
     */
    public static FlaggedValue linkDialog;

    //current state of the bound activity or null
    public volatile State currentState;

    // Cached currently running state
    public State activeState;

    /**
     * Created lazily by getDefaultState on first use.
     */
    public StateNameLogger defaultState;

    // guards currentState
    public final Object stateLock = new Object();

    public static void noOp() {
        // nothing
    }

    /**
     * Every constructor calls initHandler so that postCheckStates has a main-looper handler as
     * early as possible.
     */
    public BaseActivityLogic(Activity activity) {
        super(activity);
        initHandler();
    }

    public BaseActivityLogic(BaseSubscription.SubscriptionKey key, boolean setupLifeCycleHandling) {
        super(key, setupLifeCycleHandling);
        initHandler();
    }

    /**
     * Same as the two-argument constructor with lifecycle handling switched on.
     */
    public BaseActivityLogic(BaseSubscription.SubscriptionKey key) {
        this(key, true);
    }

    /**
     * Always a long toast, and it is shown on the calling thread; showToastOnUi hops to the UI
     * thread before calling this.
     */
    public static void showToast(Activity a, String text) {
        Toast toast = Toast.makeText(a, text, Toast.LENGTH_LONG);
        toast.show();
    }

    public static FlaggedValue getLinkDialog() {
        return linkDialog;
    }

    public static void setLinkDialog(FlaggedValue linkDialog) {
        BaseActivityLogic.linkDialog = linkDialog;
    }

    /**
     * One shared runnable, so every post from postCheckStates runs checkStates on the handler's
     * thread; posting it several times only repeats an idempotent check.
     */
    public final Runnable checkStatesAction = new Runnable() {
        @Override
        public void run() {
            checkStates();
        }
    };

    /**
     * Used as the cancel action of DefaultProgressState, so cancelling that spinner closes the
     * screen.
     */
    public final Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            finishIfActive();
        }
    };

    /**
     * Closes only a bound activity that is not already finishing, so a repeated cancel does not
     * close the screen twice.
     */
    private void finishIfActive() {
        T activity = activity();
        if (activity != null && !activity.isFinishing()) {
            closeScreen(activity);
        }
    }

    /**
     * Fired after an {@link Activity} unbind
     */
    public void onUnbindActivity(T activity) {
        // empty
    }


    /**
     * Fired after a {@link BaseActivityDelegate} unbind
     */
    public void onUnbindSubscription(BaseActivityDelegate fragmentController) {
        // empty
    }

    /**
     * Fired right before actual {@link State} checking procedure
     */
    public void beforeBind(T activity) {
        // empty
    }

    /**
     * Fired right before actual {@link BaseActivityDelegate} subscription checking procedure
     */
    public void beforeSubscriptionBind(BaseActivityDelegate delegate) {
        // empty
    }


    /**
     * Abstract state machine top/ State identifies what do for current state and when it's done
     * to resume the execution.
     */
    public abstract class State {
        /**
         * Task responsible for starting state execution. It's enqueued on the BackgroundWorker by startAction().
         */
        public Runnable startTask = new Runnable() {
            // The order matters. The state becomes current first, so onRun may clear it again
            // (ActionState with clearAfterRun). The check is posted last, so the UI thread
            // activates whichever state is current once onRun is done.
            @Override
            public void run() {
                setupCurrentState();
                onRun();
                postCheckStates();
            }
        };

        /**
         * Compares by identity under stateLock, so a state can only clear itself. It returns false
         * when another state has already replaced it. It posts no check; callers such as
         * clearStateAndNotify do that.
         */
        public boolean clearCurrentState() {
            synchronized (stateLock) {
                if (currentState == this) {
                    getLogger().log(".clearCurrentState clearing state - " + getStateName());
                    currentState = null;
                    return true;
                }
            }
            return false;
        }

        /**
         * Only used in log lines; it is the simple class name, so anonymous subclasses log an
         * empty name.
         */
        public String getStateName() {
            return getClass().getSimpleName();
        }

        /**
         * Replaces any previous current state without stopping it; the old active state is stopped
         * later, on the next checkStates.
         */
        public void setupCurrentState() {
            synchronized (stateLock) {
                currentState = State.this;
            }
            getLogger().log(".setupCurrentState setting current state - " + getStateName());
        }

        /**
         * Queues startTask on the worker. If no worker instance exists, the state is never made
         * current and only an error is logged, through the app logger when a LogDispatcher exists
         * and otherwise through Android Log.
         */
        public void startAction() {
            BackgroundWorker bw = BackgroundWorker.getInstance();
            if (bw != null) {
                bw.enqueue(startTask);
            } else {
                LogDispatcher logDispatcher = LogDispatcher.getInstance();
                String msg = String.format("AbstractState.startAction(%s) failed since AWorker has been already destroyed", getClass().getName());
                if (logDispatcher != null) {
                    getLogger().err(msg);
                } else {
                    Log.e("aTws", msg);
                }
            }
        }

        /**
         * Called when the state becomes the active one on a bound activity.
         */
        public void onStart() {
        }

        /**
         * Called after {@link State#onStop()} when the state stops being the active one.
         */
        public void onReset() {
        }

        /**
         * checkStates restarts an active state that reports stale even when it is still the
         * current one; by default states never ask for this.
         */
        public boolean isStale() {
            return false;
        }

        /**
         * Called right after {@link State#onStart()} when the state becomes active on a bound activity.
         */
        public abstract void onResume();

        /**
         * Called from the start task after the state has been set up as the current one.
         */
        public abstract void onRun();

        /**
         * Called when the state stops being the active one, e.g. on unbind.
         */
        public abstract void onStop();
    }

    /**
     * Base implementation of a {@link State} which executes an action when it is run.
     */
    public abstract class ActionState extends State {

        /**
         * When true, onRun clears the state right after runAction, so it never reaches onResume
         * unless a check ran in between.
         */
        public final boolean clearAfterRun;

        public ActionState(boolean clearAfterRun) {
            this.clearAfterRun = clearAfterRun;
        }

        /**
         * Actual method executed during call of onRun(). This is responsible for executing
         * of action.
         */
        public abstract void runAction();

        @Override
        public void onRun() {
            // Runs on the worker thread inside startTask, before the check is posted.
            runAction();
            // Most of running states can be processed only once and
            // dismissed after that.
            if (clearAfterRun) {
                clearCurrentState();
            }
        }

        @Override
        public void onStop() {
        }

        /**
         * Do nothing, since the action was already started
         */
        @Override
        public void onResume() {
        }
    }

    /**
     * Base {@link ActionState} which executes an action on the bound {@link Activity}.
     * If there is no {@link Activity} bound to the enclosing class, the state is marked stale
     * and the action is retried on the next state check.
     */
    public abstract class ActivityState extends ActionState {
        /**
         * Set by onResume when no activity is found. checkStates treats a stale active state as
         * changed, so on the next check the state is stopped, reset and started again.
         */
        public boolean stale;

        public ActivityState() {
            // Not cleared after run, so the state stays current until finishState clears it after
            // the activity work is done.
            super(false);
        }

        /**
         * Runs the action if an activity is bound, otherwise marks the state stale.
         */
        @Override
        public void onResume() {
            // Runs on the handler's thread from checkStates. With an activity, the work runs and
            // finishState queues a clear; that clear posts another check, which stops this state
            // because it is no longer current.
            final T activity = activity();
            if (activity != null) {
                stale = false;
                runOnActivity(activity);
                finishState();
            } else {
                stale = true;
                onNoActivity();
            }
        }

        /**
         * Called on a state check that finds no bound activity; the action is retried on the next check.
         */
        public void onNoActivity() {
        }

        /**
         * Clears only if this state is still current when the queued task runs; a state set in the
         * meantime is left alone.
         */
        public void finishState() {
            clearStateAndNotify(this);
        }

        @Override
        public void runAction() {
        }

        /**
         * Receives the activity that was bound when onResume ran.
         */
        public abstract void runOnActivity(T activity);

        @Override
        public boolean isStale() {
            return stale;
        }
    }

    /**
     * A toast shown once per activation. Text and duration stay in the fields after showing, so a
     * later showToastText overwrites them.
     */
    public class ToastState extends ActivityState {
        public String text;
        public int duration;

        public ToastState() {
            // Empty text and duration 0, which is Toast.LENGTH_SHORT.
            text = "";
            duration = 0;
        }

        public ToastState(int textId, int duration) {
            // The text is resolved once at construction, not at show time.
            text = AndroidResources.getString(textId);
            this.duration = duration;
        }

        @Override
        public void runOnActivity(T activity) {
            // createToast builds from activity() rather than the parameter; on the checkStates
            // path both are the same bound activity.
            Toast toast = createToast();
            toast.show();
        }

        public Toast createToast() {
            return Toast.makeText(activity(), text, duration);
        }

        /**
         * The fields are written on the calling thread; startAction then makes the state current
         * on the worker, and the posted check shows the toast.
         */
        public void showToastText(String txt, int durationParam) {
            text = txt;
            duration = durationParam;
            startAction();
        }
    }

    /**
     * State to finish activity.
     */
    public class FinishState extends ActivityState {
        /**
         * Runs through closeScreen, so in multi-fragment mode a LoginLanguage host pops its back
         * stack instead of finishing.
         */
        @Override
        public void runOnActivity(T activity) {
            closeScreen(activity);
        }
    }

    /**
     * Base class for app states which have {@link Dialog} panels shown during it run.
     */
    public abstract class DialogState extends State {

        /**
         * Created in onStart, shown in onResume, dismissed in onStop and dropped in onReset.
         * cancelCurrentState calls onStop before onReset, so the dismiss still sees the dialog.
         */
        public Dialog dialog;

        @Override
        public void onReset() {
            dialog = null;
        }

        @Override
        public void onStop() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * Creates the dialog.
         */
        @Override
        public void onStart() {
            // createDialog may return null, for example with no activity or with an empty message;
            // onResume and onStop both allow for that.
            dialog = createDialog();
        }


        public abstract Dialog createDialog();

        /**
         * Shows the dialog created in {@link State#onStart()}.
         */
        @Override
        public void onResume() {
            if (dialog != null) {
                dialog.show();
            }
        }

        /**
         * Do nothing,but override in desired implementation.
         */
        @Override
        public void onRun() {
            //no-op
        }

        public Dialog getDialog() {
            return dialog;
        }

        /**
         * False both when no dialog was built and when it was built but is not on screen.
         */
        public boolean isDialogShowing() {
            return dialog != null && dialog.isShowing();
        }
    }

    /**
     * @return Base state logger
     */
    public StateNameLogger getDefaultState() {
        // Created lazily without locking; it is meant to be used from one thread.
        if (defaultState == null) {
            defaultState = new StateNameLogger(this);
        }
        return defaultState;
    }


    public void logStateName() {
        getDefaultState().logName();
    }

    /**
     * A state whose dialog is an indeterminate progress spinner; cancelling it runs cancelAction.
     */
    public class ProgressState extends DialogState {
        public final boolean cancelable;
        public String message;
        public Runnable cancelAction;

        /**
         * cancelAction is read when the cancel happens, not when the dialog is built, so a later
         * setCancelAction still takes effect.
         */
        public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        };

        public ProgressState(boolean cancelable) {
            this(cancelable, null);
        }

        public ProgressState(boolean cancelable, Runnable cancelAction) {
            this.cancelable = cancelable;
            this.cancelAction = cancelAction;
            // Defaults to the generic progress text; setMessage2 changes it, and the change only
            // appears on the next onStart.
            this.message = AndroidResources.getString(StringIds.progress_message);
        }

        @Override
        public Dialog createDialog() {
            // Returns null without an activity. activity() is read twice, so the second null check
            // guards against an unbind between the two reads.
            Dialog result = null;
            if (activity() != null) {
                TypedValue typedValue = new TypedValue();
                T theActivity = activity();
                if (theActivity != null) {
                    // The dialog style comes from the current activity theme's progress dialog
                    // attribute.
                    theActivity.getTheme().resolveAttribute(AttrIds.progress_dialog_style, typedValue, true);
                    final ProgressDialog progress = new FinishSafeProgressDialog(theActivity, typedValue.resourceId);
                    progress.setMessage(message);
                    progress.setCancelable(cancelable);
                    progress.setOnCancelListener(cancelListener);
                    // Indeterminate, so no progress value is ever set.
                    progress.setIndeterminate(true);
                    result = progress;
                }
            }
            return result;
        }

        public void setCancelAction(Runnable cancelAction) {
            this.cancelAction = cancelAction;
        }

        public void setMessage2(String message) {
            this.message = message;
        }
    }

    /**
     * Cancelling this spinner closes the screen via finishAction.
     */
    public class DefaultProgressState extends ProgressState {
        public DefaultProgressState() {
            super(true, finishAction);
        }
    }

    /**
     * A dialog state that remembers the dialog's checkbox in resumed across stop and reset.
     */
    public abstract class ResumableDialogState extends DialogState {

        public boolean resumed;

        @Override
        public void onReset() {
            // Reads the checkbox before super.onReset drops the dialog. A stale state keeps the
            // previous value of resumed.
            ConfirmDialog currentDialog = (ButtonSelectionDialog) getDialog();
            if (currentDialog != null && !isStale()) {
                resumed = currentDialog.isCheckBoxChecked();
            }
            super.onReset();
        }

        @Override
        public void onStop() {
            // After dismissing, the owner activity's managed dialog with getDialogId is removed,
            // so the activity does not restore it later.
            super.onStop();
            ButtonSelectionDialog dialog = (ButtonSelectionDialog) getDialog();
            if (dialog != null) {
                Activity ownerActivity = dialog.getOwnerActivity();
                if (ownerActivity != null) {
                    ownerActivity.removeDialog(getDialogId());
                }
            }
        }

        @Override
        public void onResume() {
            // Replaces DialogState.onResume: instead of calling show, the resume is handed to a
            // ButtonSelectionDialog, and any other dialog type gets nothing.
            if (getDialog() instanceof ButtonSelectionDialog) {
                ((ButtonSelectionDialog) getDialog()).onResume();
            }
        }

        public void setResumed(boolean resumed) {
            this.resumed = resumed;
        }

        public boolean isResumed() {
            return resumed;
        }

        /**
         * Id passed to removeDialog in onStop.
         */
        public abstract int getDialogId();
    }

    /**
     * Cancellable spinner whose cancel action is set per call through runProgressAction.
     */
    public class ActionProgressState extends ProgressState {
        public ActionProgressState() {
            super(true);
        }

        /**
         * Queues a clear of this state; the spinner goes away on the check that follows.
         */
        public void onCancelState() {
            clearStateAndNotify(this);
        }

        /**
         * The runnable is not run here; it becomes the cancel action, and then the state is
         * started on the worker.
         */
        public void runProgressAction(Runnable runnable) {
            setCancelAction(runnable);
            startAction();
        }
    }

    /**
     * A spinner built like ProgressState whose window gets extra flags so it does not take focus
     * or block touches.
     */
    public final class NonModalProgressState extends ProgressState {
        public NonModalProgressState(boolean cancelable, Runnable cancelAction) {
            super(cancelable, cancelAction);
        }

        @Override
        public Dialog createDialog() {
            Dialog dialog = super.createDialog();
            if (dialog != null) {
                // FLAG_NOT_FOCUSABLE | FLAG_WATCH_OUTSIDE_TOUCH | FLAG_NOT_TOUCH_MODAL
                dialog.getWindow().addFlags(56);
            }
            return dialog;
        }
    }

    /**
     * A message dialog with three buttons. Each button first queues clearing this state and then
     * calls its hook right away, so the hook runs before the clear is carried out.
     */
    public abstract class ButtonDialogState extends TextDialogState {

        public final int firstButtonId;
        public final int secondButtonId;
        /**
         * Passed as the third id argument (negId) of createButtonDialog; the default constructor
         * uses Integer.MAX_VALUE.
         */
        public int level;

        /**
         * These runnables are fields, so each dialog built for this state gets the same listener
         * instances.
         */
        public final Runnable firstButton = new Runnable() {
            @Override
            public void run() {
                onFirstButton();
            }
        };
        public final Runnable secondButton = new Runnable() {
            @Override
            public void run() {
                onSecondButton();
            }
        };
        public final Runnable thirdButton = new Runnable() {
            @Override
            public void run() {
                onThirdButton();
            }
        };

        public ButtonDialogState() {
            // Default first and second button texts from string resources, with level at
            // Integer.MAX_VALUE.
            this(StringIds.dialog_button_first, StringIds.dialog_button_second, Integer.MAX_VALUE);
        }

        public ButtonDialogState(int firstBtnId, int secondId, int levelValue) {
            firstButtonId = firstBtnId;
            secondButtonId = secondId;
            level = levelValue;
        }

        /**
         * The queued clear removes this state only if it is still current by then.
         */
        private void onFirstButton() {
            clearStateAndNotify(this);
            onButtonOne();
        }

        public void onButtonOne() {
            //no-op
        }

        private void onSecondButton() {
            clearStateAndNotify(this);
            onButtonTwo();
        }

        public void onButtonTwo() {
            //no-op
        }

        private void onThirdButton() {
            clearStateAndNotify(this);
            onButtonThree();
        }

        public void setLevel(int value) {
            this.level = value;
        }

        public void onButtonThree() {
            //no-op
        }

        /**
         * Returns null when unbound. The text comes from getMessage, so subclasses can supply it
         * without using showMessage.
         */
        @Override
        public Dialog createDialog() {
            return activity() != null ? createButtonDialog(activity(), getMessage(), firstButtonId,
                    secondButtonId, level, firstButton, secondButton, thirdButton) : null;
        }

        /**
         * Hook for subclasses to build a different dialog; by default the arguments go straight to
         * BaseUIUtil.createDialogCore.
         */
        public Dialog createButtonDialog(Activity activity, String message, int posId, int neutralId, int negId, Runnable posListener,
                                            Runnable neutralListener, Runnable negListener) {
            return BaseUIUtil.createDialogCore(activity, message, posId, neutralId, negId, posListener, neutralListener, negListener);
        }
    }


    /**
     * Shows a one-message dialog whose text and confirm action are set through
     * showMessageWithAction.
     */
    public class TextDialogState extends DialogState {

        public String message;
        public Runnable confirmAction;
        /**
         * Default confirm action used by showMessage: it only queues clearing this state.
         */
        public Runnable clearAction = new Runnable() {
            @Override
            public void run() {
                clearStateAndNotify(TextDialogState.this);
            }
        };
        /**
         * Set when a new message is queued and cleared in onStart. Example: this state is active
         * showing text A and showMessage(B) runs. The state is current again with pending true,
         * checkStates sees it as stale, dismisses A, and onStart sets pending false and builds a
         * dialog with B.
         */
        public boolean pending;

        @Override
        public boolean isStale() {
            return pending;
        }

        @Override
        public void onStart() {
            pending = false;
            super.onStart();
        }

        @Override
        public Dialog createDialog() {
            Dialog result = null;
            // No dialog without an activity or with an empty message. The message is passed
            // through MessageText.resolve before display.
            if (activity() != null && CommonUtils2.isNotEmpty(message)) {
                result = buildMessageDialog(activity(), MessageText.resolve(message), confirmAction);
                // Cancelling the dialog, for example with back, runs the same confirm action as
                // the button, so the state is cleared either way.
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        confirmAction.run();
                    }
                });
            }
            return result;
        }

        /**
         * Hook that TooltipLinkState overrides to swap in a link dialog or HTML text.
         */
        public Dialog buildMessageDialog(Activity activity, String message, Runnable confirmAction) {
            return BaseUIUtil.createDialog(activity, message, confirmAction);
        }

        public String getMessage() {
            return message;
        }

        public Runnable getConfirmActionValue() {
            return confirmAction;
        }

        /**
         * Uses clearAction, so confirming only removes the dialog.
         */
        public void showMessage(String messageParam) {
            showMessageWithAction(messageParam, clearAction);
        }

        public void showMessageWithAction(final String messageParam, final Runnable confirmActionParam) {
            // The fields are written inside the worker task, on the same queue as the other state
            // changes, then the state is made current and a check is posted.
            Runnable showAction = new Runnable() {
                @Override
                public void run() {
                    message = messageParam;
                    confirmAction = confirmActionParam;
                    pending = true;
                    setupCurrentState();
                    postCheckStates();
                }
            };
            BackgroundWorker.getInstance().enqueue(showAction);
        }
    }

    /**
     * Message dialog with helpers that run an extra action after confirmation.
     */
    public class MessageState extends TextDialogState {

        public void showMessageDefault(String text) {
            // Confirming just clears the state; emptyAction does nothing.
            showMessageAndRun(text, emptyAction);
        }

        public void showMessageAndRun(final String text, final Runnable onConfirmStatic) {
            // On confirm, clearing is queued first and onConfirmStatic runs at once, so it runs
            // before the state is actually cleared.
            showMessageWithAction(text, new Runnable() {
                @Override
                public void run() {
                    clearStateAndNotify(MessageState.this);
                    onConfirmStatic.run();
                }
            });
        }
    }

    /** The message state that shows a notice (a message dialog) on this screen. */
    public final MessageState notifier = new MessageState();

    /**
     * The instance-wide notifier; every call shows through the same state object, so a new message
     * replaces the one on screen.
     */
    public MessageState getNotifier() {
        return notifier;
    }

    /**
     * Specialized {@link MessageState} to show cancellable text message.
     */
    public class CancelableMessageState extends MessageState {
        /**
         * messageId is handed to BaseUIUtil.createCancelableDialog; settingKey is paired with the
         * message in a FlaggedValue when the dialog is built.
         */
        public final int messageId;
        public final boolean cancelable;
        public String settingKey;

        public CancelableMessageState(int messageId) {
            this(messageId, true);
        }

        public CancelableMessageState(int messageId, boolean cancelable) {
            this.messageId = messageId;
            this.cancelable = cancelable;
        }

        /**
         * Cancel clears the state without running the confirm action that closes the screen.
         */
        private void onCancelRequested() {
            clearStateAndNotify(this);
        }

        /**
         * Confirming clears the state and then closes the bound screen; the key is stored for
         * createDialog.
         */
        public void showCancelable(String message, String key) {
            settingKey = key;
            showMessageAndRun(message, new Runnable() {
                @Override
                public void run() {
                    Activity a = activity();
                    if (a != null) {
                        closeScreen(a);
                    }
                }
            });
        }

        @Override
        public Dialog createDialog() {
            Dialog dialog = null;
            T theActivity = activity();
            if (theActivity != null) {
                FlaggedValue messageValue = new FlaggedValue(getMessage(), settingKey);
                // Without cancelable the cancel runnable is null, and it is passed as null to
                // createCancelableDialog.
                final Runnable onCancel = cancelable ? new Runnable() {
                    @Override
                    public void run() {
                        onCancelRequested();
                    }
                } : null;
                // getConfirmActionValue is the wrapper set by showMessageAndRun, so confirm clears
                // the state and then runs the close action.
                dialog = BaseUIUtil.createCancelableDialog(activity(), messageId, messageValue, getConfirmActionValue(), onCancel);
            }
            return dialog;
        }
    }

    /**
     * Runs on the worker. It clears the current state only if it is stateToClear, or whatever
     * state is current when stateToClear is null, and always posts a check. Example: a button of
     * state A is pressed after state B became current, so B stays and the check leaves it active.
     */
    public void clearStateAndNotify(State stateToClear) {
        final State localState = stateToClear;
        final Runnable clearTask = new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (currentState != null && (localState == null || localState == currentState)) {
                        currentState.clearCurrentState();
                    }
                }
                postCheckStates();
            }
        };
        BackgroundWorker.getInstance().enqueue(clearTask);
    }


    @Override
    public final void onActivityBound(T activity) {
        // beforeBind runs before the check, so subclasses can prepare the activity before any
        // state starts on it.
        beforeBind(activity);
        logState(".bind()->", currentState, activity);
        // Runs the check directly on the calling thread, not through uiHandler, so a state pending
        // from before the bind becomes active right away.
        checkStates();
    }

    @Override
    public final void onFragmentBound(BaseActivityDelegate fragmentController) {
        beforeSubscriptionBind(fragmentController);
        logState(".bind()->", currentState, fragmentController);
        checkStates();
    }

    @Override
    public final void onActivityUnbound(T activity) {
        // Only the active state is stopped and reset. currentState is kept, so the next bind
        // activates it again through checkStates.
        logState(".unbind()->", activeState, activity);
        cancelCurrentState();
        onUnbindActivity(activity);
    }

    @Override
    public final void onFragmentUnbound(BaseActivityDelegate fragmentController) {
        // Same as the activity unbind: the active state stops and the current state survives for
        // the next bind.
        logState(".unbind()->", activeState, fragmentController);
        cancelCurrentState();
        onUnbindSubscription(fragmentController);
    }

    /**
     * Called when activity is about to be finished.
     */
    @Override
    public void onActivityDestroyed(T activity) {
        // Checks first, then queues clearing the current state and dropping uiHandler, so checks
        // posted afterwards are discarded and nothing is replayed on a later bind.
        checkStates();
        //trigger clearing the state from the curernt action instance.
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (currentState != null) {
                        currentState.clearCurrentState();
                    }
                }
                uiHandler = null;
            }
        });
        super.onActivityDestroyed(activity);
    }

    @Override
    public void onSubscribedChanged(boolean active) {
        // Without a worker instance the handler is left unchanged and no check is posted.
        BackgroundWorker worker = BackgroundWorker.getInstance();
        if (worker != null) {
            // The handler is created on the calling thread but assigned on the worker, keeping its
            // order with queued state changes; when inactive it is null, so the check posted next
            // is dropped.
            final Handler handler = active ? new Handler(Looper.getMainLooper()) : null;
            worker.enqueue(new Runnable() {
                @Override
                public void run() {
                    uiHandler = handler;
                    postCheckStates();
                }
            });
        }
        super.onSubscribedChanged(active);
    }

    /**
     * Stops and resets the active state.
     */
    public final void cancelCurrentState() {
        // activeState is set to null only after onStop and onReset, so both hooks still see the
        // state as active.
        final State stateToCancel = activeState;
        if (stateToCancel != null) {
            stateToCancel.onStop();
            activeState.onReset();
            activeState = null;
        }
    }

    public final void logState(String action, State state, Object whom) {
        // The log text is only built when extended logging is on. whom is written as its class
        // name and toString before the action.
        if (getLogger().extLogEnabled()) {
            StringBuilder buf = new StringBuilder();
            if (whom != null) {
                buf.append(whom.getClass().getName()).append("(").append(whom).append(")").append("->");
            }
            getLogger().log(buf.append(action).append(state == null ? "null" : state.getStateName()).toString());
        }
    }

    /**
     * Without a UI handler the check is dropped, not queued; onSubscribedChanged later posts a fresh
     * check when the UI becomes active.
     */
    public void postCheckStates() {
        // uiHandler is read once into a local, so another thread setting it to null between the
        // check and the post does no harm.
        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(checkStatesAction);
        }
    }


    /**
     * With a worker, the assignment is queued. Checks posted before it runs are dropped, which the
     * direct check in onActivityBound makes up for.
     */
    public void initHandler() {
        Handler handler = new Handler(Looper.getMainLooper());
        if (BackgroundWorker.getInstance() == null) {
            uiHandler = handler;
        } else {
            BackgroundWorker.getInstance().enqueue(new Runnable() {
                @Override
                public void run() {
                    uiHandler = handler;
                }
            });
        }
    }

    /**
     * Runs on the handler's thread or inside bind. Example: active A, current B: A is stopped and
     * reset, then B is started and resumed if an activity is bound. Active A, current A, not
     * stale: nothing happens. Current null: A is stopped and nothing replaces it.
     */
    private void checkStates() {
        State state = null;
        synchronized (stateLock) {
            // Only the read of currentState is locked; activeState is used only by the thread that
            // runs the checks.
            state = currentState;
        }
        logState(".checkStates()->", state, null);
        // A stale active state counts as changed even when it is still current, so it is stopped
        // and started again.
        if (activeState != state || (activeState != null && activeState.isStale())) {
            logState(".checkStates()=", activeState, null);
            cancelCurrentState();
            // If activity is not binded should skip setting state further for processing and keep it in black box
            if (activity() != null) {
                // onStart is called before onResume so that DialogState builds its dialog before
                // it is shown.
                activeState = state;
                if (state != null) {
                    state.onStart();
                    activeState.onResume();
                }
            } else {
                // Unbound: nothing is active, but currentState is kept and will be activated on
                // the next bind.
                activeState = null;
                logState("checkState() on unbinded activity: ", currentState, null);
            }
        }
    }

    /**
     * Forwards to runOnUi from BaseSubscription.
     */
    public void runOnUiThread2(Runnable runnable) {
        runOnUi(runnable);
    }

    /**
     * Answers at once from the cached links when a link of this type exists. Otherwise it shows an
     * AwaitState spinner and asks the server; the callback is told once with the fetched URL or
     * defaultLink, unless the user cancelled the spinner.
     */
    public void requestLink(final String linkType, final String defaultLink,
            final LinksUtils.UrlFetchCallback urlFetchCallback) {
        Link link = LinksManager.findLink(linkType, LinksManager.getInstance().getLinks());
        if (link != null) {
            // A link without a link URL is passed to onSuccess; one that carries only a link URL
            // falls back to the default link, as a failed request does.
            if (link.isLinkUrlBlank()) {
                urlFetchCallback.onSuccess(link.getResolvedUrl());
            } else {
                urlFetchCallback.onSuccess(defaultLink);
            }
        } else {
            final AwaitState awaitState = new AwaitState();
            awaitState.startAction();
            Control.getInstance().sendMessage(ServerRequestCommand.forUser(linkType), new LinksRequestCommand(new LinksListener() {
                @Override
                public void onLinks(Map<String, List<Link>> linksMap) {
                    // awaitDone is read before the clear is queued; true means the user cancelled
                    // the spinner, so the response is dropped.
                    boolean awaitDone = awaitState.isAwaitDone();
                    clearStateAndNotify(awaitState);
                    if (!awaitDone) { // request was cancelled. No response to deliver.
                        Link link = LinksManager.findLink(linkType, linksMap);
                        if (link != null) {
                            urlFetchCallback.onSuccess(link.getResolvedUrl());
                        } else {
                            // A response without a link of this type falls back to defaultLink and
                            // logs the missing type.
                            urlFetchCallback.onSuccess(defaultLink);
                            getLogger().err(".requestLink Could not fetch link of type: " + linkType + ". Got empty link in response");
                        }
                    }
                }

                @Override
                public void report(String reason) {
                    // On a failed request the spinner is cleared and the error is logged;
                    // defaultLink is delivered only if the spinner was not cancelled.
                    boolean awaitDone = awaitState.isAwaitDone();
                    clearStateAndNotify(awaitState);
                    getLogger().err(".requestLink Could not fetch link of type: " + linkType + ". Reason: " + reason);
                    if (!awaitDone) {
                        urlFetchCallback.onSuccess(defaultLink);
                    } // unless the request was cancelled, provide the default link
                }
            }, linkType));
        }
    }

    /**
     * Message state for login errors that may instead show a tooltip, a startup-mode handler or a
     * reset-password link dialog.
     */
    public abstract class TooltipLinkState extends MessageState {

        /**
         * Stored already decorated, so after setLinkInfo the message may be the HTML text with the
         * reset link.
         */
        public AuthError linkInfo;
        public Tooltip tooltip;

        public AuthError getLinkInfo() {
            return linkInfo;
        }

        /**
         * error must not be null, since decorateLink reads its code first.
         */
        public void setLinkInfo(AuthError linkInfo) {
            this.linkInfo = decorateLink(linkInfo);
        }

        /**
         * True only for the two invalid-credential codes; null gives false.
         */
        public final boolean isLinkType(AuthError error) {
            return error != null && (error.getCode() == ErrorReason.INVALID_USER_OR_PWD.getCode() || error.getCode() == ApiError.INVALID_CREDENTIALS.getCode());
        }

        public final AuthError decorateLink(AuthError error) {
            int errCode = error.getCode();
            if (isLinkType(error)) {
                // The reset-password link is added only for invalid-user-or-password or invalid-credential
                // codes and a non-empty stored URL; otherwise the error is returned as is.
                final String link = atws.shared.persistent.MiscUrlStorage.getPassResetUrl();
                if (CommonUtils2.isNotEmpty(link)) {
                    // The localized text gets the stored URL wrapped in an anchor tag, and
                    // newlines become HTML line breaks.
                    final String msg =
                            LocalizedStrings.translateWithArgs(LocalizedStrings.invalidUsrOrPwdResetPwd, "<a href=\"" + link + "\">", "</a>")
                                    .replaceAll("\n", "<br/>");
                    // Code, detail and retry flag are copied from the original error; the reset
                    // URL is passed as the last argument.
                    return new ErrorReason(errCode, "<html>" + msg + "</html>", error.getDetail(), error.isRetryable(), link);
                }
            }
            return error;
        }

        @Override
        public void onReset() {
            // The tooltip is dropped after onStop has dismissed it, matching how DialogState drops
            // its dialog.
            tooltip = null;
            super.onReset();
        }

        @Override
        public void onStop() {
            // Dismisses the tooltip first, then super dismisses any dialog.
            if (tooltip != null) {
                tooltip.dismiss();
            }
            super.onStop();
        }


        @Override
        public void onResume() {
            // Priority: a startup mode wins, then a tooltip built by createDialog, and only then
            // is the dialog shown.
            AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
            if (mode != null) {
                onStartupMode(mode);
            } else if (tooltip != null) {
                onTooltip(tooltip);
            } else {
                super.onResume();
            }
        }

        @Override
        public Dialog createDialog() {
            // In Impact with a startup mode, no dialog is built; onResume then hands over to
            // onStartupMode.
            if (AllowedFeatures.isImpact() && AppStartupParamsMgr.getStartupMode() != null) {
                return null;
            }
            // Production errors get a tooltip instead of a dialog; returning null leaves the
            // dialog empty for onResume.
            if (ApiError.isProdError(getLinkInfo())) {
                tooltip = createTooltip();
                return null;
            }
            return super.createDialog();
        }

        public abstract Tooltip createTooltip();

        public abstract void onTooltip(Tooltip tooltip);

        public abstract void onStartupMode(AppStartupParamsMgr.StartupMode mode);

        public abstract Dialog createLinkDialog(Activity activity);

        @Override
        public Dialog buildMessageDialog(Activity theActivity, String msg, Runnable onConfirma) {
            AuthError linkInfo = this.linkInfo;
            // Invalid-credential errors while the stored paper-trading logon state is zero get the
            // subclass's link dialog instead of the plain message.
            if (isLinkType(linkInfo) && ModeChecks.isZero(TwsPersistentSettings.instance.getPaperTradingLogonState())) {
                return createLinkDialog(theActivity);
            } else {
                final Dialog dialog = super.buildMessageDialog(theActivity, msg, onConfirma);
                // When the error carries a non-empty extra, the message view is rendered from HTML
                // with clickable links instead of automatic linking.
                if (linkInfo != null && CommonUtils2.isNotEmpty(linkInfo.getExtra())) {
                    MessageDialog2 dialog2 = (MessageDialog2) dialog;
                    LinkTextView subLink = (LinkTextView) dialog2.getContentView2().findViewById(ViewIds.message_text);
                    subLink.setAutoLinkMask(0);
                    subLink.setMovementMethod(LinkMovementMethod.getInstance());
                    subLink.setText(BaseUIUtil.fromHtml(linkInfo.getMessage()), TextView.BufferType.SPANNABLE);
                    // A click on a link in the text dismisses the dialog and opens the error's
                    // extra URL.
                    subLink.linkClickCallback(new Runnable() {
                        @Override
                        public void run() {
                            dismissAndOpen(dialog, linkInfo);
                        }
                    }, true);
                }
                return dialog;
            }
        }

        public static void dismissAndOpen(Dialog dialog, AuthError error) {
            // cancel, not dismiss, so the cancel listener set in TextDialogState.createDialog runs
            // the confirm action before the URL opens.
            dialog.cancel();
            AppPlatformHolder.getSessionController().openUrl(error.getExtra(), false);
        }
    }

    /**
     * Cancellable spinner used by requestLink; awaitDone becomes true only when the user cancels
     * it.
     */
    public class AwaitState extends ProgressState {

        public boolean awaitDone;

        public AwaitState() {
            super(true);
            setCancelAction(new Runnable() {
                @Override
                public void run() {
                    // Marks the wait cancelled before queueing the clear, so a response arriving
                    // later sees it and is dropped.
                    awaitDone = true;
                    clearStateAndNotify(AwaitState.this);
                }
            });
        }

        @Override
        public void onRun() {
            // Reset each time the state starts, so a reused instance does not keep an earlier
            // cancel.
            this.awaitDone = false;
        }

        public boolean isAwaitDone() {
            return awaitDone;
        }
    }

    public final void openTradingSettings(Activity a, Uri uri) {
        // Example: reqId=12 starts the settings screen for a result with request code 12.
        // reqId=abc is logged and treated as 0. A missing, zero or negative id uses plain
        // startActivity.
        String code = uri.getQueryParameter("reqId");
        int requestCode = 0;
        if (CommonUtils2.isNotEmpty(code)) {
            try {
                requestCode = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                getLogger().err(".openTradingSettingsLink" + e.getMessage(), e);
                requestCode = 0;
            }
        }
        if (requestCode > 0) {
            a.startActivityForResult(AppPlatformHolder.getActivityRouter().createTradingSettingsIntent(a, uri), requestCode);
        } else {
            a.startActivity(AppPlatformHolder.getActivityRouter().createTradingSettingsIntent(a, uri));
        }
    }

    public final boolean openLink(final String url, boolean refresh, String title) {
        // Always uses SSO with no hook and no link owner.
        return openLinkAndRoute(url, refresh, title, true, null);
    }

    public final boolean openLinkAndRoute(final String unprocessedUrl, final boolean openInSystemBrowserHttps,
            final String title, final boolean sso, final SsoAction ssoHook) {
        return openUrl(unprocessedUrl, openInSystemBrowserHttps, title, sso, ssoHook, null);
    }

    public final boolean openUrl(final String unprocessedUrl, final boolean openInSystemBrowserHttps,
                           final String title, final boolean sso, final SsoAction ssoHook, final MobileTool.ToolContext linkOwner) {
        // If something goes wrong, we'll show this.
        String errorMessage = AndroidResources.getString(StringIds.open_link_failed);
        if (CommonUtils2.isNotEmpty(unprocessedUrl)) {
            T boundActivity = activity();
            // With no bound activity, the platform's current activity is used instead.
            Activity theActivity = boundActivity == null ? AppPlatformHolder.getCurrentActivity() : boundActivity;
            if (theActivity != null) {
                try {
                    Uri uri = Uri.parse(unprocessedUrl);
                    String uriScheme = uri.getScheme();
                    // entity is formed like: gooogle.com, notice that there is no scheme
                    // prefix. In this case, we put HTTP by default.
                    if (CommonUtils2.isEmptyText(uriScheme)) {
                        uri = Uri.parse("http://" + unprocessedUrl);
                        uriScheme = uri.getScheme();
                    }
                    // https and file URLs go to the in-app web screen only when
                    // openInSystemBrowserHttps is set; the original unprocessed string is passed
                    // on.
                    if (openInSystemBrowserHttps && (TwsLinkUtil.isHttpsUrl(uriScheme) || TwsLinkUtil.isFileUrl(uriScheme))) {
                        startLinkActivityWithParams(theActivity, unprocessedUrl, sso, title, ssoHook,
                                linkOwner != null ? linkOwner.getDisplayRules() : null);
                        errorMessage = null;
                    } else if (TwsLinkUtil.isTwsUrl(uriScheme)) {
                        // openUri returns its own error text or null. Without a link owner, a
                        // context tied to this logic is passed, with no display rules or title.
                        errorMessage = TwsLinkUtil.openUri(theActivity, uri, linkOwner != null ? linkOwner : new MobileTool.ToolContext() {
                            @Override
                            public BaseActivityLogic<T> getSubscription() {
                                return BaseActivityLogic.this;
                            }

                            @Override
                            public List<String> getDisplayRules() {
                                return null;
                            }

                            @Override
                            public String getTitle() {
                                return null;
                            }
                        });
                    } else if (TwsLinkUtil.isAutoHelpUrl(unprocessedUrl)) {
                        getDefaultState().openHelp(null);
                        errorMessage = null;
                    } else if (TwsLinkUtil.isTradingSettingsUrl(uriScheme)) {
                        openTradingSettings(theActivity, uri);
                        errorMessage = null;
                    } else {
                        // Any other scheme goes to whatever app handles ACTION_VIEW; if none
                        // resolves, the error text stays and the failure is logged.
                        Intent intent = createViewIntent(uri);
                        if (BaseUIUtil.canResolveIntent(intent)) {
                            theActivity.startActivity(intent);
                            errorMessage = null;
                        } else {
                            getLogger().err(String.format(".openUrl Failed to open URL %s since no appropriate application found.", unprocessedUrl));
                        }
                    }
                } catch (Exception e) {
                    getLogger().err(".openUrl Failed to open URL:" + unprocessedUrl, e);
                }
                if (errorMessage != null) {
                    // The message and URL are stored in the static linkDialog first, because the
                    // managed dialog requested next reads them from there.
                    setLinkDialog(new FlaggedValue(errorMessage, unprocessedUrl));
                    theActivity.showDialog(76);
                }
            } else {
                // No activity at all: nothing is shown, and the result is false because
                // errorMessage is still set.
                getLogger().log(".openUrl Failed to open url '" + unprocessedUrl + "' due unbinded activity", true);
            }
        } else {
            getLogger().err(".openUrl Attempt to open empty link in browser!");
        }
        // True only when a branch reported success; an empty URL or no activity gives false.
        return errorMessage == null;
    }

    public void startLinkActivity(Context ctx, final String url, boolean sso, String title, SsoAction actionToInstall) {
        startLinkActivityWithParams(ctx, url, sso, title, actionToInstall, null);
    }

    public void startLinkActivityWithParams(Context ctx, String url, boolean sso, String title, SsoAction actionToInstall, List<String> displayRules) {
        Intent intent = createLinkIntent(ctx, url, sso, title, actionToInstall, displayRules);
        // When PipUtil reports ctx as its current activity, the intent carries an extra flag set
        // to true.
        if (PipUtil.isCurrentActivity(ctx)) {
            intent.putExtra("atws.activity.video.extra_started_from_video_task", true);
        }
        ctx.startActivity(intent);
    }

    public Intent createLinkIntent(Context ctx, final String url, boolean sso, String title, SsoAction actionToInstall, List<String> displayRules) {
        // The default web screen class is used unless the SSO action names its own activity.
        Class<? extends Activity> activityClass = defaultActivityClass(displayRules);
        if (actionToInstall != null) {
            Class<? extends Activity> ssoActivityClass = actionToInstall.getActivity();
            if (ssoActivityClass != null) {
                activityClass = ssoActivityClass;
            }
        }
        final WebRequestParams params = buildWebParams(url, actionToInstall, displayRules, title, sso);
        return createWebIntent(ctx, activityClass, params);
    }

    public Class<? extends Activity> defaultActivityClass(List<String> displayRules) {
        // displayRules is not used here; subclasses may use it to pick another class.
        return AppPlatformHolder.getActivityRouter().getWebAppActivityClass();
    }

    public static Intent createWebIntent(Context ctx, Class<? extends Activity> clz, final WebRequestParams params) {
        Intent intent = new Intent(ctx, clz);
        intent.putExtra("atws.activity.webapp.url.data", params);
        // Both extras are read by the target activity: the request parameters and a transparency
        // flag.
        intent.putExtra("atws.activity.transparent", true);
        return intent;
    }

    public WebRequestParams buildWebParams(final String url, SsoAction action, List<String> displayRules, String title,
                                              boolean sso) {
        // Navigation in the external browser is allowed only when SSO is requested, there are no
        // display rules and the feature is not restricted. SSO authentication is always skipped.
        boolean openInSystemBrowser = sso && CommonUtils2.isEmptyCollection(displayRules) && !AllowedFeatures.isExternalBrowserRestricted();
        return new WebRequestParams()
                .setSsoAction(action)
                .setSkipSsoAuthentication(true)
                .setBaseUrl(url)
                .setAllowNavigateInExtBrowser(openInSystemBrowser)
                .setDisplayRules(displayRules)
                .setTitle(title);
    }

    public static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Grants read access so the app that handles the view intent can open content URIs it is
        // given.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public State getCurrentState() {
        // Read without stateLock; the field is volatile, so the latest write is visible.
        return currentState;
    }

    public void setCurrentStateOf(State state) {
        // Only replaces the state; nothing is posted, so it takes effect on the next check.
        synchronized (stateLock) {
            currentState = state;
        }
    }

    public State getActiveState() {
        return activeState;
    }

    public void showToastOnUi(final String msg) {
        // Nothing happens when no activity is bound; the toast is shown on the activity's UI
        // thread.
        final T activity = activity();
        if (activity != null) {
            activity.runOnUiThread(() -> BaseActivityLogic.showToast(activity, msg));
        }
    }

    public void closeScreen(Activity activity) {
        // In multi-fragment mode an argument that is a LoginLanguage (the host that pops its
        // back stack) has its back stack popped; any other activity is finished.
        if (FragmentMode.isSingleFragmentMode() || !(activity instanceof LoginLanguage)) {
            activity.finish();
        } else {
            ((LoginLanguage) activity).popBackStack();
        }
    }
}
