/*
 * Order edit screen hosting an OrderEditFragment, to which most callbacks are forwarded. On
 * tablets the content is wrapped in a sliding pane whose right panel holds the chart trader
 * layout. The back key closes that panel first when it is open, and otherwise asks the fragment to
 * navigate away. A restored instance reattaches the fragment to its subscription, and a new
 * intent's extras replace the fragment's arguments.
 */
package atws.activity.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderSizeSetter;
import atws.shared.activity.orders.TimeInForceListener;
import atws.shared.chart.ChartTraderModel;
import atws.shared.util.ContractIntents;
import atws.shared.util.RequestCodes;

import control.Control;

import app.lorrevik.OrderEditSubscription;

import debug.ping.NavigationListener;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

public class OrderEditActivity extends BaseOrderEditActivity<OrderEditSubscription, OrderEditFragment> implements NavigationListener, TimeInForceListener, OrderSizeSetter {
    /**
     * For tablet wraps content into the right sliding pane
     */
    private View wrapInSlidingPaneIfNeeded(View content) {

        if (atws.shared.util.BaseUIUtil.isTablet()) {
            View root = getLayoutInflater().inflate(R.layout.right_sliding_panel, null);

            FrameLayout mainPanel = (FrameLayout) root.findViewById(R.id.sliding_main);
            mainPanel.addView(content);

            View rightPanel = getLayoutInflater().inflate(R.layout.chart_trader, null);
            FrameLayout slidingRightPanel = (FrameLayout) root.findViewById(R.id.sliding_right);
            slidingRightPanel.addView(rightPanel);
            return root;
        } else {
            return content;
        }
    }

    @Override public void childNavigation(boolean isNavigation) {
        // Passes the navigation flag straight to the subscription's preview setting.
        getFragmentSubscription().setPreviewEnabled(isNavigation);
    }

    @Override public List<PageConfigContext<?>> configItemsList() {
        // Returns an empty list rather than null when there is no fragment or the fragment returns
        // null.
        List<PageConfigContext<?>> list = fragment() != null ? fragment().configItemsList() : null;
        return list != null ? list : new ArrayList<PageConfigContext<?>>();
    }

    public OrderEditSubscription getFragmentSubscription() {
        return fragment().getSubscription();
    }

    @Override public void invokeFullSearch(final String query) {
        // The new edit-order screen for the query opens only after the fragment has finished
        // navigating away. Any side other than 'B' or 'S' falls back to 'B'.
        fragment().navigateAway(new Runnable() {
            @Override public void run() {
                char action = getSide();

                if (action != 'B' && action != 'S') {
                    action = 'B';
                }
                startActivity(ContractIntents.createEditOrderIntent(OrderEditActivity.this, action, query, true));
            }
        });
    }

    @Override public void navigateAway(Runnable navigationAction) {
        fragment().navigateAway(navigationAction);
    }

    @Override public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {

        // SHOW_DIALOG opens dialog 139 and RESTART_ACTIVITY makes the fragment restart the
        // activity; super is called afterwards in every case.
        if (requestCode == RequestCodes.SHOW_DIALOG) {
            showDialog(139);
        } else if (requestCode == RequestCodes.RESTART_ACTIVITY) {
            fragment().restartActivityWithRestartIntent();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // When a ChartPriceSelectFragment attaches, the fragment in fragment_holder, cast to
        // OrderEditFragment, syncs its subscription with it; nothing happens when the holder is
        // empty.
        if (fragment instanceof ChartPriceSelectFragment) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if (f != null) {
                ((OrderEditFragment) f).syncChartPriceSelectSubscription((ChartPriceSelectFragment) fragment);
            }
        }
    }

    @Override public boolean canShowNavigationCes() {
        return false;
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        // The container type must be set before super.onCreateGuarded builds the layout. The
        // soft-input mode keeps the keyboard hidden on entry and resizes the window when it opens.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);

        if (savedInstanceState != null) {
            OrderEditSubscription subscription = getFragmentSubscription();
            OrderEditFragment fragment = fragment();
            if (subscription != null && fragment != null) {
                subscription.attachFragment(fragment);
            }
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Handles back only when isKeyDownAllowed agrees; the key is consumed either by closing an
        // open sliding panel or by navigating away. event may be null when called from the
        // toolbar.
        if (keyCode == KeyEvent.KEYCODE_BACK && BaseActivity.isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            SlidingPaneLayout slidingPanel = fragment().slidingPanel();

            if (slidingPanel != null) {
                boolean isOpen = slidingPanel.isOpen();
                if (ChartTraderModel.isDebugLogging()) {
                    CommonUtils2.logDebug("slidingPanel.isOpen=" + isOpen);
                }
                if (isOpen) {
                    fragment().closeRightPanel();
                    return true;
                }
            }
            fragment().navigateAway();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        // Replaces the fragment's arguments with the new intent's extras.
        fragment().getFragment().setArguments(intent.getExtras());
    }

    @Override public void setOrderSize(double size) {
        OrderEditFragment fragment = fragment();
        // Ignored when no fragment is attached.
        if (fragment != null) {
            fragment.setOrderSize(size);
        }
    }

    @Override public void setupNavigationViewClickListener() {
        // Makes the toolbar's navigation icon act like the back key, passing a null event.
        getTwsToolbar().getNavigationView().setOnClickListener(view -> onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }

    public void startPostTrade() {
        fragment().startPostTrade();
    }

    @Override public View wrapContentPanelIfNeeded(View content) {
        // The sliding-pane wrap happens first, and the base class then wraps the result.
        return super.wrapContentPanelIfNeeded(wrapInSlidingPaneIfNeeded(content));
    }

    @Override public int customTitleLayoutId() {
        return R.layout.window_title_spinner_back;
    }

    @Override public OrderEditFragment createFragment() {
        OrderEditFragment fragment = new OrderEditFragment();
        // The fragment receives the launching intent's extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override public boolean supportsTooltips() {
        return true;
    }

    @Override public int listId() {
        return R.id.live_orders_list;
    }
}
