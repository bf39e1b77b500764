package urllogic;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import ssoserver.RestWebAppSsoParamsMgr;
import utils.CommonUtils2;

/**
 * URL logic of a web app that is loaded from the init data it is given, with the default parameters.
 * Init data with a relative URL alone (Impact's explore and disclosure pages) names a page of the
 * Impact lens web app, as its links do (tws://idb/&lt;relative URL&gt;, MobileTool.IMPACT_LENS): its
 * base URL is the lens descriptor's.
 */
public class BaseUrlLogic extends RestWebAppUrlLogic {

    public BaseUrlLogic(WebAppContainer webAppContainer, WebRequestParams webAppData) {
        super(webAppData, webAppContainer);
    }

    @Override
    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams holder) throws URLComposeException {
        RestWebAppDescriptor lens = RestWebAppDescriptor.getDescriptor(RestWebAppType.IMPACT_LENS);
        if (webAppData != null && CommonUtils2.isEmptyText(webAppData.getBaseUrl()) && lens != null) {
            webAppData.setBaseUrl(lens.getConfig().getBaseUrl());
        }
        return super.composeUrl(holder);
    }
}
