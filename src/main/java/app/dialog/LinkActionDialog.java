/*
 * Extends ProgressDialog2 with a row that offers either a skip button or a website link, and the
 * constructor picks between them. When AllowedFeatures.isGstatMaintenance() is true, the skip
 * button is labelled and wired to the callback's onCancel, and the link is hidden. Otherwise the
 * link is wired to onLinkClicked with a fixed address, unless Control.isExternalLinkHidden() hides
 * it.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import control.AllowedFeatures;
import control.Control;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

public class LinkActionDialog extends ProgressDialog2 {

    public LinkActionDialog(Context context, String message, boolean cancelable, boolean indeterminate, int styleType, final LinkCallback runnable) {
        super(context, message, cancelable, indeterminate, styleType, runnable);
        // Found in the layout named by getLayoutId, which must contain website_link; skip_button
        // is looked up only in the first branch.
        View linkView = getContentView().findViewById(ViewIds.website_link);

        if (AllowedFeatures.isGstatMaintenance()) {
            TextView skipButton = (TextView) getContentView().findViewById(ViewIds.skip_button);
            skipButton.setText(StringIds.skip_label);
            skipButton.setOnClickListener(v -> onSkipClicked(runnable, v));
            linkView.setVisibility(View.GONE);
        } else if (!Control.isExternalLinkHidden()) {
            linkView.setOnClickListener(v -> onOpenWebsiteClicked(runnable, v));
        } else {
            linkView.setVisibility(View.GONE);
        }
    }

    private void onSkipClicked(final LinkCallback runnable, View v) {
        runnable.onCancel(this);
    }

    private void onOpenWebsiteClicked(final LinkCallback runnable, View v) {
        runnable.onLinkClicked(this, "https://www.trading.example/en/index.php?f=2225");
    }

    @Override
    public int getLayoutId() {
        return LayoutIds2.link_action_dialog;
    }

    /**
     * One object handles both the skip click, through onCancel, and the link click.
     */
    public interface LinkCallback extends DialogInterface.OnCancelListener {
        void onLinkClicked(DialogInterface dialog, String link);
    }

}
