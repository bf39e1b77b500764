/*
 * Hosts the order entry screen. The activity builds an order edit fragment from its intent extras
 * and routes back handling, size changes and new intents to it. The order subscription belongs to
 * the fragment, and after recreation from saved state the activity reattaches it to the restored
 * fragment. For global trader sessions that are not partner-only, a sell-side launch adds a sell
 * theme overlay chosen for dark or light mode.
 */
package atws.impact.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import atws.activity.base.BaseActivity;
import atws.activity.orders.BaseOrderEditActivity;
import atws.app.R;
import atws.impact.feedback.FeedbackLogic;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import atws.shared.activity.orders.OrderSizeSetter;
import atws.shared.util.ThemeUtils;

import control.AllowedFeatures;

import java.util.Collections;
import java.util.List;

import app.lorrevik.OrderEditSubscription;

public class ImpactOrderEditActivity extends BaseOrderEditActivity<OrderEditSubscription, ImpactOrderEditFragment> implements OrderSizeSetter {

    @Override
    public FeedbackLogic createFeedbackLogic() {
        return new FeedbackLogic(this) {
            @Override
            public List<View> getFeedbackViews2() {
                View feedbackView = ImpactOrderEditActivity.this.findViewById(R.id.impact_feedback_icon);
                // Hands the feedback logic the single feedback icon when the title layout contains
                // one, and an empty list otherwise.
                return feedbackView != null ? Collections.singletonList(feedbackView) : Collections.emptyList();
            }
        };
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_order_entry_title_source;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first; the default back action runs only when the
        // fragment returns false.
        if (!fragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // The container type and fullscreen flag are set before the superclass create step, so
        // they are already in place when it builds the screen.
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);

        setFeatureFullscreen();
        super.onCreateGuarded(bundle);
        // A non-null bundle means the activity is being recreated, so the existing subscription is
        // attached to the restored fragment. This is skipped if either one is missing.
        if (bundle != null) {
            OrderEditSubscription subscription = getSubscription();
            ImpactOrderEditFragment orderEditFragment = fragment();
            if (subscription != null && orderEditFragment != null) {
                subscription.attachFragment(orderEditFragment);
            }
        }

        // Resize mode lets the layout shrink above the keyboard, and always-hidden keeps the
        // keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted, and only when the base activity allows key handling.
        // It is then always consumed by returning true, whether it closed the editor or navigated
        // away.
        if (keyCode == KeyEvent.KEYCODE_BACK && BaseActivity.isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            // dismiss the editor if showing. Navigate away if not
            if (!Oe2EditorBottomSheetDialog.dismissEditor(this)) {
                fragment().navigateAway();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        ImpactOrderEditFragment fragment = fragment();
        if (fragment != null) {
            // The new intent's extras replace the fragment's arguments; if the intent has no
            // extras, the arguments become null.
            fragment.setArguments(intent.getExtras());
        }
    }

    /**
     * Propagates the order size to the order entry fragment.
     */
    @Override
    public void setOrderSize(double size) {
        ImpactOrderEditFragment fragment = fragment();
        if (fragment != null) {
            // The size is dropped when no fragment exists yet.
            fragment.setOrderSize(size);
        }
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        if (AllowedFeatures.isGlobalTrader() && !AllowedFeatures.isPartnerGlobalTraderOnly()) {
            // A missing side extra defaults to 'B', so only an explicit 'S' applies the sell
            // overlay. The overlay is applied with force set, so its attributes replace those of
            // the base theme.
            char side = getIntent().getCharExtra("atws.act.contractdetails.orderSide", 'B');
            if (side == 'S') {
                // Apply the sell theme overlay
                getTheme().applyStyle(
                        ThemeUtils.isDarkMode(this) ? R.style.ThemeOverlay_Impact_SellThemeOverlay_Dark : R.style.ThemeOverlay_Impact_SellThemeOverlay_Light,
                        true
                );
            }
        }
    }

    @Override
    public ImpactOrderEditFragment createFragment() {
        ImpactOrderEditFragment fragment = new ImpactOrderEditFragment();
        // The extras become the fragment's arguments, just as they do on a new intent.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public OrderEditSubscription getSubscription() {
        // The subscription is read from the fragment each time; the activity keeps no reference of
        // its own.
        return fragment().getSubscription();
    }

    @Override
    public boolean allowShowNavMenu() {
        // Order Entry should not have nav menu.
        return false;
    }

    @Override
    public int listId() {
        return -1;
    }

    @Override
    public String screenNameForFeedback() {
        return "Order Entry";
    }

    @Override
    public void childNavigation(boolean movedFromTheChild) {
        // Nothing to do on child navigation.
    }

    @Override
    public void invokeFullSearch(String clickedTicker) {
        // Search functionality should not be available from Impact Order Entry.
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
