package r2;

import account.AllocationAccount;

import android.app.Activity;
import android.content.Intent;

import app.navigation.AppPlatformHolder;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensWebAppSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * The impact lens web app of an account; a contract that the page reports is opened in the
 * contract screen.
 */
public class ImpLensSubscription extends LensWebAppSubscription {

    public ImpLensSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params, AllocationAccount account) {
        super(key, params);
        setAccount(account);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new TypedRestWebAppUrlLogic(this, RestWebAppType.IMPACT_LENS) {
            @Override
            public boolean injectsAccount() {
                return true;
            }

            /** The lens's page of the relative URL the screen was opened with (tws://idb/<relUrl>). */
            @Override
            public WebRequestParams decorateWebAppData(WebRequestParams cachedParams) {
                return cachedParams.setRelUrl(urlBuilder != null ? urlBuilder.getRelUrl() : null);
            }
        };
    }

    /** Opens the contract ("conidEx") that the page reports; data without one is only logged. */
    public void onWebAppData(JSONObject data) {
        String conidEx = data != null ? data.optString("conidEx") : null;
        Activity activity = activity();
        if (CommonUtils2.isEmpty(conidEx) || activity == null) {
            CommonUtils2.logWarning(loggerName() + ".onWebAppData: no contract to open in " + data);
            return;
        }
        Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getTickerActivityClass());
        intent.putExtra("atws.activity.conidExchange", conidEx);
        activity.startActivity(intent);
    }
}
