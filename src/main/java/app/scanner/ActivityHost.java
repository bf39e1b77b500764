/*
 * Host callbacks for activity, launch intent, window caption and dialog display.
 */
package app.scanner;

import android.app.Activity;
import android.content.Intent;

public interface ActivityHost {

    Activity getActivity();
    Intent getIntent();

    void setWindowCaption(int captionId);

    void showDialog(int dialogId);
}
