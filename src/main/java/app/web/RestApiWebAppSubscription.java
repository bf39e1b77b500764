/*
 * Configures an embedded web app page according to SSO availability and client identity.
 * showMessage passes through only when the SSO_FAQ feature is allowed and SSO is available.
 * isLoggedIn reports true only when SSO is unavailable. createUrlLogic adds client query
 * parameters to urlBuilder, then wraps it in EmbeddedWebAppUrlLogic, which opts into the base
 * logic's parameter injections.
 */
package app.web;

import app.alerts.SsoAuthenticator;
import app.text.CommonUtils2;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.web.WebRequestParams;

import control.AllowedFeatures;
import control.Control;

import java.util.HashMap;
import java.util.Map;

public class RestApiWebAppSubscription extends RestWebAppSubscription {
  public RestApiWebAppSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebRequestParams requestParams) {
    super(subscriptionKey, requestParams);
  }

  @Override
  public boolean showMessage(int code, String errorMessage) {
    return AllowedFeatures.SSO_FAQ.isAllowed() && SsoAuthenticator.isSsoAvailable() && super.showMessage(code, errorMessage);
  }

  @Override
  public boolean isLoggedIn() {
    return !SsoAuthenticator.isSsoAvailable();
  }

  @Override
  public RestWebAppUrlLogic createUrlLogic() {
    // With no builder, no parameters are set, yet a URL logic is still created around the null
    // builder.
    if (urlBuilder != null) {
      urlBuilder.setSkipSsoAuthentication(!SsoAuthenticator.isSsoAvailable());

      // Existing query parameters are kept and extended; an empty map is used when none exist.
      Map<String, String> query = urlBuilder.getUriQuery();
      if (query == null) {
        query = new HashMap<>();
      }

      // A non-empty session tag takes priority and becomes the client label; an embedded client
      // without a tag gets a label chosen by partner edition; any other client gets a fixed label
      // and no isEmbedded flag.
      String tag = Control.getInstance().getSessionTag();
      if (CommonUtils2.isNotEmpty(tag)) {
        query.put("isEmbedded", "1");
        query.put("clientLabel", tag);
      } else if (Control.isEmbeddedClient()) {
        query.put("isEmbedded", "1");
        query.put("clientLabel", AllowedFeatures.isPartnerEdition() ? "hsbc" : "wb");
      } else {
        query.put("clientLabel", "IB");
      }

      urlBuilder.setUriQuery(query);
    }

    return new EmbeddedWebAppUrlLogic(urlBuilder, this);
  }

  public static class EmbeddedWebAppUrlLogic extends RestWebAppUrlLogic {
    public EmbeddedWebAppUrlLogic(WebRequestParams requestParams, WebAppContainer webAppContainer) {
      super(requestParams, webAppContainer);
    }

    @Override
    public boolean injectsVariant() {
      // The variant is injected only when no base URL is stored under the faq key.
      return CommonUtils2.isEmptyText(TwsPersistentSettings.instance.getBaseUrl("faq"));
    }

    @Override
    public boolean injectsServiceParam() {
      return SsoAuthenticator.isSsoAvailable();
    }

    @Override
    public String getServiceName() {
      return "WEB_APP_ACTION";
    }

    @Override
    public boolean injectsCustomParams() {
      return true;
    }

    @Override
    public boolean injectsPlatform() {
      return true;
    }
  }
}
