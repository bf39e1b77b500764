/*
 * Web-driven fragment that drives the column-chooser subscription for the layout named in its
 * arguments. The subscription is configured from the arguments when it is created. When the
 * activity is relaunched on top, it is reconfigured from the new intent's extras and then
 * reloaded.
 */
package atws.activity.columnchooser;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;

import columns.ColumnsChooserSubscription;
import control.AllowedFeatures;

import melneno.WebAppType;

public class WebAppColumnsChooserFragment extends WebDrivenFragment<ColumnsChooserSubscription> implements ConfigMenuHost {

    @Override
    public ColumnsChooserSubscription createSubscription(BaseSubscription.SubscriptionKey newKey, Object... params) {
        final ColumnsChooserSubscription subscription = new ColumnsChooserSubscription(newKey);
        initializeSubscription(subscription, getArguments());
        return subscription;
    }

    /**
     * The type argument is not used; the key depends only on the web app URL and the parent key.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String webAppUrl, BaseSubscription.SubscriptionKey parent, int type) {
        return new BaseSubscription.SubscriptionKey(webAppUrl, parent);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final ColumnsChooserSubscription subscription = getSubscription();
        // Only a subscription that exists and is subscribed is updated and reloaded; otherwise the
        // new extras are ignored here.
        if (subscription != null && subscription.isSubscribed()) {
            initializeSubscription(subscription, intent.getExtras());
            subscription.reloadData();
        }
    }

    private void initializeSubscription(ColumnsChooserSubscription subscription, Bundle arguments) {
        // Null arguments or missing keys pass null layout id, layout type and security type
        // straight into the subscription.
        final String layoutId = arguments != null ? arguments.getString("atws.layout_id") : null;
        final String layoutType = arguments != null ? arguments.getString("atws.layout_type") : null;
        String secType = arguments != null ? arguments.getString("atws.activity.secType") : null;

        logger().log(String.format(".initializeSubscription: layoutId=%s, layoutType=%s)", layoutId, layoutType), true);
        subscription.setLayout(layoutId, layoutType);
        subscription.setSecType(secType);
    }

    @Override
    public boolean configItemsPresent() {
        // Whether config items appear depends only on AllowedFeatures, not on this screen's state.
        return AllowedFeatures.isNotWhiteLabelOrCesRating();
    }

    @Override
    public String loggerName() {
        return "WebAppColumnsChooserFragment";
    }
}
