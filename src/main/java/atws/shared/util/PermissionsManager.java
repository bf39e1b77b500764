/*
 * Requests Android runtime permissions for storage and notifications, showing an explanation
 * dialog first when the system advises one. A request either shows dialog 189 or 204, built by
 * createPermissionDialog, or asks the system directly; confirming the dialog sets a static
 * accepted flag and repeats the request, which then skips the dialog and goes to the system.
 * Static flags hold the accepted and skipped state for the whole process, and the results reported
 * back are checked with the are*PermissionsGranted methods.
 */
package atws.shared.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import atws.push.PushRegistrationManager;

import app.resources.AndroidResources;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.ids.StringIds;

import utils.CommonUtils2;
import utils.Predicate2;

public class PermissionsManager {

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] NOTIFICATION_PERMISSIONS = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Each call adds 10, so the four reserved codes below take 10, 20, 30 and 40 in declaration
     * order and later callers get 50, 60 and so on.
     */
    public static AtomicInteger requestCodeCounter = new AtomicInteger();

    public static int nextRequestCode() {
        return requestCodeCounter.addAndGet(10);
    }

    public static final int FIRST_RESERVED_REQUEST_CODE = nextRequestCode();

    public static final int SECOND_RESERVED_REQUEST_CODE = nextRequestCode();

    public static final int STORAGE_DIALOG_REQUEST_CODE = nextRequestCode();

    public static final int NOTIFICATION_DIALOG_REQUEST_CODE = nextRequestCode();

    /**
     * Once set, the notification rationale predicate returns false and the explanation dialog is
     * no longer shown.
     */
    public static boolean notificationRationaleAccepted;
    /**
     * Once true, requestNotificationPermissions stops issuing requests and only reports whether
     * the permission is held.
     */
    public static boolean notificationPermissionSkipped;

    public static boolean storageRationaleAccepted;

    /**
     * Storage permissions are requested only below Android R; from R on this returns false and
     * areStoragePermissionsGranted treats storage as granted.
     */
    public static boolean requestStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return requestPermissionsWithRationale(activity, STORAGE_DIALOG_REQUEST_CODE,
                    STORAGE_PERMISSIONS, 189, o -> shouldShowStorageRationale(o));
        }
        return false;
    }

    /**
     * Without Google Play services, or after a skip, nothing is requested and the result is
     * whether the permission is already held.
     */
    public static boolean requestNotificationPermissions(Activity activity) {
        if (PushRegistrationManager.isGooglePlayServicesAvailable() && !notificationPermissionSkipped) {
            Predicate2 shouldShowRationale = o -> shouldShowNotificationRationale(o);
            boolean isRationaleRequired = shouldShowRationale == null || shouldShowRationale.accept(null);
            // The skip is set whenever no explanation dialog will be shown, so the direct system
            // request below happens at most once per process. If the dialog is shown, the flag
            // stays false until the confirm path calls this again with the rationale accepted,
            // which then sets it and requests.
            if (!isRationaleRequired || !shouldShowAnyRationale(activity, NOTIFICATION_PERMISSIONS)) {
                notificationPermissionSkipped = true;
            }

            return requestPermissionsWithRationale(activity, NOTIFICATION_DIALOG_REQUEST_CODE,
                    NOTIFICATION_PERMISSIONS, 204, shouldShowRationale);
        }
        return hasPermissions(activity, NOTIFICATION_PERMISSIONS);
    }

    /**
     * Returns false only when every permission is already held; true means either the explanation
     * dialog was shown or the system request was started, with the outcome arriving later through
     * the activity's result callback.
     */
    public static boolean requestPermissionsWithRationale(Activity activity, int requestCode, String[] permissions, int dialogId, Predicate2 isRationaleAccepted) {
        boolean granted = hasPermissions(activity, permissions);
        if (granted) {
            return false;
        }
        // The predicate answers whether an explanation is still needed; the shared callers return
        // true until their accepted flag is set.
        boolean isRationaleRequired = (isRationaleAccepted == null || isRationaleAccepted.accept(null));

        if (isRationaleRequired && shouldShowAnyRationale(activity, permissions)) {
            activity.showDialog(dialogId);
            CommonUtils2.logMessage("PermissionsManager.requestStoragePermissionsIfNeeded permissions rationale dialog shown for permissions: " + joinPermissions(permissions));
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            CommonUtils2.logMessage("PermissionsManager.requestStoragePermissionsIfNeeded permissions " + joinPermissions(permissions) + "requested");
        }
        return true;
    }

    /**
     * Builds a comma-separated list, trimming the trailing comma; an empty array yields "".
     */
    public static String joinPermissions(String[] permissions) {
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            sb.append(permission).append(",");
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    public static boolean shouldShowAnyRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: the accepted flag must be set before re-requesting so the second request goes
     * straight to the system instead of showing the dialog again.
     */
    public static void onStorageRationaleConfirmed(final Activity activity, DialogInterface d, int idx) {
        setStorageRationaleAccepted(true);
        requestStoragePermissions(activity);
        activity.removeDialog(189);
    }

    public static boolean shouldShowStorageRationale(Object ignore) {
        return !storageRationaleAccepted;
    }

    public static void setStorageRationaleAccepted(boolean accepted) {
        storageRationaleAccepted = accepted;
    }

    public static void onNotificationRationaleConfirmed(final Activity activity, DialogInterface d, int idx) {
        setNotificationRationaleAccepted(true);
        requestNotificationPermissions(activity);
        activity.removeDialog(204);
    }

    public static boolean shouldShowNotificationRationale(Object ignore) {
        return !notificationRationaleAccepted;
    }

    public static void setNotificationRationaleAccepted(boolean accepted) {
        notificationRationaleAccepted = accepted;
    }

    /**
     * From Android R on this is always true, matching requestStoragePermissions, which asks for
     * nothing there.
     */
    public static boolean areStoragePermissionsGranted(String[] permissions, int[] grantResults) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || arePermissionsGranted(STORAGE_PERMISSIONS, permissions, grantResults);
    }

    public static boolean areNotificationPermissionsGranted(String[] permissions, int[] grantResults) {
        return arePermissionsGranted(NOTIFICATION_PERMISSIONS, permissions, grantResults);
    }

    /**
     * Every required permission must appear among the requested ones and be granted at the same
     * index; a missing one fails, and an empty required list passes.
     */
    public static boolean arePermissionsGranted(String[] permissionsRequired, String[] requestedPermissions, int[] grantResults) {
        List<String> requestedPermissionsList = Arrays.asList(requestedPermissions);
        for (String permission : permissionsRequired) {
            int idx = requestedPermissionsList.indexOf(permission);
            if (idx == -1) {
                return false;
            } else if (grantResults[idx] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for an empty array, since no permission check fails.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dialog 189 exists only below Android R and 204 only from Android Tiramisu, mirroring when
     * each request can occur; otherwise, and for unknown ids, null is returned.
     */
    public static Dialog createPermissionDialog(int dialogId, Bundle args, final Activity activity) {
        switch (dialogId) {
            case 189:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return BaseUIUtil.createAlertBuilder(activity)
                            .setTitle(AndroidResources.getString(StringIds.storage_permission_title))
                            .setMessage(AndroidResources.getJoinedString(StringIds.storage_permission_message, "${mobileTws}"))
                            .setPositiveButton(StringIds.ok, (d, idx) -> onStorageRationaleConfirmed(activity, d, idx)).create();
                }
                break;
            case 204:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return BaseUIUtil.createAlertBuilder(activity)
                            .setTitle(AndroidResources.getString(StringIds.notification_permission_title))
                            .setMessage(AndroidResources.getString(StringIds.notification_permission_message))
                            .setPositiveButton(StringIds.ok, (d, idx) -> onNotificationRationaleConfirmed(activity, d, idx)).create();
                }
                break;
            default:
                return null;
        }
        return null;
    }
}
