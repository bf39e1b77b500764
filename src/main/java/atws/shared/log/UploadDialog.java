package atws.shared.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import atws.app.R;

/**
 * The report dialog: the user writes what went wrong, may attach the screenshot taken before the
 * dialog, and sends the logs with it.
 */
public class UploadDialog extends AlertDialog {

    public UploadDialog(final Activity activity, final Uploader uploader) {
        super(activity);
        setTitle(R.string.REPORT_PROBLEM);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);

        final EditText comment = new EditText(activity);
        comment.setHint(R.string.REPORT_COMMENT_HINT);
        content.addView(comment);

        final CheckBox attachScreenshot = new CheckBox(activity);
        attachScreenshot.setText(R.string.REPORT_ATTACH_SCREENSHOT);
        attachScreenshot.setChecked(true);
        // Without a screenshot there is nothing to attach.
        if (uploader.getScreenshot() != null) {
            content.addView(attachScreenshot);
        }
        setView(content);

        setButton(BUTTON_POSITIVE, activity.getString(R.string.OK), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                uploader.setComment(comment.getText().toString(), uploader.getScreenshot() != null && attachScreenshot.isChecked());
                uploader.startUpload(activity, true, uploader.getDefaultFileName());
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
