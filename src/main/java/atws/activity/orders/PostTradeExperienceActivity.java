/*
 * Post-trade screen hosting a PostTradeExperienceFragment, which supplies the toolbar and
 * subscription. Activity results go first to OrderActionsHelper.onLorreVikResult and then to the
 * base class. A new intent replaces the stored one through setIntent, so later getIntent calls see
 * its extras.
 */
package atws.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.contractdetails2.OrderActionsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;

import java.util.Collections;
import java.util.List;

public class PostTradeExperienceActivity extends BasePostTradeExperienceActivity<PostTradeExperienceFragment> {
    /**
     * Builds an explicit intent for this activity carrying the given extras.
     */
    public static Intent createIntent(Context context, Bundle extras) {
        Intent activity = new Intent(context, PostTradeExperienceActivity.class);
        activity.putExtras(extras);
        return activity;
    }

    @Override public BaseSubscription<?> getSubscription() {
        return fragment().getOrCreateSubscription();
    }

    @Override public TwsToolbar getTwsToolbar() {
        // Null when no fragment is attached.
        return fragment() != null ? fragment().toolbar() : null;
    }

    /**
     * Returns a one-item list when both fragment and toolbar exist, and an empty list otherwise.
     */
    @Override public List<TwsToolbar> getTwsToolbars() {
        PostTradeExperienceFragment fragment = fragment();

        if (fragment != null) {
            TwsToolbar toolbar = fragment.toolbar();

            if (toolbar != null) {
                return Collections.singletonList(toolbar);
            }
        }
        return Collections.emptyList();
    }

    @Override public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        OrderActionsHelper.onLorreVikResult(this, requestCode, resultCode, data);
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        setIntent(intent);
    }

    @Override public PostTradeExperienceFragment createFragment() {
        PostTradeExperienceFragment fragment = new PostTradeExperienceFragment();
        // The fragment receives the current intent's extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
