package atws.activity.barcodedetection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import utils.CommonUtils2;

/**
 * Stand-in for the barcode (QR code) scanning screen: the camera scanner is a device piece that
 * nothing in the code describes, so this screen finishes at once with RESULT_CANCELED and no
 * result. Callers start it for a result and read the scanned text with getResult.
 */
public class BarcodeScanningActivity extends Activity {
    /** The extra of the result intent that holds the scanned text. */
    public static final String EXTRA_RESULT = "atws.activity.barcodedetection.RESULT";

    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, BarcodeScanningActivity.class), requestCode);
    }

    /** The scanned text of a result intent; null when there is none. */
    public static String getResult(Intent data) {
        return data != null ? data.getStringExtra(EXTRA_RESULT) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils2.logWarning("BarcodeScanningActivity: scanning is not available; cancelled");
        setResult(RESULT_CANCELED);
        finish();
    }
}
