/*
 * Shows a server prompt as a dialog with one button per option and sends the chosen option back.
 * The constructor renders the prompt's HTML text as the message and sets the prompt title. On a
 * selection it calls onActivityReady first and then modifyOrder, which sends the reply through the
 * shared Control instance.
 */
package atws.shared.ui;

import android.app.Activity;

import atws.shared.util.BaseUIUtil;

import app.contract3.PromptRequest;

import control.Control;

import app.dialog.ButtonSelectionDialog;

import app.ids.StringIds;

import app.resources.AndroidResources;

public class EditOrderDialog extends ButtonSelectionDialog {

    public EditOrderDialog(final Activity activity, int layoutId, PromptRequest request, boolean scrollable) {
        super(activity, layoutId, request.getMessageId(), request.hasOptions(), scrollable);

        setSpannedMessage(BaseUIUtil.fromHtml(request.getText()));
        setTitle(AndroidResources.getString(StringIds.prompt_title));
        addButtons(
                request.getOptionList(),
                null,
                null, new SelectionListener() {
                    @Override
                    public void onSelected(String selectedOption) {
                        onActivityReady(activity);
                        modifyOrder(request, selectedOption);
                    }
                });
    }

    public void modifyOrder(PromptRequest request, String selectedOption) {
        // The reply reuses the original request id and carries the chosen option as its text.
        Control.getInstance().sendMessage(new PromptRequest(request.getRequestId(), selectedOption), null);
    }

    public void onActivityReady(Activity activity) {
        throw null;
    }
}
