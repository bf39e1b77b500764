package app.settings2;

import android.app.Activity;
import android.widget.Toast;

import app.message.MessageProxy;
import app.requests.ClientFlags;
import request.RequestCallback;
import utils.CommonUtils2;

/**
 * Callback of a request that changes capabilities of the client on the server (see
 * CapabilitiesRequest): when it ends, either way, onCompleted runs on the UI thread of the current
 * activity so the screen shows the stored state again; a failure is shown there too unless the
 * request is quiet.
 */
public abstract class CapabilityConfigRequest extends RequestCallback {

    public final ClientFlags flags;
    public final String taskName;
    public final boolean showErrors;

    public CapabilityConfigRequest(ClientFlags flags, String taskName) {
        this(flags, taskName, true);
    }

    public CapabilityConfigRequest(ClientFlags flags, String taskName, boolean showErrors) {
        this.flags = flags;
        this.taskName = taskName;
        this.showErrors = showErrors;
    }

    /** The activity to report to, or null when there is none any more. */
    public abstract Activity currentActivity();

    /** Runs on the UI thread once the request has ended. */
    public abstract void onCompleted();

    @Override
    public void onResponse(MessageProxy message) {
        CommonUtils2.logMessage(taskName + ": capabilities applied");
        runOnUi(this::onCompleted);
    }

    @Override
    public void onError(String error) {
        super.onError(taskName + ": " + error);
        runOnUi(() -> {
            Activity activity = currentActivity();
            if (showErrors && activity != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
            onCompleted();
        });
    }

    private void runOnUi(Runnable runnable) {
        Activity activity = currentActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            CommonUtils2.logWarning(taskName + ": no activity to complete on");
        }
    }
}
