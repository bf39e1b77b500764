/*
 * Classifies link schemes and routes links: a "tws" scheme resolves to a MobileTool by host, and
 * other schemes decide whether a URL stays inside the app. openUri opens the resolved tool or
 * returns a localized unsupported-link message, and openDataUsageSettings launches the system data
 * usage screen.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.resources.AndroidResources;

import app.locale.LocalizedStrings;

import app.ids.StringIds;

import utils.CommonUtils2;

public class TwsLinkUtil {

    /**
     * Looks up the tool by host without checking the scheme, so any URI with a matching host
     * resolves; the URI must be non-null.
     */
    public static MobileTool getToolFromUri(Uri uri) {
        return MobileTool.getMobileToolByToolId(uri.getHost());
    }

    /**
     * Only a case-insensitive "tws" scheme resolves; a tws link with an unknown host is logged as
     * an error, and other schemes are logged only when extended logging is on.
     */
    public static MobileTool getToolFromTwsLink(Uri uri) {
        if (uri != null) {
            if ("tws".equalsIgnoreCase(uri.getScheme())) {
                final MobileTool mt = MobileTool.getMobileToolByToolId(uri.getHost());
                if (mt == null) {
                    CommonUtils2.logErrorMessage("URI is a TwsLink, but not valid, because there is no tool for it. - Uri = " + uri);
                }
                return mt;
            } else if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logWarning("URI " + uri.toString() + " is not a TwsLink.");
            }
        }
        return null;
    }

    public static boolean isBlobUrl(String url) {
        return CommonUtils2.equalsIgnoreCaseNullable("blob", url);
    }

    /**
     * Unlike the other checks, which take a scheme, this compares the whole URL.
     */
    public static boolean isAutoHelpUrl(String url) {
        return CommonUtils2.equalsIgnoreCaseNullable("lorvavia://auto_help.html", url);
    }


    public static boolean isDataUsageUrl(String url) {
        return CommonUtils2.equalsIgnoreCaseNullable("datausage", url);
    }

    public static boolean isFileUrl(String url) {
        return CommonUtils2.equalsIgnoreCaseNullable("file", url);
    }

    public static boolean isHttpUrl(String url) {
        return CommonUtils2.equalsIgnoreCaseNullable("http", url);
    }

    public static boolean isHttpsUrl(String url) {
        return CommonUtils2.equalsIgnoreCaseNullable("https", url);
    }

    public static boolean isTradingSettingsUrl(String url) {
        return CommonUtils2.equalsIgnoreCaseNullable("tradingsettings", url);
    }

    public static boolean isTwsUrl(String url) {
        return CommonUtils2.equalsIgnoreCaseNullable("tws", url);
    }

    /**
     * Data usage, file, trading settings and tws schemes, or the exact auto help URL, stay inside
     * the app; any exception while parsing is logged and yields false.
     */
    public static boolean mustBeOpenedInternally(String url) {
        try {
            final String scheme = Uri.parse(url).getScheme();
            final boolean mustBeOpenedInternally =
                    isDataUsageUrl(scheme) || isFileUrl(scheme) || isAutoHelpUrl(url) || isTradingSettingsUrl(scheme);
            return mustBeOpenedInternally || isTwsUrl(scheme);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("TwsLinkUtil.mustBeOpenedInternally exception occurred while URL parsing", e);
            return false;
        }
    }

    public static void openDataUsageSettings(Context context) {
        try {
            CommonUtils2.logMessageWithFlag("opening Android/Settings/DataUsage...", true);
            final Intent i = new Intent();
            // An explicit component targets the system Settings data usage screen directly.
            i.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));

            // NEW_TASK lets the screen start from a non-activity context, and MULTIPLE_TASK asks
            // for a separate task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            // Checking resolution first means a missing screen is logged instead of failing to
            // start; any other exception is caught and logged below.
            if (BaseUIUtil.canResolveIntent(i)) {
                context.startActivity(i);
            } else {
                CommonUtils2.logErrorMessage("Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)");
            }
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Unable to open Android/Settings/DataUsage: " + e, e);
        }
    }

    /**
     * Returns whatever the tool's open returns, or, when no tool matches, the unsupported-link
     * message with the URI filled in.
     */
    public static String openUri(Activity activity, Uri uri, MobileTool.ToolContext toolContext) {
        final MobileTool mobileTool = getToolFromTwsLink(uri);

        if (mobileTool != null) {
            return mobileTool.open(activity, uri, toolContext);
        } else {
            return LocalizedStrings.replacePlaceholder(AndroidResources.getString(StringIds.unsupported_link), uri.toString());
        }
    }
}
