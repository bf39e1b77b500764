package atws.activity.image;

import android.os.Bundle;
import android.widget.ViewFlipper;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.platform.SubscriptionManager;
import app.subscriptions.AboutSubscription;

/**
 * Pages through the images of the ABOUT type.
 */
public class AboutActivity extends BaseAdImageActivity<AboutSubscription> {

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.aboutKey;
    }

    @Override
    public AboutSubscription createSubscription() {
        return new AboutSubscription(SubscriptionManager.aboutKey);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        ViewFlipper flipper = new ViewFlipper(this);
        flipper.setId(R.id.swipe_ads);
        setContentView(flipper);
        setupSwiper();
        populateImages(savedInstanceState != null ? savedInstanceState.getInt("atws.activity.image.aboutPageNumber") : 0);
    }
}
