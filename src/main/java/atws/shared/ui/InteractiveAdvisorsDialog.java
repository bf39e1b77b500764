/*
 * Shows a non-cancelable information dialog about a feature, with an OK button. create builds it
 * from a Bundle made by createArguments, fills the message with plain names first, and attaches a
 * ShowListener. Once the dialog is shown, links are requested, and LinkTextUpdater replaces the
 * text with a linked version. Any dismissal then asks FeatureIntroManager to show the next intro
 * for the activity.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.shared.app.ActivityDialog;
import atws.shared.app.FeatureIntroManager;
import atws.shared.util.BaseUIUtil;

import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import app.resources.AndroidResources;

/**
 * Dialog with Interactive Advisors information and links.
 */
public class InteractiveAdvisorsDialog extends ActivityDialog {
    
    /**
     * Inflated in the constructor and returned by getContentView, so create can find child views
     * before the dialog is shown.
     */
    public View layout;

    public InteractiveAdvisorsDialog(final Activity activity) {
        super(activity);
        layout = getLayoutInflater().inflate(getLayoutResId(), null);
        setView(layout);
        setCancelable(false);
        setButton(DialogInterface.BUTTON_POSITIVE, AndroidResources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether it comes from OK or from back.
                FeatureIntroManager.instance.showIntroIfNeeded(activity, activity.getIntent());
            }
        });
    }

    public static Bundle createArguments(String featureName) {
        Bundle bundle = new Bundle();
        // The same key is read in create and again by LinkTextUpdater when the message is rebuilt.
        bundle.putString("INTERACTIVE_ADVISORS_TITLE", featureName);
        return bundle;
    }

    public static Dialog create(Activity activity, Bundle args) {
        InteractiveAdvisorsDialog dialog = new InteractiveAdvisorsDialog(activity);

        TextView moreInfo = (TextView) dialog.getContentView().findViewById(ViewIds.more_info);
        // Example: the more-info line shows the account partition name in parentheses.
        moreInfo.setText("(" + AndroidResources.getString(StringIds.account_partition) + ")");

        TextView textView = (TextView) dialog.getContentView().findViewById(ViewIds.message);
        // Arguments in order: the feature title, a double HTML line break, then the two names as
        // plain text until the links arrive.
        String messageText = AndroidResources.getFormattedString(
                StringIds.interactive_advisors_message,
                args.getString("INTERACTIVE_ADVISORS_TITLE"),
                "<br/><br/>",
                AndroidResources.getString(StringIds.account_partition),
                AndroidResources.getString(StringIds.investors_marketplace));
        CharSequence w =  BaseUIUtil.fromHtml(messageText);
        textView.setText(w, TextView.BufferType.SPANNABLE);

        attachShowListener(dialog, textView, args);

        return dialog;
    }

    public static void attachShowListener(Dialog dialog, TextView textView, Bundle args) {
        dialog.setOnShowListener(new ShowListener(textView, args));
    }

    @Override
    public View getContentView() {
        return layout;
    }

    public int getLayoutResId() {
        return LayoutIds.interactive_advisors_dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The dialog is non-cancelable, so super.onBackPressed does not close it; dismiss makes
        // back act like OK and still fires the dismiss listener.
        dismiss();
    }
}
