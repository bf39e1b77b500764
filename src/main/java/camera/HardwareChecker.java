package camera;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the device has camera hardware.
 */
public class HardwareChecker {

    public final Context context;

    public HardwareChecker(Context context) {
        this.context = context;
    }

    public boolean hasHardware() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
