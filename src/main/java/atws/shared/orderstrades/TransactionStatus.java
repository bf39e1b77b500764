package atws.shared.orderstrades;

import android.graphics.Color;

import app.resources.AndroidResources;
import atws.app.R;

public enum TransactionStatus {
    PENDING("PENDING", R.string.PENDING, Color.rgb(0xF5, 0xA6, 0x23), R.drawable.ic_status_pending),
    COMPLETED("COMPLETED", R.string.COMPLETED, Color.rgb(0x2E, 0x9E, 0x4F), R.drawable.ic_status_executed),
    CANCELED("CANCELED", R.string.CANCELED, Color.rgb(0xD9, 0x3A, 0x3A), R.drawable.ic_status_cancelled);

    public final String code;
    public final String displayName;
    public final int iconColor;
    public final int iconResource;

    TransactionStatus(String code, int displayNameRes, int iconColor, int iconResource) {
        this.code = code;
        this.displayName = AndroidResources.getString(displayNameRes);
        this.iconColor = iconColor;
        this.iconResource = iconResource;
    }

    /** The status of a server code (case ignored), null when the code is unknown. */
    public static TransactionStatus fromCode(String code) {
        for (TransactionStatus status : values()) {
            if (status.code.equalsIgnoreCase(code)) {
                return status;
            }
        }
        return null;
    }
}
