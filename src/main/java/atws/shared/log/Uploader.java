/*
 * Collects a diagnostic bundle into a tar archive and uploads it in the background, keeping all
 * report state on one shared instance. The bundle holds an optional screenshot, a comment, the
 * app's log files, a logcat dump and account build info. showReport captures a screenshot after a
 * short redraw delay and shows a dialog; uploadReport and reportCrash set the comment and
 * callbacks and call startUpload, which runs an UploaderTask. The task calls createBundleAndUpload
 * off the UI thread, which tries the configured upload URL and then the default one.
 * onUploadCompleted then shows a result toast, runs one callback and clears the screenshot, task
 * and callbacks.
 */
package atws.shared.log;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.preference.Preference;

import app.dialog.ProgressDialog2;
import app.cloud.CloudStorage;
import app.ids.StringIds;
import app.navigation.AppPlatformHolder;
import utils.CommonUtils2;
import app.upload.DirectDebitModel;
import app.upload.HintTransitions;

import atws.shared.activity.login.DemoEmailLoginPanel;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import utils.AppConfig;
import utils.DateFormats;
import utils.LogDispatcher;
import utils.StringUtils;
import utils.TarWriter;

public class Uploader {

    /**
     * Keep one uploader instance for a whole application life cycle.
     */
    public static final Uploader instance = new Uploader();

    // logcat markers showing that the report comes from an automated test run
    public static final String[] ignoredTags = {
            "I/Robo",
            "androidx.test.tools.crawler"
    };

    /**
     * Tags become part of the upload file name; AUTO and AUTO_CRASH replace the others when the
     * logcat shows an automated run.
     */
    public enum LogType {
        USER("ULOG"),
        CRASH("CRASH"),
        AUTO("ROBO"),
        AUTO_CRASH("ROBOC"),
        FEEDBACK("FDBK");

        private final String m_tag;

        LogType(String tag) {
            m_tag = tag;
        }

        public String tag() {
            return m_tag;
        }
    }

    /**
     * When true, each bundle is also written to logArchive.7z in app storage before upload.
     */
    public static boolean saveArchiveToFile = false;

    /**
     * Set by createProgressDialog; it must be present for onUploadCompleted to show a toast.
     */
    public ProgressDialog2 progressDialog;
    /**
     * Recycled and cleared after every upload, so the bitmap is unusable once onUploadCompleted
     * has run.
     */
    public Bitmap screenshot;
    public String comment;
    public boolean takeScreenshot;
    public UploaderTask task;
    public Runnable onSuccess;
    public Runnable onFailure;
    public String summary;
    /**
     * Set as a side effect of readLogcat and read by createFileName, so it reflects the most
     * recent logcat read.
     */
    public boolean autoReport;
    public LogType logType;

    public Bitmap getScreenshot() {
        return screenshot;
    }

    /**
     * A false addAttachment drops any captured screenshot, so the bundle goes out without one.
     */
    public void setComment(String comment, boolean addAttachment) {
        this.comment = comment;
        if (!addAttachment) {
            screenshot = null;
        }
    }

    public void startUpload(Activity activity, boolean isProgress, String fileName) {
        // A fresh task is created for each upload and kept in task so cancelUpload can reach it;
        // isProgress only decides whether dialog 10 is requested.
        task = new UploaderTask(fileName);
        if (isProgress) {
            activity.showDialog(10);
        }
        task.execute(this);
    }

    public void onProgress(int value) {
        // Progress that arrives before the dialog exists or after it is hidden is dropped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.updateProgress(value);
        }
    }

    /**
     * Called from the UI thread
     */
    public void onUploadCompleted(UploaderTask.Result result) {
        int toastRes;
        // noProgress stays true when no progress dialog was set; that suppresses the toast below,
        // but the callbacks still run.
        boolean noProgress = true;
        Context ctx = null;
        if (progressDialog != null) {
            noProgress = false;
            progressDialog.updateProgress(0);

            Activity parentWindow = progressDialog.getOwnerActivity();
            // Without an owner activity the dialog is dismissed directly, and the toast falls back
            // to the dialog's own context.
            if (parentWindow == null) {
                CommonUtils2.logErrorMessage("uploadCompleted: can not obtain parent window for the progress dialog");
                progressDialog.dismiss();
            } else {
                ctx = parentWindow;
                parentWindow.removeDialog(10);
            }
        }

        if (!noProgress) {
            // Cancellation maps to INTERRUPTED and its message; FAILED and any other value get the
            // failure message.
            switch (result) {
                case OK:
                    toastRes = StringIds.REPORT_UPLOAD_SUCCESS_MSG;
                    break;
                case INTERRUPTED:
                    toastRes = StringIds.REPORT_UPLOAD_INTERRUPTED_MSG;
                    break;
                default:
                    toastRes = StringIds.REPORT_UPLOAD_FAILED_MSG;
            }

            Toast.makeText(ctx == null ? progressDialog.getContext() : ctx, toastRes, Toast.LENGTH_SHORT).show();
        }
        // At most one callback runs, chosen by whether the result is OK.
        if (result == UploaderTask.Result.OK && onSuccess != null) {
            onSuccess.run();
        }

        if (result != UploaderTask.Result.OK && onFailure != null) {
            onFailure.run();
        }

        if (!noProgress) {
            progressDialog = null;
        }

        // Resets per-upload state so the next report starts clean; recycle() frees the
        // screenshot's pixel memory.
        task = null;

        if (screenshot != null) {
            screenshot.recycle();
        }
        screenshot = null;

        onSuccess = null;
        onFailure = null;
    }

    public final void setSuccessCallback(Runnable successCallback) {
        onSuccess = successCallback;
    }

    public void setFailureCallback(Runnable failureCallback) {
        // On global-trader-only builds the callback is not stored, and onFailure keeps its
        // previous value, which is null after any completed upload.
        if (!AllowedFeatures.isGlobalTraderOnly()) {
            onFailure = failureCallback;
        }
    }

    /**
     * Creates a log bundle with the comment & the screenshot and uploads that to the configured log upload URL,
     * falling back to the default one.
     *
     *
     * @return true if the upload was successful
     */
    public boolean createBundleAndUpload(DirectDebitModel cancel, String fileName) throws IOException {
        CommonUtils2.logMessage("createBundleAndUpload");
        // The whole tar is built in memory first so the same bytes can be sent again to the
        // fallback URL.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!writeBundle(screenshot, comment, out)) {
            return false;
        }
        // first is the name the upload is filed under; second is non-null only when a log upload
        // key is used, and then holds the username.
        Pair<String, String> uploadNameUserNamePair = getUploadName();
        String uploadName = uploadNameUserNamePair.first;
        // True when settings are not loaded yet or the network is public; the same value goes to
        // every upload attempt.
        boolean wantHid = TwsPersistentSettings.instance == null || TwsPersistentSettings.instance.isPublicNetwork();
        String keyType;
        // The debug line masks the username, while a log upload key is shown as is.
        if (!CommonUtils2.isNotEmpty(uploadNameUserNamePair.second)) {
            keyType = String.format("(username=%s)", BaseUIUtil.maskSensitiveData(uploadName));
        } else {
            keyType = String.format("( logUploadName=%s username=%s)", uploadName, BaseUIUtil.maskSensitiveData(uploadNameUserNamePair.second));
        }
        logDebug(String.format("uploading log with screenshot=%s, %s isPublicNetwork=%s", screenshot != null, keyType, wantHid));
        byte[] bytes = out.toByteArray();
        logDebug("Uploading: tar archive size = " + bytes.length);


        InputStream in = new ByteArrayInputStream(bytes);
        // Saving reads the stream to its end, so it is reset before uploadTo sends it.
        if (saveArchiveToFile) {
            saveArchiveFile(in);
            // reset() returns a ByteArrayInputStream to position 0 when no mark was set.
            in.reset();
        }

        boolean uploaded;
        String uploadURL = null;
        try {
            // If reading the configured URL throws, uploadURL stays null, so the fallback below
            // still runs because a non-null default never equals null.
            uploadURL = SharedPersistentStorage.getLogUploadUrl();
            uploaded = uploadTo(uploadURL, uploadName, in, fileName, wantHid, cancel);
        } catch (Exception ex) {
            uploaded = false;
            CommonUtils2.logErrorWithCause("Uploading log bundle failed, fallback to default url", ex);
        }
        // The fallback runs only when the default URL differs from the configured one; if both
        // match, the first result stands. A fresh stream over the same bytes is passed.
        if (!uploaded) {
            try {
                String s = SharedPersistentStorage.getDefaultLogUploadUrl();
                if (!s.equals(uploadURL)) {
                    return uploadTo(s, uploadName, new ByteArrayInputStream(bytes), fileName, wantHid, cancel);
                }
            } catch (Exception ex) {
                uploaded = false;
                CommonUtils2.logErrorWithCause("Uploading log bundle by default url failed", ex);
            }
        }
        return uploaded;
    }

    /**
     * Only IOException becomes false here; other exceptions reach createBundleAndUpload's catch,
     * which also counts them as a failed attempt. cancel is the running UploaderTask, passed on to
     * the upload call.
     */
    public final boolean uploadTo(String url, String uploadName, InputStream in, String fileName, boolean wantHid, DirectDebitModel cancel) {
        try {
            logDebug("Uploading log bundle to " + url);
            HintTransitions.upload(url, uploadName, in, fileName, wantHid, cancel);
            logDebug("Log bundle was successfully uploaded to " + url);
            return true;
        } catch (IOException e) {
            CommonUtils2.logErrorWithCause("Error when uploading log bundle to " + url, e);
            return false;
        }
    }

    /**
     * Example: with autoReport false and USER the middle part is _ULOG_; with autoReport true,
     * CRASH gives _ROBOC_ and every other type gives _ROBO_. A null type is treated as CRASH.
     */
    public String createFileName(LogType logType) {
        if (logType == null) logType = LogType.CRASH;

        String name = '_' + (autoReport ? (logType == LogType.CRASH ? LogType.AUTO_CRASH : LogType.AUTO).tag() : logType.tag()) + '_';
        String prefix;

        try {
            // Any failure while checking the feature flags falls back to the aTws prefix.
            prefix = getAppPrefix();
        } catch (Throwable e) {
            logDebug("Uploader.createFileName(): can not get app prefix, fallback to aTws");
            prefix = "aTws";
        }

        // The timestamped name ends in .tar.gz.zip.
        return DateFormats.timestampedName(prefix + name, ".tar.gz.zip");
    }

    public String getDefaultFileName() {
        return createFileName(logType);
    }

    /**
     * Overwrites logArchive.7z in the private files directory with the rest of in; in is left open
     * so the caller can reset it.
     */
    public final void saveArchiveFile(InputStream in) throws IOException {
        Context context = AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext();
        String fileName = "logArchive.7z";
        OutputStream out = new FileOutputStream(new File(context.getFilesDir().getAbsolutePath(), fileName), false);
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }

    public static UploadDialog createUploadDialog(Activity activity) {
        return new UploadDialog(activity, instance);
    }

    public static void showUserReport(Activity activity, boolean takeScreenshot, LogType logType) {
        showReport(activity, takeScreenshot, null, logType);
    }

    /**
     * Stores the options and clears any earlier screenshot first, so values from a previous report
     * don't carry over.
     */
    public static void showReport(final Activity activity, final boolean takeScreenshot, String summary, LogType logType) {
        Uploader instance = getInstance();
        instance.takeScreenshot = takeScreenshot;
        instance.screenshot = null;
        instance.summary = summary;
        instance.logType = logType;

        final Window parentWindow = activity.getWindow();
        final View decorView = parentWindow.getDecorView();
        // Without a decor view the screenshot request is ignored and the dialog opens at once.
        final boolean canSnapshot = takeScreenshot && decorView != null;
        if (canSnapshot) {
            // The keyboard is hidden and the view invalidated so the capture, taken after the 200
            // ms delay, shows the redrawn screen.
            BaseUIUtil.hideSoftKeyboard(activity, decorView.getWindowToken());
            decorView.invalidate();

            Runnable showDialogTask = new Runnable() {
                @Override
                public void run() {
                    decorView.setDrawingCacheEnabled(true);
                    // The bitmap is built while the drawing cache is enabled, then caching is
                    // turned off again.
                    setScreenshot(getInstance(), Bitmap.createBitmap(decorView.getDrawingCache()));
                    decorView.setDrawingCacheEnabled(false);
                    activity.showDialog(9);
                }
            };
            new Handler().postDelayed(showDialogTask, 200); //take extra little delay to ensure canvas is invalidated (to ensure it is displayed correctly)
        } else {
            activity.showDialog(9);
        }
    }

    public static void setUploadOnClick(View view, final Activity activity, final boolean screenshot) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserReport(activity, screenshot, LogType.USER);
            }
        });
    }

    /**
     * Captures synchronously with no redraw delay; a missing decor view logs an error, and the
     * report goes out without a screenshot.
     */
    public static void uploadReportSilent(Activity activity, Runnable onSuccess, Runnable onFailure, boolean snapshot, String comment, boolean isProgress, String fileName) {
        Bitmap shot = null;
        if (snapshot) {
            Window parentWindow = activity.getWindow();
            View decorView = parentWindow.getDecorView();
            if (decorView != null) {
                decorView.setDrawingCacheEnabled(true);
                shot = Bitmap.createBitmap(decorView.getDrawingCache());
                decorView.setDrawingCacheEnabled(false);
            } else {
                CommonUtils2.logErrorMessage("Uploader.uploadReportSilent can't create snapshot due decorView is null");
            }
        }

        uploadReport(activity, onSuccess, onFailure, shot, comment, isProgress, fileName);
    }

    public static void uploadReport(Activity activity, Runnable onSuccess, Runnable onFailure, Bitmap shot, String comment, boolean isProgress, String fileName) {
        Uploader uploader = getInstance();
        uploader.screenshot = shot;
        // Passing shot != null keeps the screenshot only when one was actually captured.
        uploader.setComment(comment, shot != null);
        uploader.setSuccessCallback(onSuccess);
        uploader.setFailureCallback(onFailure);
        uploader.startUpload(activity, isProgress, fileName);
    }

    public boolean isScreenshotEnabled() {
        return takeScreenshot;
    }

    public static Uploader getInstance() {
        return instance;
    }

    public static void reportCrash(final Activity activity, Runnable onSuccess, Runnable onFailure) {
        Uploader uploader = getInstance();
        uploader.logType = LogType.CRASH;
        // Crash reports carry no screenshot and no progress dialog. The file name is computed now,
        // so its CRASH or ROBOC tag depends on autoReport from the previous logcat read, not this
        // report's.
        uploadReportSilent(activity, onSuccess, onFailure, false, "Automated error report", false, uploader.getDefaultFileName());
    }

    public static Bitmap setScreenshot(Uploader uploader, Bitmap bitmap) {
        uploader.screenshot = bitmap;
        return bitmap;
    }

    public static void bindPreference(Preference preference, final Activity activity, final boolean snapshot) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showUserReport(activity, snapshot, LogType.USER);
                    return true;
                }
            });
        }
    }

    public static ProgressDialog2 createProgressDialog(Activity parentActivity) {
        ProgressDialog2 progressDialog2 = new ProgressDialog2(parentActivity, parentActivity.getResources().getString(StringIds.REPORT_UPLOAD_MSG),
                true, false, StringIds.CANCEL
                , new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                instance.cancelUpload();
            }
        });
        // Records the dialog on the shared instance so progress and completion can update it;
        // cancelling the dialog cancels the running upload.
        instance.progressDialog = progressDialog2;
        return progressDialog2;
    }

    public final void cancelUpload() {
        if (task != null) {
            // Completion is reported here only when cancel succeeds; AsyncTask then skips
            // onPostExecute, so it is not reported twice. If the task has already finished, cancel
            // returns false and the normal completion path runs.
            if (task.cancel(true)) {
                onUploadCompleted(UploaderTask.Result.INTERRUPTED);
            }
        }
    }

    public static void logDebug(String msg) {
        // Messages reach the app log only when extended logging is on.
        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage(msg);
        }
    }

    /**
     * Archive entry order is Screenshot.png, comment.txt, the dispatcher's log entry, Android.log,
     * then bundleinfo.json. On interruption or any other exception it returns false and leaves out
     * partly written; finish() completes the archive.
     */
    public static boolean writeBundle(Bitmap shot, String comment, OutputStream out) {
        TarWriter writer = new TarWriter(out);
        try {
            if (shot != null) {
                addScreenshot(writer, shot);
            }
            if (!CommonUtils2.isEmptyText(comment)) {
                byte[] bytes;
                try {
                    // Java's UTF-16 encoder writes a byte-order mark first; the platform default
                    // encoding is the fallback.
                    bytes = comment.getBytes("UTF-16");
                } catch (UnsupportedEncodingException e) {
                    bytes = comment.getBytes();
                    CommonUtils2.logErrorWithCause("Failed to encode UTF-16", e);
                }
                writer.writeBytes(bytes, "comment.txt");
            }
            // When no dispatcher is installed, the bundle carries no app log files.
            if (LogDispatcher.getInstance() != null) {
                // The boolean result is not checked, so a failure there still lets logcat and
                // bundle info be added.
                LogDispatcher.getInstance().writeTarEntry(writer);
            }
            addAndroidLog(writer);
            addBundleInfo(writer);
            writer.finish();
        } catch (InterruptedIOException e) {
            CommonUtils2.logMessageWithFlag("Uploading log bundle interrupted", true);
            return false;
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Uploading log bundle failed", e);
            Log.e("aTws", LogDispatcher.describeThrowable(e));
            return false;
        }
        return true;
    }

    public static void addBundleInfo(TarWriter writer) {
        String username = TwsPersistentSettings.instance != null ? TwsPersistentSettings.instance.getUname() : null;
        // No bundle info is written without a username, which includes the case where settings are
        // not loaded.
        if (CommonUtils2.isEmptyText(username)) {
            return;
        }
        JSONObject content = new JSONObject();
        try {
            content.put("settingsDirName", CloudStorage.encodeKey(username));
            // Dev builds send their version name with each run of characters other than digits and
            // dots replaced by "0.", so "8.4-beta" becomes "8.40."; other builds send the fixed
            // string.
            content.put("buildVersion", AppConfig.getInstance().isDevBuild() ? AppConfig.getInstance().getVersionName().replaceAll("[^0-9.]+", "0.") : "8.4.772");

            writer.writeBytes(content.toString().getBytes(), "bundleinfo.json");
        } catch (Exception e) {
            // Errors are only logged, so a failed info entry doesn't fail the bundle.
            CommonUtils2.logException(e);
        }
    }

    public static void addScreenshot(TarWriter writer, Bitmap shot) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 90, bos);
        byte[] screenshotPngRawData = bos.toByteArray();
        writer.writeBytes(screenshotPngRawData, "Screenshot.png");
    }

    public static void addAndroidLog(TarWriter writer) throws IOException {
        writer.writeBytes(readLogcat().getBytes(), "Android.log");
    }

    public static String readLogcat() throws IOException {
        // -d dumps the current log buffer and exits, so the read below ends; -v time puts a
        // timestamp on each line.
        Process process = Runtime.getRuntime().exec("logcat -d -v time");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder log = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append('\n');
            }
        } finally {
            // The nested finally destroys the process even if closing the reader throws.
            try {
                bufferedReader.close();
            } finally {
                process.destroy();
            }
        }
        String logcat = log.toString();
        // Side effect: marks the report as automated when the dump contains any ignored tag, which
        // changes the file name tag of later reports.
        instance.autoReport = hasIgnoredTag(logcat);
        return logcat;
    }

    public static boolean hasIgnoredTag(String logcat) {
        for (String ignoredTag : ignoredTags) {
            if (logcat.indexOf(ignoredTag) != -1) return true;
        }
        return false;
    }

    public static Pair<String, String> getUploadName() {
        TwsPersistentSettings ps = TwsPersistentSettings.instance;
        // There are three cases: no settings or config gives earlycr; a dev build or an empty log
        // upload key gives a cleaned username-based key; otherwise the result is the log upload
        // key with the username as second.
        if ( ps == null || AppConfig.getInstance() == null ) {
            return new Pair<>("earlycr", null);
        } else if (AppConfig.getInstance().isDevBuild() || !CommonUtils2.isNotEmpty(ps.getLogUploadKey())) {
            String key = ps.getUname();
            // Usernames that pass the email check go through encryptConditionally before use.
            if ( DemoEmailLoginPanel.isValidEmail(key) ) {
                key = StringUtils.encryptConditionally(key);
            }
            if (CommonUtils2.isEmptyText(key)) {
                key = AppConfig.getInstance().getDefaultUploadName();
                if (CommonUtils2.isEmptyText(key)) {
                    key = "Unknown";
                }
            }
            // Example: a key of "a b+c" becomes "a_bc".
            key = StringUtils.replaceInString(key, " ", "_");
            key = StringUtils.replaceInString(key, "+", "");
            return new Pair<String, String>(key, null);
        } else {
            return new Pair<String, String>(ps.getLogUploadKey(), ps.getUname());
        }
    }

    public static String getAppPrefix() {
        // Global trader is checked first, so a build flagged as both gets aGlobal.
        return AllowedFeatures.isGlobalTrader() ? "aGlobal" : AllowedFeatures.isImpact() ? "aImpact" : "aTws";
    }

    public String getSummary() {
        return summary;
    }

    public static Uploader getSharedInstance() {
        return instance;
    }

}
