/*
 * Deletes app-private files that pass a name filter, and opens a file in another app through a
 * FileProvider content URI. A toast is shown when the file is missing or cannot be opened.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.ids.StringIds;
import app.resources.AndroidResources;
import atws.shared.ui.table.Filter2;

import java.io.File;

import utils.CommonUtils2;

public class TempFileManager {

    public static void deleteFilesMatching(Context ctx, Filter2<String> fileNameFilter) {
        String[] fileList = new String[0];
        try {
            // If listing fails, the error is logged and the empty array stays in place, so nothing
            // is deleted.
            fileList = ctx.fileList();
        } catch (Throwable t) {
            CommonUtils2.logErrorWithCause("Failed to delete temp files !", t);
        }

        if (fileList != null) {
            for (String file : fileList) {
                if (fileNameFilter.accept(file)) {
                    // A failed deletion is logged and the loop goes on with the remaining files.
                    if (!ctx.deleteFile(file)) {
                        CommonUtils2.logErrorMessage("Failed to delete file '" + file + "'");
                    }
                }
            }
        }
    }

    public static void deleteNewsTempFiles(Context ctx) {
        deleteFilesMatching(ctx, new Filter2<String>() {
            @Override
            public boolean accept(String item) {
                // Matches by name prefix only.
                return item.startsWith("atws_news_");
            }
        });
    }

    public static void openFile(File file, Context ctx, String mime) {
        if (file.exists()) {
            // FileProvider.getUriForFile throws IllegalArgumentException for a file outside its
            // configured paths. That happens inside this try, so it ends in the cannot-open toast
            // just as a missing viewer does.
            try {
                ctx.startActivity(createViewIntent(ctx, file, mime));
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("Failed to open file '" + file + "'", e);
                Toast.makeText(ctx, AndroidResources.getFormattedString(StringIds.CANNOT_OPEN_FILE_TYPE, mime),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ctx, AndroidResources.getFormattedString(StringIds.FILE_NOT_FOUND, file.toString()), Toast.LENGTH_LONG).show();
        }
    }

    public static Intent createViewIntent(Context ctx, File file, String mime) {
        Uri fileUri = FileProvider.getUriForFile(ctx, "atws.fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
        intent.setDataAndType(fileUri, mime);
        // Grants the receiving app read access to the content URI, which it could not open
        // otherwise.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }
}
