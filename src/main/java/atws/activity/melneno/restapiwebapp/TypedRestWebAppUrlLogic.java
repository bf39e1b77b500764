/*
 * Loads a web app identified by a type rather than by a given URL. requestSsoAndLoad looks up a
 * cached descriptor for the type, or fetches the links asynchronously and caches the matching one.
 * It then stores a decorated clone of the configuration in webAppData and continues with the
 * parent's SSO request and URL composition. Failures are shown through the container on the UI
 * thread.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;

import atws.app.R;
import atws.shared.web.WebRequestParams;

import control.LinksManager;

import java.util.List;
import java.util.Map;

import app.links.Link;
import app.links.LinksListener;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

/**
 * Subclasses hook in through decorateWebAppData. webAppData stays null until requestSsoAndLoad has
 * resolved the configuration.
 */
@Deprecated
public class TypedRestWebAppUrlLogic extends RestWebAppUrlLogic {

    public final RestWebAppType webAppType;

    public TypedRestWebAppUrlLogic(WebAppContainer webAppContainer, RestWebAppType requestedWebAppType) {
        super(webAppContainer);
        this.webAppType = requestedWebAppType;
    }

    private void showErrorOnUi(int errorCode, String msg) {
        container.showMessage(errorCode, msg);
    }

    /**
     * Error display is moved to the UI thread because it can be called from the link-fetch
     * callback. With no activity, the error is only logged.
     */
    public void reportError(int errorCode, String msg) {
        Activity activity = container.activity();
        if (activity != null) {
            activity.runOnUiThread(() -> showErrorOnUi(errorCode, msg));
        } else {
            CommonUtils2.logErrorMessage("Can't handle error processing. Activity is null. Error message: " + msg);
        }
    }

    /**
     * Calls the parent's version explicitly, skipping the override below, so that loading does not
     * resolve the configuration again in a loop.
     */
    public void finishLoad() {
        super.requestSsoAndLoad();
    }

    @Override
    public void requestSsoAndLoad() {
        RestWebAppDescriptor descriptor = RestWebAppDescriptor.getDescriptor(webAppType);
        if (descriptor == null) {
            // When nothing is cached for the type, the links are fetched. Loading then continues
            // in the callback, or an error 300 is reported.
            LinksManager.getInstance().fetchLinks(webAppType, new LinksListener() {
                @Override
                public void report(String msg) {
                    reportError(300, msg);
                }

                @Override
                public void onLinks(Map<String, List<Link>> linksById) {
                    Link link = LinksManager.findLink(webAppType, linksById);
                    if (link != null) {
                        WebRequestParams webAppParams = WebRequestParams.fromRequest(link);
                        // Registering the parameters caches them, so later loads of the same type
                        // use the descriptor branch and skip the fetch.
                        RestWebAppDescriptor.register(webAppType, webAppParams);
                        // ensure there are no inner data in cache modifications
                        webAppData = decorateWebAppData(webAppParams.clone());
                        finishLoad();
                    } else {
                        reportError(300, AndroidResources.getString(R.string.NO_LINK_FOR_WEBAPP_ERROR));
                    }
                }
            });
        } else {
            // ensure there are no inner data in cache modifications
            webAppData = decorateWebAppData(descriptor.getConfig().clone());
            finishLoad();
        }
    }

    // to override
    public WebRequestParams decorateWebAppData(WebRequestParams cachedParams) {
        return cachedParams;
    }
}
