/*
 * Helpers for HTML shown in a WebView: building a theme style block and splicing it into the head,
 * marking the page right-to-left, loading HTML as base64, and swapping a WebView for a fresh one
 * of the same kind. Inflation checks the GuardedWebView state. Only AVAILABLE tries the requested
 * layout. Otherwise a fallback layout offers a store update and, for an outdated WebView, a
 * continue button that restores AVAILABLE and broadcasts so screens can retry.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.NestedScrollingWebView;
import atws.shared.web.WebRequestParams;

import app.resources.AndroidResources;

import app.navigation.AppPlatformHolder;

import java.util.AbstractMap;
import java.util.Map;

import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;


import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

import control.Control;

public class WebHtmlUtil {

    /**
     * Each entry becomes selector{declarations}, inserted as given. For example, ("a:link",
     * "color:#0000ff;") yields <style>a:link{color:#0000ff;}</style>, and no entries yield an
     * empty style element.
     */
    public static String buildStyleSheet(Map.Entry<String, String>... styles) {
        StringBuilder sb = new StringBuilder();
        sb.append("<style>");
        for (Map.Entry<String, String> style : styles) {
            sb.append(style.getKey());
            sb.append('{');
            sb.append(style.getValue());
            sb.append('}');
        }
        sb.append("</style>");

        return sb.toString();
    }

    public static String buildThemeStyle(Context context) {

        String bkg = BaseUIUtil.formatHexColor(BaseUIUtil.getThemeColor(context, android.R.attr.windowBackground));
        String text = BaseUIUtil.formatHexColor(BaseUIUtil.getThemeColor(context, AttrIds.textColor));
        String link = BaseUIUtil.formatHexColor(BaseUIUtil.getThemeColor(context, AttrIds.linkColor));

        return buildStyleSheet(
                new AbstractMap.SimpleImmutableEntry<String, String>("body", "color:" + text + ";background-color:" + bkg + ";"),
                new AbstractMap.SimpleImmutableEntry<String, String>("a:link", "color:" + link + ";")
        );
    }

    public static String createReconnectMessage() {
        try {
            JSONObject reconnectEvent = new JSONObject();
            // Produces {"action":"connection_restored"}, with a data object holding SESSIONID only
            // when the server session id is non-empty.
            reconnectEvent.putOpt("action", "connection_restored");

            String sessionId = Control.getInstance().getServerSessionId();

            if (CommonUtils2.isNotEmpty(sessionId)) {
                JSONObject data = new JSONObject();
                data.put("SESSIONID", sessionId);
                reconnectEvent.put("data", data);
            }

            return reconnectEvent.toString();
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("WebHtmlUtil.createReconnectMessage", e);
        }

        // This line is reached only after a logged JSONException, so callers get an empty string
        // instead of JSON.
        return "";
    }

    public static Pair<Boolean, View> inflateWebView(LayoutInflater inflater, int resource) {
        return inflateWebViewInGroup(inflater, resource, null, false);
    }

    public static Pair<Boolean, View> inflateWebViewInGroup(LayoutInflater inflater, int resource, ViewGroup container, boolean attachToRoot) {
        return inflateWebViewOrFallback(inflater, resource, container, attachToRoot, true, true);
    }

    public static Pair<Boolean, View> inflateWebViewOrFallback(LayoutInflater inflater, int resource, ViewGroup container, boolean attachToRoot,
            boolean showUpgradeBtn, boolean showContinueBtn) {
        // The first value of the returned pair tells whether the requested layout was inflated.
        // The second is what inflate returned, which with attachToRoot and a container is the
        // container itself.
        View root = null;
        boolean wasInflated = false;

        GuardedWebView.State webViewState = GuardedWebView.state();
        if (webViewState == GuardedWebView.State.AVAILABLE) {
            // Throwable is caught rather than only Exception, so errors raised while the layout's
            // WebView is created also lead to the fallback. The stack trace is logged only when
            // debug is on.
            try {
                root = inflater.inflate(resource, container, attachToRoot);
                wasInflated = true;
            } catch (Throwable e) {
                if (CommonUtils2.isDebugEnabled()) {
                    CommonUtils2.logErrorWithCause("Unable to initialize webview", e);
                } else {
                    CommonUtils2.logErrorMessage("Unable to initialize webview");
                }
            }
        }

        if (!wasInflated) {
            root = inflater.inflate(LayoutIds2.webviewUnavailable, container, attachToRoot);

            // Only an outdated WebView gets the version message, the update wording and, if
            // requested, the continue button.
            if (webViewState == GuardedWebView.State.OLD_VERSION) {
                BaseUIUtil.findViewAndConsume(root, ViewIds.webviewMessage, WebHtmlUtil::setVersionText);
                BaseUIUtil.findViewAndConsume(root, ViewIds.updateButton, WebHtmlUtil::setFallbackText);

                if (showContinueBtn) {
                    BaseUIUtil.findViewAndConsume(root, ViewIds.continueButton, (view) -> setupContinueButton(inflater, view));
                }
            }

            // This runs in every fallback state, after any text was set on the same button. The
            // button gets the store listener when showUpgradeBtn is true and is hidden otherwise.
            BaseUIUtil.findViewAndConsume(root, ViewIds.updateButton, (view) -> setupUpdateButton(showUpgradeBtn, view));
        }

        return Pair.create(wasInflated, root);
    }

    /**
     * Puts headContent inside the head element. With an existing <head>, it goes right after that
     * tag. Otherwise a head is built after <html>, or after a new <html> added in front, and the
     * rest is wrapped in <body> when no <body> exists. For example, both "x" and "<html>x</html>"
     * become <html><head>S</head><body>x</body></html>. Only the exact lowercase tags without
     * attributes are matched.
     */
    public static String injectHeadContent(String html, String headContent) {
        StringBuilder sb = new StringBuilder(html.length() + headContent.length());
        int i = html.indexOf("<head>");
        if (i < 0) {
            int htmlOpenTagIndex = 0;
            int j = html.indexOf("<html>");
            if (j < 0) {
                sb.append("<html>");
            } else {
                // 6 is the length of "<html>", and also of "<head>" further down, so each copy
                // stops just after the tag.
                htmlOpenTagIndex = j + 6;
                sb.append(html, 0, htmlOpenTagIndex);
            }
            sb.append("<head>");
            sb.append(headContent);
            sb.append("</head>");
            int k = html.indexOf("<body>");

            int bod;
            if (k < 0) {
                sb.append("<body>");
                bod = html.indexOf("</html>");
                // The inserted </body> goes before </html>, and the closing tag is then copied
                // after it.
                if (bod > 0) {
                    sb.append(html, htmlOpenTagIndex, bod);
                    sb.append("</body>");
                    sb.append(html, bod, html.length());
                } else {
                    sb.append(html, htmlOpenTagIndex, html.length());
                    sb.append("</body>");
                }
            } else {
                sb.append(html, htmlOpenTagIndex, html.length());
            }

            if (j < 0) {
                sb.append("</html>");
            }
        } else {
            int headContentOffset = i + 6;
            sb.append(html, 0, headContentOffset);
            sb.append(headContent);
            sb.append(html, headContentOffset, html.length());
        }

        return sb.toString();
    }

    public static String applyThemeToHtml(Context context, String html) {
        return injectHeadContent(html, buildThemeStyle(context));
    }

    public static String applyRtlDirection(String html) {
        if (BaseUIUtil.isRtl()) {
            int i = html.indexOf("<html>");
            if (i >= 0) {
                // Only the first exact "<html>" is rewritten, and only in RTL; i + 6 skips past
                // the old tag.
                html = html.substring(0, i) + "<html dir=\"rtl\">" + html.substring(i + 6);
            }
        }
        return html;
    }

    public static void setVersionText(TextView textView) {
        textView.setText(AndroidResources.getFormattedString(StringIds.webviewVersionRequired, "68.0.0"));
    }

    public static void setFallbackText(TextView textView) {
        textView.setText(StringIds.updateWebview);
    }

    public static void onContinueWithWebView(LayoutInflater inflater, View anchor) {
        // The shared state is set before the broadcast, so screens that react by inflating again
        // take the WebView path.
        GuardedWebView.state(GuardedWebView.State.AVAILABLE);

        LocalBroadcastManager.getInstance(inflater.getContext()).
                sendBroadcast(new Intent("atws.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
    }

    public static void setupContinueButton(LayoutInflater inflater, View view) {
        view.setOnClickListener(v -> onContinueWithWebView(inflater, v));
        // The continue button becomes visible only when this runs.
        BaseUIUtil.setVisible(view, true);
    }

    public static void openWebViewUpdate(View v) {
        String url = BaseUIUtil.buildMarketUrl("com.google.android.webview");
        AppPlatformHolder.getSessionController().openUrl(url, false);
    }

    public static void setupUpdateButton(boolean showUpgradeBtn, View view) {
        // When true, the button keeps its layout visibility and only gains the listener; when
        // false, it is hidden and gets no listener.
        if (showUpgradeBtn) {
            view.setOnClickListener(WebHtmlUtil::openWebViewUpdate);
        } else {
            BaseUIUtil.setVisible(view, showUpgradeBtn);
        }
    }

    public static void loadHtmlData(WebView webView, String htmlData) {
        // Base64 stops loadData from reading characters such as # and % as URL syntax. getBytes
        // uses the platform default charset, which is UTF-8 on Android.
        String base64 = Base64.encodeToString(htmlData.getBytes(), Base64.NO_PADDING);
        webView.loadData(base64, "text/html", "base64");
    }

    public static WebView replaceWebView(View view) {
        WebView newWeb = null;
        // Returns null when the WebView is unavailable, view is null, no webView child exists, or
        // that child has no parent.
        if (GuardedWebView.isAvailable()) {
            WebView oldWeb = view == null ? null : (WebView) view.findViewById(ViewIds.webView);
            ViewGroup parent = oldWeb == null ? null : (ViewGroup) oldWeb.getParent();
            if (parent == null) {
                return null;
            }
            // The old view is detached and a replacement with the same id, layout params and
            // visibility is added before destroy is called on the old one.
            parent.removeView(oldWeb);
            // Nested scrolling is kept by matching the old view's class; any other WebView is
            // replaced by a GuardedWebView.
            if (oldWeb instanceof NestedScrollingWebView) {
                newWeb = new NestedScrollingWebView(view.getContext());
            } else {
                newWeb = new GuardedWebView(view.getContext());
            }
            newWeb.setId(ViewIds.webView);
            parent.addView(newWeb, oldWeb.getLayoutParams());
            newWeb.setVisibility(oldWeb.getVisibility());
            try {
                // A failure while destroying is only logged, and the new view is still returned.
                oldWeb.destroy();
            } catch (Throwable e) {
                CommonUtils2.logErrorWithCause("Failed to destroy", e);
            }
        }
        return newWeb;
    }

    public static void enableFileAccess(WebView webView) {
        if (webView == null) {
            return;
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
    }

    public static WebRequestParams getWebAppUrlData(Bundle b) {
        if (b != null) {
            // From API 33 the type-checked getParcelable is used, and older versions use the
            // untyped call. A null bundle or a missing key gives null.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    b.getParcelable("atws.activity.webapp.url.data", WebRequestParams.class) :
                    b.getParcelable("atws.activity.webapp.url.data");
        }
        return null;
    }
}
