package quotes;

import android.app.Activity;
import android.app.Dialog;

import app.columnids.CommandQueue;
import app.contract3.PromptRequest;
import app.dialog.ButtonSelectionDialog;
import app.quotes.RolloverProcessor;
import atws.shared.activity.orders.OrderPromptBase;
import atws.shared.app.BackgroundWorker;
import control.Control;

/**
 * The dialogs of the quotes screens.
 */
public final class QuotesDialogs {

    /**
     * The contract rollover prompt that waits first in the command queue (RolloverProcessor.showIfMore
     * shows it as dialog 60): its text, and its options as buttons. The chosen option is sent back as
     * the prompt's answer, the prompt leaves the queue and the next one is shown. Null when no prompt
     * waits.
     */
    public static Dialog createQuotesDialog(final Activity activity) {
        final PromptRequest prompt = CommandQueue.getInstance().peek();
        if (prompt == null) {
            return null;
        }
        return new OrderPromptBase(prompt) {
            @Override
            public ButtonSelectionDialog.SelectionListener createSelectionListener(final ButtonSelectionDialog dialog) {
                return new ButtonSelectionDialog.SelectionListener() {
                    @Override
                    public void onSelected(final String value) {
                        // The answer is sent on the background worker, not on the UI thread.
                        BackgroundWorker.getInstance().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                Control.getInstance().sendMessage(new PromptRequest(getAccountId(), value), null);
                            }
                        });
                        CommandQueue.getInstance().removeFirst();
                        activity.removeDialog(60);
                        RolloverProcessor.showIfMore(activity);
                    }
                };
            }
        }.buildDialog(activity, 60, false);
    }
}
