/*
 * Web-driven fragment that opens an IServer_AccountSupport_SSO web app for one conid and exchange.
 * createSubscription gives that value to the PhysicalDeliverySubscription as its second URL. The
 * value comes from the arguments, or from the opening URI's conid query when the extra is empty.
 * onNewIntent swaps in the new intent's extras and reloads. A privacy mode snackbar is attached to
 * the web view once the view exists.
 */
package atws.activity.futuredelivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.PageMode;
import atws.activity.melneno.WebDrivenFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import utils.CommonUtils2;
import delivery.PhysicalDeliverySubscription;

import org.json.JSONException;

import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

public class DeliveryIntentFragment extends
        WebDrivenFragment<PhysicalDeliverySubscription> {

    public static DeliveryIntentFragment createFragmentInstance(Bundle bundle) {
        DeliveryIntentFragment fragment = new DeliveryIntentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String loggerName() {
        return "DeliveryIntentFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_AccountSupport_SSO;
    }

    @Override
    public PageMode backPressActionForLoadedWebApp() { return PageMode.ALTERNATE; }

    @Override
    public PhysicalDeliverySubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        PhysicalDeliverySubscription subscription = new PhysicalDeliverySubscription(subscriptionKey);
        subscription.setUrl2(conidExchange());
        return subscription;
    }

    /**
     * Returns the conid/exchange extra, or, when that is empty, the text after the first '=' of a
     * query starting with the tag: "conid=265598" gives "265598"; if neither is there, the empty
     * extra is returned unchanged.
     */
    private String conidExchange() {
        String conidExch = getArguments().getString("atws.activity.conidExchange");
        if (CommonUtils2.isEmptyText(conidExch)) {
            // fall back to the "conid=..." query of the opening URI
            String query = getArguments().getString("atws.uri.query");
            if (query != null && query.startsWith(CONID_TAG)) {
                conidExch = query.substring(query.indexOf('=') + 1);
            }
        }
        return conidExch;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The arguments are replaced first so that conidExchange reads the new intent's values.
        setArguments(intent.getExtras());
        PhysicalDeliverySubscription subscription = subscription();
        if (subscription != null) {
            // The conid/exchange extra is read here, with the same fall back to the URI query as in
            // createSubscription.
            subscription.setUrl2(conidExchange());
            subscription.reloadData();
        } else
            CommonUtils2.logErrorMessage("DeliveryIntentFragment.onNewIntent can't process onNewIntent event properly. Subscription was not found");
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Runs after super.onViewCreatedGuarded so the web view can be found in contentView.
        new PrivacyModeSnackbar().showOnFragment(this, contentView().findViewById(R.id.tws_web_view));
    }

    @Override
    public boolean closeOnNavMenuClick()				{ return true; }
    
    private static final String CONID_TAG = "conid";

}
