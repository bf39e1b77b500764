/*
 * Web-app subscription for the contact-us page; its URL logic extends the initial-data REST web
 * app logic. composeUrl takes the base URL built from the single sign-on parameters and appends
 * three query parameters: the app mode, the edition, and whether the current account is a master
 * account. Theme injection is turned off for this page.
 */
package webapp;

import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import account.AllocationAccount;

import control.Control;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlBuilder;

import melneno.RestWebAppType;

public class ContactUsWebApp
        extends RestWebAppSubscription {
    public ContactUsWebApp(BaseSubscription.SubscriptionKey subscriptionKey, WebRequestParams webRequestParams) {
        super(subscriptionKey, webRequestParams);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new ContactUsUrlLogic(this);
    }

    public static class ContactUsUrlLogic
            extends InitialDataRestWebAppUrlLogic {
        public ContactUsUrlLogic(RestWebAppUrlLogic.WebAppContainer webAppContainer) {
            // Passes the contact-us app type and null as the third base argument.
            super(webAppContainer, RestWebAppType.CONTACT_US, null);
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder stringBuilder = super.composeUrl(ssoParams);
            // Example: app mode, lite mode and a master account add APP, LITE and 1; without them
            // the values are OPENWEB, PRO and 0.
            BaseUrlBuilder.appendParam(stringBuilder, "context", Control.getInstance().getAllowedFeatures().isAppMode() ? "APP" : "OPENWEB");
            BaseUrlBuilder.appendParam(stringBuilder, "ibkrType", Control.getInstance().getAllowedFeatures().isLiteMode() ? "LITE" : "PRO");
            AllocationAccount allocationAccount = this.getAccount();
            // A null account counts as not master.
            BaseUrlBuilder.appendParam(stringBuilder, "isMaster", allocationAccount != null && allocationAccount.isMaster() ? "1" : "0");
            return stringBuilder;
        }

        @Override
        public boolean injectsTheme() {
            return false;
        }
    }
}
