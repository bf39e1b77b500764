/*
 * Adapts the partitioned portfolio list for Impact. It uses a layout without a chart, pins the app
 * bar, turns off horizontal scrolling, and forwards list scrolls to the host's launchpad button.
 * Two listeners are tied to lifecycle steps: an accessibility listener added on create and removed
 * on destroy, and a logo load callback added on attach and removed on detach that redraws the list
 * when a logo file arrives. The info icon tooltip in the list title is set up on resume and on
 * every accessibility state change. Tapping a qualifying combo position opens a conversion sheet
 * in place of the default action.
 */
package atws.impact.portfolio;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.partitions.BasePartitionedPortfolioFragment;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityUtils;

import app.resources.AndroidResources;

import com.google.android.material.appbar.AppBarLayout;

import control.Control;

import app.zentator.ZentaTorLogoLoader;

import app.ui.AppUiUtil;

import app.links.ServerRequestCommand;

import portfolio.Position;

import ixrivik.IxriVik.FileLoadListener;

import org.json.JSONException;

import app.partitions.ColumnInfoTooltipHelper;
import app.partitions.ImpactListTitleHolder;

public class ImpactPartitionedPortfolioFragment extends BasePartitionedPortfolioFragment {

    /**
     * One helper is kept for the fragment's lifetime, so every resume and accessibility change
     * toggles the tooltip through the same instance.
     */
    private final ColumnInfoTooltipHelper m_tappableTooltipHolder = new ColumnInfoTooltipHelper();
    private ImpactListTitleHolder m_listTitle;

    @Override
    public String loggerName() {
        return "ImpactPartitionedPortfolioFragment";
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_partitioned_portfolio_no_chart;
    }

    @Override
    public int inset() {
        // Twice the general gap; for example, a gap of 16 px gives an inset of 32 px.
        return AndroidResources.getDimensionPixels(R.dimen.general_gap) * 2;
    }

    @Override
    public String fxConvFAQTag() {
        return ServerRequestCommand.getFxconvServer();
    }

    /**
     * Ignores the enabled flag and simply reruns the tooltip setup on every accessibility change.
     */
    private final AccessibilityManager.AccessibilityStateChangeListener m_accessibilityStateChangeListener = enabled -> setupTappableColumnTooltipForInfoIcon();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        AccessibilityUtils.addStateListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Disable Drag for AppBarLayout
        AppBarLayout appBar = view.findViewById(R.id.appBarLayout);
        if (appBar != null) {
            // Dragging is disabled, and the outline provider is cleared, which removes the bar's
            // elevation shadow.
            AppUiUtil.disableAppBarDrag(appBar);
            appBar.setOutlineProvider(null);
        } else {
            logger().err("ImpactPartitionedPortfolioFragment.onViewCreatedGuarded appBarLayout was not found");
        }
        // Created only after the base view setup; until then, tooltip setup does nothing.
        m_listTitle = new ImpactListTitleHolder((ViewStub) view.findViewById(R.id.portfolio_list_title));

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.allowHorizontalScroll(false);
            // Removes the first item decoration the base list added, so at least one decoration
            // must be present at this point.
            recyclerView.removeItemDecorationAt(0);
            // Each scroll lets the host shrink or expand its floating button; hosts that are not
            // trade launchpad activities are ignored.
            recyclerView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(v);
                }
            });
            AccessibilityUtils.postDefaultDelegate(recyclerView);
        } else {
            logger().warning(".onViewCreatedGuarded recyclerView is not initialized");
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        setupTappableColumnTooltipForInfoIcon();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Pairs with the registration in onCreateGuarded, so the listener does not outlive the
        // fragment.
        AccessibilityUtils.removeStateListener(getContext(), m_accessibilityStateChangeListener);
    }

    private void setupTappableColumnTooltipForInfoIcon() {
        // Depends on m_listTitle, which is set in onViewCreatedGuarded; an accessibility change
        // before that point is skipped, and onResumeGuarded sets the tooltip up afterwards.
        if (m_listTitle != null) {
            m_tappableTooltipHolder.toggleTooltip(m_listTitle.getInfoIcon(), getBaseActivity());
        }
    }

    /**
     * Any finished logo load redraws the whole list so rows pick up the new image; nothing happens
     * before an adapter exists.
     */
    private final FileLoadListener m_imageLoadCallback = (remoteFile, localFile) -> {
        RecyclerView.Adapter adapter = adapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachGuarded(Context ctx) {
        // Registered before the superclass attach step and removed in onDetach, so the shared
        // loader only calls back while the fragment is attached.
        ZentaTorLogoLoader.INSTANCE.addLoadCallback(m_imageLoadCallback);
        super.onAttachGuarded(ctx);
    }

    @Override
    public void onDetach() {
        ZentaTorLogoLoader.INSTANCE.removeLoadCallback(m_imageLoadCallback);
        super.onDetach();
    }

    @Override
    public void onPositionClickAction(Position p) {
        // The conversion sheet opens only when conversion is enabled and the position is a combo
        // without the T flag, and it is told whether the position is suspended. Every other
        // position takes the default click action.
        if (Control.getInstance().getAllowedFeatures().isConversionEnabled() && p.isCombo() && !p.hasFlagT()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(p.isSuspended()).show(getChildFragmentManager(), "");
        } else {
            super.onPositionClickAction(p);
        }
    }
}
