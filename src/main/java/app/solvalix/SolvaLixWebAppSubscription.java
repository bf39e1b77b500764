/*
 * Lens subscription that closes its own screen when the web app reports the contract that screen
 * already shows, and otherwise passes web app data on unchanged. Its URL logic comes from
 * SolvaLixUrlLogic.
 */
package app.solvalix;

import account.AllocationAccount;

import android.app.Activity;

import r2.ImpLensSubscription;
import utils.CommonUtils2;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.DisplayRule;
import atws.shared.web.FullscreenPolicy;
import atws.shared.web.WebRequestParams;

import org.json.JSONObject;

public class SolvaLixWebAppSubscription extends ImpLensSubscription {

    public SolvaLixWebAppSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebRequestParams params, AllocationAccount account) {
        super(subscriptionKey, params, account);
    }

    @Override
    public String loggerName() {
        return "SolvaLixWebAppSubscription";
    }

    @Override
    public void onWebAppData(JSONObject jObject) {
        boolean process = true;
        if (jObject != null) {
            String conidEx = jObject.optString("conidEx");
            WebRequestParams requestParams = webAppParams();
            // The close check runs only when params exist, their display rules match
            // CLOSE_ON_SAME_CONTRACT and an activity is attached. It compares the payload's
            // conidEx with the activity intent's conidExchange extra.
            if (requestParams != null && FullscreenPolicy.matches(DisplayRule.CLOSE_ON_SAME_CONTRACT, requestParams.getDisplayRules())) {
                Activity activity = activity();
                if (activity != null) {
                    String actCon = activity.getIntent().getStringExtra("atws.activity.conidExchange");
                    if (CommonUtils2.equalStrings(conidEx, actCon)) {
                        process = false;
                        // On a match the activity is finished and the data is not forwarded; a
                        // null payload or any mismatch goes to the superclass.
                        activity.finish();
                    }
                }
            }
        }
        if (process) {
            super.onWebAppData(jObject);
        }
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new SolvaLixUrlLogic(this, webAppParams());
    }
}
