/*
 * Requests named links from the LinksManager singleton and passes the SSO entries to SsoAction.
 * The request always includes "SSO"; when the impact feature is allowed it also names the deposit,
 * withdraw and REST API links. The anonymous listener logs report messages as warnings. On a
 * result it logs the whole map and then forwards only the "SSO" list.
 */
package app.sso2;

import atws.shared.util.BaseUIUtil;

import app.links.Link;
import app.links.LinksListener;
import common.BaseUtils;
import app.text.Logger;
import control.AllowedFeatures;
import control.LinksManager;
import ssoserver.SsoAction;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SsoLinks {

    public static final Logger log = new utils.Logger("SsoLinks");

    public static Logger getLog() {
        return log;
    }

    public static void requestLinks() {

        List<String> names = new ArrayList<>();
        names.add("SSO");
        if (AllowedFeatures.isImpact()) {
            names.add("account_deposit");
            names.add("account_withdraw");
            names.add("rest_api");
        }
        LinksManager.instance().requestLinks(names, new LinksListener() {

            @Override
            public void report(String msg) {
                CommonUtils2.logWarning("requestSsoLinks.ILinksProcessor.fail: " + msg);
            }

            @Override
            public void onLinks(Map<String, List<Link>> linksMap) {
                String linksStr = linksMap.toString();
                // Only a string that is not empty is passed to buildTaggedMessage, so an empty map dump is
                // logged as is.
                if (BaseUtils.isNotEmpty(linksStr)) {
                    linksStr = BaseUIUtil.buildTaggedMessage(linksStr);
                }
                getLog().log("requestSsoLinks.ILinksProcessor.onLinks: " + linksStr);

                // The other requested names are only logged here; if the map has no "SSO" key,
                // Map.get passes null to updateLinks.
                SsoAction.updateLinks(linksMap.get("SSO"));
            }
        });

    }
}
