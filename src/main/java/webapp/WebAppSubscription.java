package webapp;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * A plain REST web app screen (sign-up): the page of its request params, and a "closed" action
 * sent to the page when the user leaves it explicitly.
 */
public class WebAppSubscription extends RestWebAppSubscription {
    public WebAppSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppUrlLogic(getRawUrlBuilder(), this);
    }

    /** Tells the page that the user closed the sign-up; nothing is sent while no page is shown. */
    public void onSignUpClosed() {
        WebDrivenHost host = currentConsumer();
        if (host == null) {
            return;
        }
        try {
            host.sendToWebApp(new JSONObject().put("action", "signup_closed").toString());
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("WebAppSubscription.onSignUpClosed: message cannot be created", e);
        }
    }
}
