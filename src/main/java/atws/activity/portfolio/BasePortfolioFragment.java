/*
 * Base fragment for portfolio tables. It sets up a recycler view with a fixed-column table layout
 * manager and turns row taps into either row expansion or opening contract details. It also
 * manages a web widget fragment that is hosted inside a list row. The account listener is added in
 * onViewCreatedGuarded and removed in onDestroyGuarded. An account change discards the widget and,
 * while the fragment is hidden, unsubscribes it. Viewport scroll reports are gated by a mute flag:
 * view creation and regained window focus clear it, while pause and state save set it, so reports
 * only flow while the fragment is active.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.activity.base.BaseActivityDelegate;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.ListDividerDecoration;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.ScrollTarget;
import atws.shared.util.PortfolioUtils;
import atws.shared.util.RequestCodes;
import atws.ui.table.TableListFragment;

import app.platform.SubscriptionManager;

import app.resources.AndroidResources;

import app.model.BaseRow;

import app.store.BaseItem;

import utils.StringUtils;

import control.AllowedFeatures;
import control.Control;

import portfolio.Position;

import utils.CommonUtils2;
import utils.TwsLocalBroadcastObserver;

import account.AccountSelectionListener;

import java.util.Collections;

import kotlin.Unit;

import org.json.JSONException;

/**
 * Subclasses supply the column layout, the layout resource, the viewport row count and the
 * viewport sync. The subscription type is bound to a portfolio table.
 */
public abstract class BasePortfolioFragment<BPFS extends BasePortfolioSubscription<? extends Activity, ? extends BasePortfolioTable>> extends TableListFragment<BPFS> implements PortfolioTableContext, ExpandedRowSubscription.ExpandedRowListener, ScrollTarget, ConfigMenuHost {

    /**
     * Set to true by the scroll-up broadcast handler, even when no recycler view exists yet.
     * Nothing in this class clears it.
     */
    public boolean m_scrollToTopRequested;
    /**
     * Assigned only by initRecyclerView. scrollTo and resetHorizontalScroll dereference it, so
     * initRecyclerView must have run before they are called.
     */
    private OneWayScrollPaceableRecyclerView m_recyclerView = null;
    private final PortfolioScrollListener m_onScrollListener = new PortfolioScrollListener();

    /**
     * When the allocation account changes, the widget is discarded. If the fragment is not visible
     * at that moment, its subscription is also marked unsubscribed.
     */
    private final AccountSelectionListener m_accountListener = allocationAccount -> {
        resetWidget();
        if (!states().isVisible()) {
            unsubscribe();
        }
    };
    /**
     * Set by WebAppViewHolder.attachFragment to the holder that added the widget, and cleared by
     * that holder's onPaused. onPauseGuarded calls it so the widget is removed when the fragment
     * pauses.
     */
    private PauseListener m_pauseListener = null;
    /**
     * True after resetWidget and false after saveWidget. While it is true, attachFragment builds a
     * new widget instead of reusing the one kept on the subscription.
     */
    private boolean m_resetWidget;
    /**
     * View id of the row the widget was last added to, or -1 when none. attachFragment skips
     * re-adding when the bound row has this same id.
     */
    private int m_widgetLastViewItemId = -1;
    /**
     * The widget currently placed in a row. Activity results are passed to it directly.
     */
    private PortfolioWebFragment m_solvalixWidget;


    /**
     * When true (the default), every instance uses SubscriptionManager.portfolioKey, so recreated
     * fragments attach to the same subscription instead of a per-name key.
     */
    public boolean useStaticSubscriptionKey() {
        return true;
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String name, BaseSubscription.SubscriptionKey parent, int index) {
        return useStaticSubscriptionKey() ? SubscriptionManager.portfolioKey.setParent(parent) : super.createSubscriptionKeyImpl(name, parent, index);
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public PortfolioSubscription getBasePortfolioSubscription() {
        // The cast assumes the bound subscription is a PortfolioSubscription; any other type
        // throws ClassCastException here.
        return (PortfolioSubscription) getSubscription();
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    }

    public PortfolioScrollListener onScrollListener() {
        return m_onScrollListener;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Forwards the result to each child fragment that is a BaseActivityDelegate. The widget is
        // then called separately if it was not among them, since attachFragment adds it through
        // the activity's fragment manager, not the child manager.
        boolean widgetUpdated = false;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseActivityDelegate) {
                ((BaseActivityDelegate) fragment).onActivityResultGuarded(requestCode, resultCode, data);
                if (fragment == m_solvalixWidget) {
                    widgetUpdated = true;
                }
            }
        }
        if (!widgetUpdated && m_solvalixWidget != null) {
            m_solvalixWidget.onActivityResultGuarded(requestCode, resultCode, data);
        }
        // When the column chooser returns for this table's layout id, the expanded-row handler is
        // marked for reset and refreshed, so rows rebuild with the new columns.
        if (data != null && requestCode == RequestCodes.COLUMNS_CHOOSER) {
            if (StringUtils.equalStrings(data.getStringExtra("atws.layout_id"), getColumnLayout().getLayoutId())) {
                BasePortfolioSubscription subscription = getSubscription();
                if (subscription != null) {
                    ExpandedRowSubscription re = subscription.getSubscriptionHandler();
                    if (re != null) {
                        re.markPendingReset();
                        re.refresh();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle savedInstanceState) {
        View rootView = rootView();
        // If rootView() already returns a view, it is reused; otherwise the subclass layout is
        // inflated without being attached to the container.
        return rootView != null ? rootView : paramLayoutInflater.inflate(layoutResId(), paramViewGroup, false);
    }

    @Override
    public void onDestroyGuarded() {
        Control.getInstance().removeAccountListener(m_accountListener);
        super.onDestroyGuarded();
    }

    @Override
    public void onPauseGuarded() {
        // Scroll reporting is muted before the pause continues, so scrolling during teardown does
        // not reach onViewportPositionChanged.
        onScrollListener().setIgnoreScroll(true);
        if (m_pauseListener != null) {
            m_pauseListener.onPaused();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onPositionClickAction(Position position) {
        openContractDetails(position);
    }

    @Override
    public void onPositionItemClick(int pos, BaseRow baseRow, Position position) {
        // Null and dummy positions are logged and ignored.
        if (position == null) {
            logger().err(".onPositionItemClick absent position");
            return;
        }
        if (position.isDummy()) {
            logger().err("onPositionItemClick. Dummy position:" + position.getDescription());
            return;
        }
        // In Impact mode a tap always opens details. Otherwise an enabled, unflagged row toggles
        // its expansion and any other row opens details.
        if (AllowedFeatures.isImpact()) {
            onPositionClickAction(position);
        } else if (baseRow.isEnabled2() && !baseRow.isFlagged()) {
            adapter().toggleRow(pos);
        } else {
            onPositionClickAction(position);
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Muted after the state is saved, so scroll callbacks that follow are not reported.
        m_onScrollListener.setIgnoreScroll(true);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInst) throws JSONException {
        super.onViewCreatedGuarded(view, savedInst);
        // Paired with removeAccountListener in onDestroyGuarded.
        Control.getInstance().addAccountListener(m_accountListener);
        // Enables viewport reporting now that the view exists.
        m_onScrollListener.setIgnoreScroll(false);
        // The observer is bound to the view lifecycle, so the scroll-up broadcast is only handled
        // while the view is alive.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"), (context, intent) -> {
            OneWayScrollPaceableRecyclerView r = getRecyclerView();
            m_scrollToTopRequested = true;
            if (r != null) {
                r.smoothScrollToPosition(-10);
            }
            return Unit.INSTANCE;
        }));
    }

    /**
     * Regaining window focus undoes the pause mute; losing focus changes nothing.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            onScrollListener().setIgnoreScroll(false);
        }
    }

    public void openContractDetails(Position position) {
        // The subscription receives the position together with a runnable that opens details
        // through PortfolioUtils on the current activity.
        getSubscription().openContractDetails(position, () -> PortfolioUtils.openContractDetails(getActivity(), position));
    }

    public void resetHorizontalScroll() {
        // Scrolls left by the current horizontal offset. For example, an offset of 120 px scrolls
        // by -120, returning to the first column.
        m_recyclerView.scrollBy(-m_recyclerView.computeHorizontalScrollOffset(), 0);
    }

    public void resetWidget() {
        // Removes the widget from the activity, calls its onReset, and clears the subscription's
        // reference. Setting the flag makes the next attachFragment build a fresh widget.
        // commitAllowingStateLoss lets this run after state has been saved.
        BasePortfolioSubscription subscription = getSubscription();
        PortfolioWebFragment widget = subscription.getPortfolioFragment();
        if (widget != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(widget).commitAllowingStateLoss();
            widget.onReset();
        }
        m_resetWidget = true;
        subscription.setPortfolioFragment(null);
    }

    public void saveWidget(PortfolioWebFragment widget) {
        // The widget is kept on the subscription, which is shared through the static key, rather
        // than on this fragment.
        getSubscription().setPortfolioFragment(widget);
        m_resetWidget = false;
    }

    @Override
    public void scrollTo(int row) {
        m_recyclerView.scrollToPosition(row);
    }

    public void unsubscribe() {
        // Does nothing when there is no subscription.
        BaseSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setSubscribed(false);
        }
    }

    public abstract Layout2 getColumnLayout();

    @Override
    public abstract int getViewportRowsCount();

    public abstract int layoutResId();

    @Override
    public int listId() {
        return R.id.portfolio_list;
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return true;
    }

    public abstract void onViewportPositionChanged(int position);

    @Override
    public OneWayScrollPaceableRecyclerView getRecyclerView() {
        return m_recyclerView;
    }

    public OneWayScrollPaceableRecyclerView initRecyclerView() {
        return initRecyclerView(0);
    }

    public OneWayScrollPaceableRecyclerView initRecyclerView(int numberOfStickyRows) {
        // Reuses the base-class recycler view, which the layout must provide as a
        // OneWayScrollPaceableRecyclerView; otherwise this throws IllegalStateException.
        m_recyclerView = (OneWayScrollPaceableRecyclerView) super.getRecyclerView();
        if (m_recyclerView == null) {
            throw new IllegalStateException("Recycler view was not found");
        }

        // The maximum scroll comes from the max_scroll dimension, and the sticky row count is
        // passed through. A null item animator turns off row change animations.
        FixedColumnTableLayoutManager llm = new FixedColumnTableLayoutManager(getContext(), AndroidResources.getDimensionPixels(R.dimen.max_scroll), numberOfStickyRows);
        llm.setVerticalScrollEnabled(true);
        m_recyclerView.setLayoutManager(llm);
        m_recyclerView.setHasFixedSize(true);
        m_recyclerView.setItemAnimator(null);
        // Subclasses return false from addDividerItemDecoration to omit row dividers.
        if (addDividerItemDecoration()) {
            m_recyclerView.addItemDecoration(new ListDividerDecoration(getContext()));
        }

        return m_recyclerView;
    }

    @Override
    public void onExpandedRowDataUpdate(ExpanderRowData expanderRowData) {
        adapter().setRowListener(expanderRowData);
    }

    public boolean addDividerItemDecoration() {
        return true;
    }

    @Override
    public void showDataAvailabilityDialog(String title, BaseItem dataAvailability) {

    }

    @Override
    public abstract void viewportSynch(boolean z);

    /**
     * Keeps track of the position of the top viewport element.
     *
     * Also ignores onScroll callback calls until the fragment that the listener is attached
     * to is fully initialized and active.
     */
    public class PortfolioScrollListener implements AbsListView.OnScrollListener {
        /**
         * Last state received by onScrollStateChanged. onScroll compares it with the fling
         * constant to defer reports.
         */
        public int scrollState;
        /**
         * Starts true so callbacks that arrive before onViewCreatedGuarded are dropped.
         */
        public boolean ignoreScroll = true;
        /**
         * Set when onScroll fires during a fling. For example, if a fling ends with item 40 first
         * visible, the switch to idle reports 40 through getFirstVisiblePosition.
         */
        public boolean scrollPending;

        public PortfolioScrollListener() {
        }

        public void setIgnoreScroll(boolean ignoreScroll) {
            this.ignoreScroll = ignoreScroll;
        }

        public final void notifyViewportChanged(int viewPortItemPosition) {
            onViewportPositionChanged(viewPortItemPosition);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (ignoreScroll) {
                return;
            }
            if (scrollState == SCROLL_STATE_FLING) {
                scrollPending = true;
                return;
            }

            scrollPending = false;
            notifyViewportChanged(firstVisibleItem);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
            if (scrollPending && scrollState == SCROLL_STATE_IDLE) {
                scrollPending = false;
                notifyViewportChanged(view.getFirstVisiblePosition());
            }
        }
    }

    /**
     * Row holder that hosts the widget fragment inside its item view. The generated id gives the
     * fragment manager a distinct container for this row.
     */
    public class WebAppViewHolder extends RecyclerView.ViewHolder implements PauseListener {

        public WebAppViewHolder(View itemView) {
            super(itemView);
            itemView.setId(View.generateViewId());
        }

        public void attachFragment() {
            PortfolioWebFragment localWidget = getSubscription().getPortfolioFragment();
            // Runs when a reset is pending, or when the fragment is visible and the widget is not
            // already in this row. The saved widget is reused unless a reset is pending or none
            // exists.
            if (m_resetWidget || (isVisible() && m_widgetLastViewItemId != itemView.getId())) {
                PortfolioWebFragment widget = localWidget;
                if (m_resetWidget || widget == null) {
                    try {
                        // On instantiation failure it logs and returns, leaving all widget state
                        // unchanged.
                        widget = PortfolioWebFragment.class.newInstance();
                    } catch (Exception e) {
                        CommonUtils2.logErrorMessage("WebAppViewHolder.attachFragment can't instantiate fragment for class: " + PortfolioWebFragment.class);
                        return;
                    }
                }
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    int viewId = itemView.getId();
                    //try to free the space
                    activity.getSupportFragmentManager().beginTransaction().remove(widget).commitNowAllowingStateLoss();
                    activity.getSupportFragmentManager().beginTransaction().add(viewId, widget).commitNowAllowingStateLoss();
                    // Records the widget and stores it on the subscription, which also clears the
                    // reset flag. It then remembers this row's id and registers this holder for
                    // pause.
                    m_solvalixWidget = widget;
                    saveWidget(widget);
                    m_widgetLastViewItemId = viewId;
                    m_pauseListener = this;
                }
            }
        }

        @Override
        public void onPaused() {
            // The widget is removed, but it stays on the subscription. Resetting the row id to -1
            // makes the next attachFragment add it again.
            m_pauseListener = null;
            if (m_solvalixWidget != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(m_solvalixWidget).commitAllowingStateLoss();
                m_widgetLastViewItemId = -1;
            }
        }
    }

    public interface PauseListener {
        void onPaused();
    }
}
