package atws.shared.chart;

import android.app.Activity;

import app.dialog.BaseDialog;
import app.resources.AndroidResources;
import atws.app.R;

/**
 * One-time intro of the technical indicators that charts can show.
 */
public class ChartInfoDialog extends BaseDialog {

    public ChartInfoDialog(Activity owner) {
        super(owner, 67, false, false, AndroidResources.getString(R.string.TECHNICAL_INDICATORS));
        setMessage(R.string.TECHNICAL_INDICATORS_INTRO);
        setPositiveButton(AndroidResources.getString(R.string.OK), null);
        setup();
    }
}
