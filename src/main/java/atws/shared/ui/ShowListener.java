/*
 * Requests the disabledFeatures links from LinksManager each time the dialog is shown. It passes a
 * LinkCallback holding this listener, so the reply reaches the stored TextView and argument
 * bundle.
 */
package atws.shared.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import control.LinksManager;

import app.links.ServerRequestCommand;

public class ShowListener implements DialogInterface.OnShowListener {
    
    public final TextView textView;
    public final Bundle bundle;

    public ShowListener(TextView textView, Bundle bundle) {
        this.textView = textView;
        this.bundle = bundle;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        LinksManager.instance().requestLinks(
                ServerRequestCommand.disabledFeatures,
                new LinkCallback(this));
    }
}
