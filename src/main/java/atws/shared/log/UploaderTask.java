/*
 * Runs one log bundle upload as an AsyncTask and reports the outcome to the Uploader on the UI
 * thread. It also serves as the DirectDebitModel passed to the upload, turning its progress
 * callbacks into published progress.
 */
package atws.shared.log;

import android.os.AsyncTask;

import app.upload.DirectDebitModel;

import utils.CommonUtils2;

public class UploaderTask extends AsyncTask<Uploader, Integer, UploaderTask.Result> implements DirectDebitModel {
    public enum Result {OK, FAILED, INTERRUPTED}

    public final String fileName;
    public Uploader uploader;

    public UploaderTask(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void onProgress(int value) {
        // Scales by ten for the progress dialog, so 7 becomes 70.
        publishProgress(value * 10);
    }

    @Override
    public Result doInBackground(Uploader... params) {
        uploader = params[0];
        try {
            // The task passes itself as the cancel model; any Throwable, including runtime errors,
            // maps to FAILED.
            return uploader.createBundleAndUpload(this, fileName) ? Result.OK : Result.FAILED;
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("uploadBitmapaAndLogToServer failed", e);
            return Result.FAILED;
        }
    }

    @Override
    public void onPostExecute(Result result) {
        // uploader was set in doInBackground, which runs before this; a cancelled task reports
        // INTERRUPTED.
        uploader.onUploadCompleted(isCancelled() ? Result.INTERRUPTED : result);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        uploader.onProgress(values[0]);
    }
}
