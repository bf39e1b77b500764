package alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Screen that hosts an editor: gives it views, the intent and the result, and shows its dialogs
 * by id.
 */
public interface DialogHost {
    <T extends View> T findViewById(int id);

    Activity getActivity();

    Intent getIntent();

    void showTheDialog(int id);

    void setResult(int resultCode);

    void setResult(int resultCode, Intent data);
}
