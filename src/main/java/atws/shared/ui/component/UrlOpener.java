/*
 * Opens a link through BaseUIUtil and, when that reports failure, shows a long toast and logs the
 * URL.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.widget.Toast;

import atws.shared.util.BaseUIUtil;

import app.ids.StringIds;

import utils.CommonUtils2;

public class UrlOpener {

    public static void openUrl(Context context, String url) {
        if (!BaseUIUtil.openExternalLink(context, url)) {
            showOpenFailure(context, url);
        }
    }

    /**
     * The toast text comes from a string resource and leaves out the URL; only the log line
     * includes it.
     */
    public static void showOpenFailure(Context context, String url) {
        Toast.makeText(context, StringIds.no_app_for_url, Toast.LENGTH_LONG).show();
        CommonUtils2.logErrorMessage(String.format("Failed to open URL %s since no appropriate application found.", url));
    }
}
