package atws.shared.activity.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.alerts.SsoAuthenticator;
import app.ids.StringIds;
import app.links.Link;
import app.links.LinksListener;
import app.navigation.AppPlatformHolder;
import app.uar.UarDataManager;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.PrivacyModeUtil;
import atws.shared.util.TwsLinkUtil;
import atws.shared.web.WebRequestParams;

import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;
import utils.StringUtils;

/**
 * Requests a list of Link items and opens them.
 */
public abstract class BaseLinksLogic {

    public final List<Link> links = new ArrayList<>();

    public LinksHost host;
    public String linksType;

    /** Show the collected links on host UI. */
    abstract public void showLinks(List<Link> links);
    
    /** Optional way to show a message on the host screen when need. */
    abstract public void showMessage(int msgId);

    abstract public boolean hasLinksSource();


    private void onRequestFailed() { setState(STATE.FAILED); }

    public void onLinksLoaded(List<Link> fetchedLinks) {
        // Links accumulate: each load appends, so the server link from init and fetched links
        // appear together.
        if (!fetchedLinks.isEmpty()) {
            links.addAll(fetchedLinks);
            showLinks(links);
        }
        // State follows all collected links, not just this batch; NO_DATA only when none were ever
        // added.
        setState(links.isEmpty() ? STATE.NO_DATA : STATE.OK);
    }


    /**
     * Process link attempting to open it in an advanced way (e.g. opening bulletins).
     * Returning false is like "fallback" for standard link processing.
     *
     * @return true if the link was opened by other means, false if the link is standard and should be OPENED as
     * usual
     *
     * @param link The link to open.
     */
    public final boolean tryOpenLink(Link link) {
        // Returns false with no host activity, so the caller falls back to standard opening.
        String resolvedUrl = link.getResolvedUrl();
        Activity activity = getHostActivity();
        if (activity != null) {
            // intercept bulletins link
            if (link.isShowBulletins()) {
                // -1 is passed through to openBulletins unchanged.
                AppPlatformHolder.getFyiManager().openBulletins(activity, -1);
                return true;
            } else if (PrivacyModeUtil.isPrivacyModeActive(activity) && TwsLinkUtil.isAutoHelpUrl(resolvedUrl)) {
                // Privacy mode: open auto help directly.
                SsoAuthenticator.openSsoLink(activity, resolvedUrl);
                return true;
            }
        }
        return false;
    }

    public Activity getHostActivity() { return host != null ? host.getActivity() : null; }

    public void init(LinksHost linksHost, Bundle savedInstanceState) {
        host = linksHost;
        if (savedInstanceState != null) {
            // The restored type replaces any value set before init.
            linksType = savedInstanceState.getString("atws.activity.links.linksType");
        }
        // Local subclasses skip both the server link and the network request.
        if (!isLocal()) {
            Control c = Control.getInstance();
            String serverDeviceTag = c.getDefaultAccount();
            if (hasLinksSource() && CommonUtils2.isNotEmpty(serverDeviceTag)) {
                List<Link> serverLinks = new ArrayList<>();
                // Format expected as "first|second"; fewer than two parts gives no server link but
                // still calls onLinksLoaded, which sets NO_DATA if nothing else is loaded.
                List<String> serverDetails = StringUtils.split(serverDeviceTag, "|");
                if (serverDetails.size() > 1) {
                    serverLinks.add(new Link("", serverDetails.get(0), serverDetails.get(1), null));
                }
                onLinksLoaded(serverLinks);
            }
            requestLinks();
        }
    }


    public void logFailure(String desc) {
        CommonUtils2.logWarning("requestLinks.failed: " + desc);
    }

    public LinksHost getHost() { return host; }

    public void setHost(LinksHost linksHost) {
        host = linksHost;
    }

    public void detachHost() { host = null; }

    public void requestLinks() {
        setState(STATE.LOADING);
        UarDataManager.INSTANCE.requestLinks(linksType, createLinksCallback());
    }

    public LinksListener createLinksCallback() {
        return new LinksListener() {

            private void deliver(List<Link> linksList) {
                // A missing entry for linksType is delivered as an empty list so state becomes
                // NO_DATA or stays OK.
                onLinksLoaded(linksList != null ? linksList : new ArrayList<>());
            }

            /**
             * Callback for {@link #requestLinks()} of error case.
             */
            @Override
            public void report(String errMsg) {
                onRequestError(errMsg);
            }

            /**
             * Callback for {@link #requestLinks()}.
             */
            @Override
            public void onLinks(Map<String, List<Link>> allLinks) {
                // Runs on the callback's thread; only deliver is posted to the UI thread.
                List<Link> linksList = allLinks.get(linksType);
                String debugMsg = null;
                if (!CommonUtils2.isEmptyCollection(linksList)) {
                    debugMsg = linksList.toString();
                }
                CommonUtils2.logMessage(StringUtils.concat2("requestLinks.OK: ", CommonUtils2.isNotEmpty(debugMsg) ? BaseUIUtil.buildTaggedMessage(debugMsg) : debugMsg));
                // switch to ui thread
                runOnUiThread(() -> deliver(linksList));
            }
        };
    }



    public void onRequestError(String errMsg) {
        // log the failure
        logFailure(errMsg);
        // switch to ui thread
        runOnUiThread(() -> onRequestFailed());
    }

    /***
     * @param url       URL to show.
     * @param title     Title for the link activity.
     */
    public void openInternalBrowser(String title, String url) {
        Activity activity = getHostActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getWebAppActivityClass());
            WebRequestParams params = new WebRequestParams()
                    .setTitle(title).setBaseUrl(url).setSkipSsoAuthentication(true);
            intent.putExtra("atws.activity.webapp.url.data", params);
            CommonUtils2.logMessageWithFlag("BaseLinksLogic.openInternalBrowser: " + url, true);
            startIntent(intent);
        }
    }

    /***
     * @param context
     * @param link      Link to open.
     */
    public void openLink(Context context, Link link) {
        // Links without a resolved URL are ignored.
        if (link == null || CommonUtils2.isEmptyText(link.getResolvedUrl())) {
            return;
        }

        boolean linkProcessed = tryOpenLink(link);
        String urlScheme = Uri.parse(link.getResolvedUrl()).getScheme();

        // use the in-app browser or open other links depending on the type.
        if (!linkProcessed && TwsLinkUtil.isHttpsUrl(urlScheme)) {
            openInternalBrowser(link.getDisplayName(), link.getResolvedUrl());
        } else if (!linkProcessed) {
            SsoAuthenticator.openSsoLinkWithAction(context, link.getResolvedUrl(), link.getDisplayName());
        }
    }

    public boolean isLocal() { return false; }

    /**
     * With no attached host the runnable is dropped, so results arriving after detachHost are
     * lost.
     */
    public void runOnUiThread(Runnable run) {
        Activity activity = getHostActivity();
        if (activity != null) {
            // switch to ui thread
            activity.runOnUiThread(run);
        }
    }

    public enum STATE {
        OK,         // links fetched
        LOADING,    // request inProgress
        FAILED,     // a request failed
        NO_DATA     // request successfully completed but there is no links to show.
    }
    public void setState(STATE state) {
        // Stays MAX_VALUE for OK and LOADING, which counts as undefined and returns before any UI
        // change.
        int stringId = Integer.MAX_VALUE;
        if (state == STATE.FAILED) {
            stringId = StringIds.links_request_failed;
        } else if (state == STATE.NO_DATA) {
            stringId = StringIds.links_no_data;
        }
        if (CommonUtils2.isUndefined(stringId)) return;

        // show an empty list with message by default
        showLinks(new ArrayList<>());
        showMessage(stringId);
    }

    /**
     * Start an intent in the host Activity Context.
     * @param intent    An intent to start.
     */
    public void startIntent(Intent intent) {
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }
}
