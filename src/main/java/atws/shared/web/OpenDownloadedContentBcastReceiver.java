package atws.shared.web;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import utils.Callback;
import utils.CommonUtils2;

/**
 * Waits for the download with the given id to complete, then opens the downloaded file; a failed
 * download is reported to the callback. It unregisters itself once its download is done.
 */
public class OpenDownloadedContentBcastReceiver extends BroadcastReceiver {
    public final String m_fileName;
    public final long m_downloadId;
    public final Callback<String> m_callback;

    public OpenDownloadedContentBcastReceiver(String fileName, long downloadId, Callback<String> callback) {
        m_fileName = fileName;
        m_downloadId = downloadId;
        m_callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id != m_downloadId) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(this);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(m_downloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    openDownloadedFile(context, downloadManager.getUriForDownloadedFile(m_downloadId), downloadManager.getMimeTypeForDownloadedFile(m_downloadId));
                } else {
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    onDownloadFailed(context, m_fileName, "Download of " + m_fileName + " failed, reason " + reason);
                }
            } else {
                onDownloadFailed(context, m_fileName, "Download of " + m_fileName + " not found");
            }
        }
    }

    public void openDownloadedFile(Context context, Uri uri, String mimeType) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mimeType);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(view);
            if (m_callback != null) {
                m_callback.onSuccess(m_fileName);
            }
        } catch (ActivityNotFoundException e) {
            onDownloadFailed(context, m_fileName, "No application to open " + m_fileName);
        }
    }

    public void onDownloadFailed(Context context, String uri, String message) {
        CommonUtils2.logErrorMessage("OpenDownloadedContentBcastReceiver: " + message);
        if (m_callback != null) {
            m_callback.onError(message);
        }
    }
}
