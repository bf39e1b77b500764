/*
 * Fetches contact-us content for an optional request text while a progress state is shown, then
 * replaces that state with a dialog on success or a message with a link on error. The constructor
 * wraps the text in an EncryptedString and installs a cancel action that sets the cancelled flag
 * and clears the state. Both callback paths check that flag first, so a response that arrives
 * after cancelling changes nothing. On success the returned link path goes to dialog 135 through a
 * Bundle, and createErrorDialog reads it back under the same key.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.ids.StringIds;

import host.EncryptedString;

import utils.Callback;

public class ContactUsHelper extends StateDialogSubscription.ProgressState {
    public EncryptedString contactRequest;
    public StateDialogSubscription activityHost;
    public boolean cancelled;

    public ContactUsHelper(StateDialogSubscription activityHost, String text) {
        // ProgressState is an inner class of StateDialogSubscription, so its constructor needs the
        // enclosing host instance given explicitly.
        activityHost.super(true);
        this.activityHost = activityHost;
        contactRequest = new EncryptedString(text);
        setCancelAction(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the state is cleared, so a callback that fires afterwards
                // returns early instead of clearing or showing anything again.
                cancelled = true;
                ContactUsHelper.this.activityHost.clearStateAndNotify(ContactUsHelper.this);
            }
        });
    }

    public ContactUsHelper(StateDialogSubscription activityHost) {
        // A null text is still wrapped, so contactRequest is never null.
        this(activityHost, null);
    }

    public static void show(final StateDialogSubscription activityHost) {
        new ContactUsHelper(activityHost).startAction();
    }

    public static void showWithMessage(final StateDialogSubscription activityHost, String requestContent) {
        new ContactUsHelper(activityHost, requestContent).startAction();
    }

    public static Dialog createErrorDialog(final Activity activity, Bundle args) {
        // The key must match the one onSuccess puts into the dialog arguments.
        String content = args.getString("contact.us.error");
        return BaseUIUtil.createDialog(activity, content, null);
    }

    @Override
    public void onRun() {
        Callback<String> callback = new Callback<String>() {
            @Override
            public void onSuccess(String linkPath) {
                if (cancelled) {
                    return;
                }
                // The progress state is cleared even when no activity is available, so the spinner
                // never outlives the request.
                activityHost.clearStateAndNotify(ContactUsHelper.this);

                final Activity activity = activityHost.activity();
                if (activity != null) {
                    Bundle args = new Bundle();
                    args.putString("contact.us.error", linkPath);
                    activity.showDialog(135, args);
                }
            }

            @Override
            public void onError(String message) {
                if (cancelled) {
                    return;
                }
                activityHost.clearStateAndNotify(ContactUsHelper.this);
                // On error the message is shown with a link to the local contact_us.html page
                // instead of the fetched content.
                activityHost.getDefaultState().showMessageWithLink(message, "contact_us.html", AndroidResources.getString(StringIds.contact_us_title));
            }
        };
        GetContactUsHtmlAction.fetch(contactRequest, callback);
    }
}
