package app.closeall;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import app.handler.MessageListener;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.order.ClOrderRequest;
import app.order.OrderCostReport;
import app.text.tags.FixTags;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import commands.Command;

import control.Control;

import dialog.CloseAllErrorDialog;

/**
 * Sends the close-all requests of its screen: a progress dialog runs while a request is out, the
 * cost report of a reply goes to the screen, and an error reply is shown in the close-all error
 * dialog.
 */
public class CloseAllPositionsSubscription<T extends Activity> extends StateDialogSubscription<T> {
    public final ProgressState progressState = new ProgressState(false);
    public OrderCostReport costReport;
    public boolean inProgress;
    /** The command of the request that is out; null when none is, or the screen went away. */
    public ReplyCommand pendingCommand;

    public CloseAllPositionsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void startRequest(ClOrderRequest request) {
        pendingCommand = new ReplyCommand();
        progressState.startAction();
        Control.getInstance().sendMessage(request, pendingCommand);
    }

    /**
     * The progress dialog of the request that is out, or null.
     */
    public Dialog getDialog() {
        return progressState.getDialog();
    }

    public Dialog buildErrorDialog(Activity activity, Bundle args) {
        return new CloseAllErrorDialog(activity);
    }

    public OrderCostReport getCostReport() {
        return costReport;
    }

    /**
     * Whether a cost report request waits for the storage permission.
     */
    public boolean getInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * Back on screen with a request still out, the progress shows again.
     */
    @Override
    public void onSubscribe() {
        if (pendingCommand != null) {
            progressState.startAction();
        }
    }

    /**
     * A reply that comes after the screen went away is dropped.
     */
    @Override
    public void onUnsubscribe() {
        pendingCommand = null;
    }

    /**
     * Ends the progress and hands the reply to the screen.
     */
    public void onReply(ReplyCommand command, MessageProxy message) {
        if (command != pendingCommand) {
            getLogger().log(".onReply dropped a reply of an old request");
            return;
        }
        pendingCommand = null;
        FixFieldMap map = message.getParsedMessage();
        final String error = FixTags.ERROR_TEXT.hasIn(map) ? FixTags.ERROR_TEXT.readFrom2(map) : null;
        if (error == null) {
            costReport = new OrderCostReport(message);
        }
        new ActivityState() {
            @Override
            public void runOnActivity(T activity) {
                progressState.onStop();
                progressState.onReset();
                if (error != null) {
                    Bundle args = new Bundle();
                    args.putString("cap_error_message", error);
                    activity.showDialog(113, args);
                } else if (activity instanceof InitialResponseListener) {
                    ((InitialResponseListener) activity).processInitialResponse(costReport);
                }
            }
        }.startAction();
    }

    /**
     * Receives the reply of one close-all request.
     */
    public class ReplyCommand implements Command, MessageListener {
        public String getCommandName() {
            return "CloseAllPositions";
        }

        @Override
        public void onMessage(MessageProxy message) {
            onReply(this, message);
        }
    }
}
