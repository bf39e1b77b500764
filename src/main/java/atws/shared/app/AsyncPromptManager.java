/*
 * Queues prompt requests from any caller and shows the most recently added one as a modal dialog
 * with id 145 on an activity that allows async dialogs. The pending list, the dismissed flags and
 * the saved dialog states are keyed by message id and share the m_pendingPrompts lock. addPrompt,
 * clear and a closing dialog each post a check through the host's runOnUiThread2, which calls
 * onResume only when there is an activity and the page host is active. onResume replaces the shown
 * dialog unless it already shows the same id, and onPause stores that dialog's state first.
 * Answers go out as new PromptRequest messages on the background worker.
 */
package atws.shared.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import account.AllocationAccount;

import async.AsyncPromptHandler;

import atws.activity.base.AsyncActivityHost;
import atws.shared.activity.orders.OrderCapabilities;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.activity.orders.OrderPromptBase;

import common.BaseUtils;

import control.Control;

import app.dialog.ButtonSelectionDialog;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.closeall.ManualOrderTimeHelper;

import app.contract3.PromptRequest;

import app.ids.StringIds;
import app.ids.ViewIds;

import app.text.tags.FixTags;

import utils.CommonUtils2;

/**
 * Queues async prompts and shows the latest one as a dialog when the current activity allows it.
 */
public class AsyncPromptManager implements AsyncPromptHandler {
    /**
     * Supplies the current activity and the runOnUiThread2 call that every scheduled show check
     * goes through.
     */
    public final PromptHost m_host;
    // Prompts awaiting a user response.
    public final List<PromptRequest> m_pendingPrompts = new ArrayList<>();
    // Dismissed flag per prompt id.
    public final Map<String, Boolean> m_isDismissed = new HashMap<>();

    /**
     * Passed as the flag argument of every logMessageWithFlag call in this class.
     */
    public static boolean m_debugLogging = true;

    /**
     * addPrompt seeds an empty Bundle per id, and onPause replaces it with the dialog's
     * onSaveInstanceState output. createAdditionalOptionPrompt hands that Bundle to the new
     * dialog, so a chosen option and time survive recreation. Read and written only under the
     * m_pendingPrompts lock.
     */
    public final Map<String, Bundle> additionalSavedState = new HashMap<>();

    // Dialog currently shown for an async prompt.
    public ButtonSelectionDialog m_currentDialog;

    public AsyncPromptManager(PromptHost host) {
        m_host = host;
    }

    /**
     * Shows a pending prompt if there is an activity and the page host is active.
     */
    private void showPendingIfVisible() {
        // If either check fails the prompt just stays queued until a later onResume.
        if (m_host.activity() != null && Control.getInstance().getPageHost().isActive()) {
            // Reuses onResume so the AsyncActivityHost and allowAsyncDialogRecreate rules live in
            // one place.
            onResume(m_host.activity());
        }
    }


    // Both message ids have to be non-blank and equal.
    public static boolean isSamePrompt(ButtonSelectionDialog m_currentDialog, PromptRequest m_pendingPrompt) {
        // A null dialog or prompt gives a null id, which makes the result false.
        String m_currentDialogPromptId = m_currentDialog != null ? m_currentDialog.getMessageId() : null;
        String m_promptRequestID = m_pendingPrompt != null ? m_pendingPrompt.getMessageId() : null;

        // Returns true only when both ids are non-blank and equal.
        return (BaseUtils.isNotEmpty(m_currentDialogPromptId) && BaseUtils.isNotEmpty(m_promptRequestID)) &&
                BaseUtils.equalStrings(m_currentDialogPromptId, m_promptRequestID);
    }

    /**
     * Also called before a dialog is replaced and when a prompt closes. The saved flag and state
     * let a later showPrompt of the same id rebuild the dialog as it was.
     */
    @Override
    public void onPause(Activity activity) {
        // 145 is the id of the async prompt dialog
        activity.removeDialog(145);
        // The dismissed and saved-state maps share the list's lock.
        synchronized (m_pendingPrompts) {
            if (m_currentDialog != null) {
                m_isDismissed.put(m_currentDialog.getMessageId(), m_currentDialog.getDismissedFlag());
                additionalSavedState.put(m_currentDialog.getMessageId(), m_currentDialog.onSaveInstanceState());
            }
        }
        m_currentDialog = null;
    }

    /**
     * Shows the latest pending prompt unless it is already displayed.
     */
    @Override
    public void onResume(Activity activity) {
        // Other activities leave the queue untouched for a later resume.
        if (activity instanceof AsyncActivityHost && ((AsyncActivityHost) activity).allowAsyncDialogRecreate()) {

            Boolean _wasDismissed = null;
            PromptRequest _promptRequest = null;
            synchronized (m_pendingPrompts) {
                int len = m_pendingPrompts.size();
                if (len > 0) {
                    // The last element is the newest prompt. With A then B added, B shows first
                    // and A only after B is closed and removed.
                    _promptRequest = m_pendingPrompts.get(len - 1);
                    if (_promptRequest != null) {
                        // A missing entry counts as not dismissed when passed to showPrompt.
                        _wasDismissed = m_isDismissed.get(_promptRequest.getMessageId());
                    }
                }
            }

            if (_promptRequest != null) {
                // check if a dialog with the same id is already showing.
                if (!isSamePrompt(m_currentDialog, _promptRequest)) {
                    // Closes and saves the old dialog first so only one dialog with id 145 exists.
                    onPause(activity);
                    showPrompt(activity, _promptRequest, _wasDismissed != null && _wasDismissed);
                }
            } else if (m_currentDialog != null) {
                // The queue is empty but a dialog is still up, as after clear, so it is taken
                // down.
                onPause(activity);
            }
        }
    }

    @Override
    public void clear() {
        // All three collections are cleared together so no per-id state outlives its prompt.
        synchronized (m_pendingPrompts) {
            m_pendingPrompts.clear();
            m_isDismissed.clear();
            additionalSavedState.clear();
        }
        // The scheduled check reaches the else branch of onResume and removes a dialog still on
        // screen.
        scheduleShowCheck();
    }

    @Override
    public void addPrompt(PromptRequest promptRequest) {
        final String messageId = promptRequest.getMessageId();
        CommonUtils2.logMessageWithFlag("Async prompt received, id=" + messageId, m_debugLogging);
        boolean added = false;
        synchronized (m_pendingPrompts) {
            // The check runs inside the lock, and its result is kept so logging and scheduling
            // happen outside it.
            if (added = canShowPrompt(promptRequest)) {
                m_pendingPrompts.add(promptRequest);
                // A prompt starts as not dismissed with empty state, and re-adding an id resets
                // both.
                m_isDismissed.put(promptRequest.getMessageId(), false);
                additionalSavedState.put(promptRequest.getMessageId(), new Bundle());
            }
        }

        if (added) {
            scheduleShowCheck();
            // Logged as shown once queued, even when display waits for a ready activity.
            CommonUtils2.logMessageWithFlag("Async prompt shown, id=" + messageId, m_debugLogging);
        } else {
            CommonUtils2.logMessageWithFlag("Async prompt not shown, id=" + messageId, m_debugLogging);
        }
    }

    /**
     * Shared tail of addPrompt, clear and onPromptClosed.
     */
    public final void scheduleShowCheck() {
        m_host.runOnUiThread2(() -> showPendingIfVisible());
    }

    public final AsyncPromptDialogBase createStandardPrompt(final Activity activity, final PromptRequest promptRequest) {

        return new AsyncPromptDialogBase(activity, promptRequest);
    }

    public final AdditionalOptionPrompt createAdditionalOptionPrompt(Activity activity, PromptRequest promptRequest) {
        synchronized (m_pendingPrompts) {
            // The Bundle is the one seeded by addPrompt or stored by onPause for this id.
            return new AdditionalOptionPrompt(activity, promptRequest, additionalSavedState.get(promptRequest.getMessageId()));
        }
    }

    /**
     * @return whether the prompt can be added.
     */
    public final boolean canShowPrompt(PromptRequest promptRequest) {
        String messageId = promptRequest.getMessageId();

        // prompts with options are skipped while the flag for their id is set
        if (promptRequest.hasOptions() && ConfirmDialog.isFlagEnabled(messageId)) {
            // A rejected prompt is not queued, and addPrompt logs it as not shown.
            return false;
        }

        // This rejects a prompt whose id is already on screen. It compares only against the
        // visible dialog, not against other queued ids.
        return !isSamePrompt(m_currentDialog, promptRequest);
    }

    public final void removePromptById(String messageId) {
        // A null id removes nothing.
        if (messageId != null) {
            synchronized (m_pendingPrompts) {
                Iterator<PromptRequest> iterator = m_pendingPrompts.iterator();
                while (iterator.hasNext()) {
                    // Only the first queued prompt with this id is removed.
                    if (BaseUtils.equalStrings(iterator.next().getMessageId(), messageId)) {
                        m_isDismissed.remove(messageId);
                        additionalSavedState.remove(messageId);
                        iterator.remove();

                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the prompt to the user as a modal dialog.
     */
    public final void showPrompt(Activity activity, PromptRequest promptRequest, boolean dismissed) {
        // A prompt with no option values gets the standard dialog. Otherwise the option dialog is
        // built with its saved state.
        AsyncPromptDialogBase asyncPromptDialog = (BaseUtils.isEmptyObject(promptRequest.getOptionValues()) ? createStandardPrompt(activity, promptRequest) : createAdditionalOptionPrompt(activity, promptRequest));

        // Uses the same id 145 that onPause passes to removeDialog.
        m_currentDialog = asyncPromptDialog.showDialog(activity, 145, dismissed);
        m_currentDialog.tryShowDialog();
    }

    @Override
    public ButtonSelectionDialog getCurrentDialog() {
        return m_currentDialog;
    }

    /**
     * Prompt dialog that lets the user pick an additional option together with a manual order time.
     */
    public class AdditionalOptionPrompt extends AsyncPromptDialogBase {
        public String selectedOption;
        public ManualOrderTimeHelper optionSelector;
        public String manualOrderTime;

        /**
         * Handed to the time helper, reporting a new order that supports manual order time.
         */
        public final OrderCapabilities orderOptions = new OrderCapabilities() {
            @Override
            public boolean isManualOrderTimeSupported() {
                return true;
            }

            @Override
            public boolean isNewOrder() {
                return true;
            }
        };

        /**
         * Reads the keys written by onSaveState. The empty Bundle from addPrompt leaves both
         * fields null.
         */
        public AdditionalOptionPrompt(Activity activity, PromptRequest promptRequest, Bundle savedState) {
            super(activity, promptRequest);
            if (!BaseUtils.isEmptyObject(savedState)) {
                selectedOption = savedState.getString("SELECTED_OPTION");
                manualOrderTime = savedState.getString("MANUAL_ORDER_TIME");
            }
        }

        @Override public ButtonSelectionDialog showDialog(final Activity activity, int dialogType, boolean dismissed) {
            final ButtonSelectionDialog dialog = super.buildDialog(activity, dialogType, dismissed, true);
            // Keeps the dialog open after an option is tapped so the time panel can appear.
            dialog.setDismissOnSelect(false);
            dialog.setStateListener(new ButtonSelectionDialog.SaveStateListener() {
                @Override
                public void onSaveState(Bundle outState) {
                    // State is written only once the helper exists, that is after an option was
                    // picked. Before that, recreation shows the plain buttons.
                    if (optionSelector != null) {
                        outState.putString("SELECTED_OPTION", selectedOption);
                        outState.putString("MANUAL_ORDER_TIME", optionSelector.getSavedValue());
                    }
                }
            });

            // The option field is opened here only when a selected option was restored.
            if (BaseUtils.isNotEmpty(selectedOption)) {
                // A restored selection reopens the time panel right away.
                showOptionField(dialog, selectedOption);
            }

            return dialog;
        }

        @Override public void onPromptAnswered(final ButtonSelectionDialog dialog, final String selection) {
            // Allowed options reveal the time field. Any other selection answers and closes as in
            // the base class.
            if (prompt.isAllowedOption(selection)) {
                // Tapping the option that is already selected changes nothing.
                if (!BaseUtils.equalStrings(selectedOption, selection)) {
                    showOptionField(dialog, selection);
                }
            } else {
                super.onPromptAnswered(dialog, selection);
            }
        }

        /**
         * The first comma-separated part of the option's data is the tag id. For "123,x" the
         * result is 123, and an unparseable first part is logged and gives 0.
         */
        public final int parseFixTag() {
            String fieldData = prompt.getOptionValue(selectedOption);
            // With limit -1 trailing empty parts are kept, and even an empty string yields one
            // part, so parts[0] exists.
            String[] parts = fieldData.split(",", -1);
            int fixtagId = 0;
            try {
                fixtagId = Integer.parseInt(parts[0]);
            } catch (NumberFormatException nfe) {
                CommonUtils2.logErrorWithCause("Additional option field fixtag failed to parse: " + parts[0], nfe);
            }
            return fixtagId;
        }

        public final void createOrderFromOption(final ButtonSelectionDialog dialog) {
            // The reply carries the chosen option label as its selection.
            final PromptRequest promptRequest = new PromptRequest(getAccountId(), prompt.getTitle(), prompt.getSessionId(), selectedOption, resolveAnswer(dialog));

            // Only the two known tag ids attach the time. Any other id is logged and the request
            // goes out without a time field.
            Long time = optionSelector.getValue();
            int fixtagId = parseFixTag();
            if (FixTags.LONG_TAG_PRIMARY.getId() == fixtagId) {
                promptRequest.addField(FixTags.LONG_TAG_PRIMARY.create(time));
            } else if (FixTags.LONG_TAG_SECONDARY.getId() == fixtagId) {
                promptRequest.addField(FixTags.LONG_TAG_SECONDARY.create(time));
            } else {
                CommonUtils2.logErrorMessage("Unknown fixtagId at additional option field data: " + fixtagId);
            }

            // The flag field is added in every case.
            promptRequest.addField(FixTags.FLAG_TAG.create(true));
            BackgroundWorker worker = BackgroundWorker.getInstance();
            // With no worker nothing is sent, but the dialog still closes below.
            if (worker != null) {
                worker.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        Control.getInstance().sendMessage(promptRequest, null);
                    }
                });
            }

            // Closing removes the prompt and schedules the next pending one.
            onPromptClosed(dialog);
        }

        public final void showOptionField(final ButtonSelectionDialog dialog, String selection) {
            // Stored first so saved state and parseFixTag use the new option.
            selectedOption = selection;

            // show option selection
            dialog.findViewById(ViewIds.option_selection).setVisibility(View.VISIBLE);
            View timePanel = dialog.findViewById(ViewIds.option_time_panel);
            timePanel.setVisibility(View.VISIBLE);
            TextView timeLabel = (TextView) dialog.findViewById(ViewIds.option_time_label);
            View timeParamBtn = dialog.findViewById(ViewIds.manual_order_time_button);

            // The helper is built once per dialog. A restored time takes precedence over the
            // account's default.
            if (optionSelector == null) {
                optionSelector = new ManualOrderTimeHelper(orderOptions, activity, timeParamBtn, OrderParamBase.ValueListener.NO_OP);
                if (manualOrderTime == null) {
                    optionSelector.setAccount(AllocationAccount.getManualOrderTimeAccount(prompt.getAccountId()));
                } else {
                    optionSelector.restoreValue(manualOrderTime);
                }
            }

            // An unknown tag id leaves the label text as it was.
            int fixtagId = parseFixTag();
            if (FixTags.LONG_TAG_PRIMARY.getId() == fixtagId) {
                timeLabel.setText(StringIds.primary_time_label);
            } else if (FixTags.LONG_TAG_SECONDARY.getId() == fixtagId) {
                timeLabel.setText(StringIds.secondary_time_label);
            } else {
                CommonUtils2.logErrorMessage("Unknown fixtagId at additional option field data: " + fixtagId);
            }

            // The listener is set again on each call, and tapping the panel submits the order.
            timePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createOrderFromOption(dialog);
                }
            });

            // adjust alpha of selected button
            ViewGroup container = dialog.getButtonContainer();
            // The selected button is dimmed to 0.6 and all others go back to 1. Every child of the
            // container is cast to Button.
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                Button button = (Button) container.getChildAt(i);
                button.setAlpha(selection.equals(button.getText().toString()) ? 0.6f : 1f);
            }
        }
    }

    /**
     * Base dialog for one prompt; any answer is sent as a reply and closes the prompt.
     */
    public class AsyncPromptDialogBase extends OrderPromptBase {
        public final Activity activity;
        public final PromptRequest prompt;

        public AsyncPromptDialogBase(Activity activity, PromptRequest promptRequest) {
            super(promptRequest);
            this.activity = activity;
            this.prompt = promptRequest;
        }

        @Override
        public ButtonSelectionDialog.SelectionListener createSelectionListener(final ButtonSelectionDialog dialog) {
            return new ButtonSelectionDialog.SelectionListener() {
                @Override
                public void onSelected(String selection) {
                    onPromptAnswered(dialog, selection);
                }
            };
        }

        public void onPromptClosed(ButtonSelectionDialog dialog) {

            // onPause runs before the removal. In the reverse order its puts would re-create the
            // state entries for a removed id.
            onPause(activity);
            AsyncPromptManager.this.removePromptById(dialog.getMessageId());
            CommonUtils2.logMessageWithFlag("Async prompt closed, id=" + dialog.getMessageId(), m_debugLogging);
            // Lets the next queued prompt, if any, be shown.
            scheduleShowCheck();
        }

        public void onPromptAnswered(final ButtonSelectionDialog dialog, final String selection) {

            // The reply with account, title, session and selection is sent on the background
            // worker, not the UI thread.
            BackgroundWorker worker = BackgroundWorker.getInstance();
            if (worker != null) {
                worker.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        Control.getInstance().sendMessage(new PromptRequest(getAccountId(),
                                prompt.getTitle(), prompt.getSessionId(), selection, resolveAnswer(dialog)), null);
                    }
                });
            }
            // Closes the prompt whether or not a worker was available.
            onPromptClosed(dialog);
        }
    }
}
