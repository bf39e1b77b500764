/*
 * Binds a market-data Record to a row view with a title, bid/ask price rows, change values and
 * expand/collapse buttons. bindRecord fills the views and then calls updateRecordFlags, which
 * picks the visible button and, for expanded rows, refreshes the price animation. The m_expanded
 * flag drives detail visibility and whether the ProgressAnimation is updated. m_refreshRunnable,
 * handed to that animation, leads to updateEnableState, which fetches the latest record from
 * Control on the UI thread and enables the expand button by the update result.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.ProgressAnimation;
import atws.shared.util.BaseUIUtil;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import control.Control;
import control.MarketDataAvailability;
import control.Record;

public class RecordViewHolder {

    public final View m_bottomBar;
    public final View m_collapseButton;
    public final View m_detailsContainer;
    public final View m_detailsRowOne;
    public final View m_detailsRowTwo;
    public final View m_expandButton;
    public final TextView m_extraTextOne;
    public final TextView m_extraTextTwo;
    public final View m_footerView;
    public final ProgressAnimation m_priceHolder;
    public final TextView m_qtyView;
    /**
     * Drives visibility of details, bottom bar and footer and whether price updates run; set by
     * the constructor and by showDetails.
     */
    public boolean m_expanded;
    public final View m_rootView;
    public final int m_accentColor;
    public final int m_defaultTextColor;
    public final int m_neutralColor;
    public final int m_negativeBgColor;
    public final int m_positiveBgColor;
    public final int m_positiveColor;
    public final int m_negativeColor;
    public final TextView m_priceView;
    public final Record m_record;
    public final TextView m_titleView;

    /**
     * Given to the price animation so that it can trigger a re-check of the expand button's
     * enabled state.
     */
    public final Runnable m_refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateEnableState();
        }
    };

    public final Activity m_activity;
    public final TextView m_valueOneView;
    public final TextView m_valueTwoView;
    public final TextView m_extraValueOne;
    public final TextView m_extraValueTwo;

    /**
     * The click listener is shared by the expand button, collapse button and bid label. The title,
     * expand, collapse and bid label views are dereferenced here, so the layout must contain them.
     */
    public RecordViewHolder(Activity activity, View view, View.OnClickListener clickListener, boolean expanded, Record record) {
        m_activity = activity;
        m_record = record;
        m_expanded = expanded;
        m_rootView = view.findViewById(ViewIds.recordRoot);
        m_titleView = (TextView) view.findViewById(ViewIds.recordTitle);
        m_qtyView = (TextView) view.findViewById(ViewIds.recordChange);
        m_priceView = (TextView) view.findViewById(ViewIds.recordChangePercent);
        m_detailsRowOne = view.findViewById(ViewIds.firstPriceRow);
        m_valueOneView = (TextView) view.findViewById(ViewIds.firstPrice);
        m_extraValueOne = (TextView) view.findViewById(ViewIds.firstPriceDetail);
        m_detailsRowTwo = view.findViewById(ViewIds.secondPriceRow);
        m_valueTwoView = (TextView) view.findViewById(ViewIds.secondPrice);
        m_extraValueTwo = (TextView) view.findViewById(ViewIds.secondPriceDetail);
        m_expandButton = view.findViewById(ViewIds.expandButton);
        m_collapseButton = view.findViewById(ViewIds.collapseButton);
        m_footerView = view.findViewById(ViewIds.recordFooter);
        View bidLabel = view.findViewById(ViewIds.bidLabel);
        m_priceHolder = new ProgressAnimation(view, ViewIds.firstPriceRow, ViewIds.secondPriceRow, ViewIds.firstPrice, ViewIds.firstPriceDetail,
                ViewIds.firstPriceExtra, ViewIds.firstPriceLabel, -1, ViewIds.secondPrice, ViewIds.secondPriceDetail, ViewIds.secondPriceExtra, ViewIds.secondPriceLabel, -1);

        m_detailsContainer = view.findViewById(ViewIds.detailsContainer);
        m_extraTextOne = (TextView) view.findViewById(ViewIds.extraTextOne);
        m_extraTextTwo = (TextView) view.findViewById(ViewIds.extraTextTwo);
        m_bottomBar = view.findViewById(ViewIds.bottomBar);

        // Captured before any bindRecord call recolors the title, so it keeps the layout's own
        // text color.
        m_defaultTextColor = m_titleView.getCurrentTextColor();
        m_accentColor = AndroidResources.getColor(ColorIds.titleBackground);
        m_neutralColor = BaseUIUtil.getThemeColor(activity, AttrIds.neutralColor);
        m_positiveColor = BaseUIUtil.getThemeColor(activity, AttrIds.positiveColor);
        m_negativeColor = BaseUIUtil.getThemeColor(activity, AttrIds.negativeColor);
        m_positiveBgColor = BaseUIUtil.getThemeColor(activity, AttrIds.positiveBgColor);
        m_negativeBgColor = BaseUIUtil.getThemeColor(activity, AttrIds.negativeBgColor);

        m_expandButton.setOnClickListener(clickListener);
        m_collapseButton.setOnClickListener(clickListener);
        bidLabel.setOnClickListener(clickListener);
        updateVisibility();
    }

    /**
     * Static accessors used by the Runnable in updateEnableState.
     */
    public static boolean isExpanded(RecordViewHolder recordViewHolder) {
        return recordViewHolder.m_expanded;
    }

    public static Record getRecord(RecordViewHolder recordViewHolder) {
        return recordViewHolder.m_record;
    }

    public static Record getCurrentRecord(RecordViewHolder recordViewHolder) {
        return recordViewHolder.fetchRecord();
    }

    public static boolean isRecordValid(RecordViewHolder recordViewHolder, Record record) {
        return recordViewHolder.updateRecordBinding(record);
    }

    /**
     * Returns the expand button, whose enabled state updateEnableState sets.
     */
    public static View getDetailsView(RecordViewHolder recordViewHolder) {
        return recordViewHolder.m_expandButton;
    }

    public void setHeaderAlpha(float alpha) {
        m_footerView.setAlpha(alpha);
    }

    /**
     * Details container, bottom bar and footer all follow m_expanded.
     */
    public final void updateVisibility() {
        BaseUIUtil.setVisible(m_detailsContainer, m_expanded);
        BaseUIUtil.setVisible(m_bottomBar, m_expanded);
        BaseUIUtil.setVisible(m_footerView, m_expanded);
    }

    public final CharSequence formatTitle(int ordersCount, String title) {
        return BaseUIUtil.ellipsizeAndBidi(BaseUIUtil.formatDisplayPrice(ordersCount, title), ordersCount);
    }

    /**
     * Looks up the latest record for this holder's contract id through Control, which may be a
     * different object from the record given at construction.
     */
    public final Record fetchRecord() {
        return Control.getInstance().findRecord(m_record.getConidEx());
    }

    /**
     * Collapsed holders report true without touching the animation.
     */
    public final boolean updateRecordBinding(Record record) {
        if (m_expanded) {
            return m_priceHolder.updateFor(record, m_refreshRunnable);
        }

        return true;
    }

    /**
     * Only expands; an already expanded holder is left as is.
     */
    public void showDetails() {
        if (m_expanded) {
            return;
        }

        m_expanded = true;
        updateVisibility();
    }

    /**
     * Title colors derive from the record status. Both price rows show when either bid or ask is
     * present. Change color: neutral for non-numeric text; a negative change uses the negative
     * color on standard exchanges and the positive background color otherwise, positive changes
     * the reverse pair. Extra text is shown and linked only when expanded.
     */
    public void bindRecord(Record record) {
        int color = BaseUIUtil.getStatusColor(record, record.getStatus(), false);
        m_titleView.setBackgroundColor(BaseUIUtil.getDebitColor(color, m_accentColor, true, m_titleView.getContext()));
        m_titleView.setTextColor(BaseUIUtil.getPriceColor(color, m_defaultTextColor, true, m_titleView.getContext()));

        // Snapshot flag, 0 when missing, feeds both title and price formatting.
        int flags = CommonUtils2.toInt(record.getSnapshotFlag(), 0);
        m_titleView.setText(formatTitle(flags, record.getDisplayName()));

        String value1 = record.getBid();
        String value2 = record.getAsk();
        boolean hasPair = (value1 != null) || (value2 != null);

        BaseUIUtil.setVisibleAll(hasPair, m_detailsRowOne);
        BaseUIUtil.setVisibleAll(hasPair, m_detailsRowTwo);

        if (hasPair) {
            CharSequence value1Formatted = BaseUIUtil.formatPipsPrice(value1, flags);
            m_valueOneView.setText(value1Formatted);
            CharSequence value2Formatted = BaseUIUtil.formatPipsPrice(value2, flags);
            m_valueTwoView.setText(value2Formatted);

            if (m_extraValueOne != null) {
                m_extraValueOne.setText(record.getBidSize());
            }

            if (m_extraValueTwo != null) {
                m_extraValueTwo.setText(record.getAskSize());
            }
        }

        boolean standard = MarketDataAvailability.isStandard(record.getPrimaryExchange());
        String unrealized = record.getChange();
        int colorView = BaseUIUtil.isNonNumeric(unrealized) ? m_neutralColor :
                BaseUIUtil.isNegative(unrealized) ? (standard ? m_negativeColor : m_positiveBgColor) : (standard ? m_positiveColor : m_negativeBgColor);

        BaseUIUtil.setTextAndColor(BaseUIUtil.ellipsizeAndBidi(unrealized, flags), m_qtyView, colorView);
        BaseUIUtil.setTextAndColor(CommonUtils2.nullToEmpty(record.getChangePercent()), m_priceView, colorView);

        updateRecordFlags(record);

        if (m_expanded) {
            m_extraTextOne.setVisibility(View.VISIBLE);
            BaseUIUtil.setLinkedText(m_activity, m_extraTextOne, m_extraTextTwo, record);
        } else {
            m_extraTextOne.setVisibility(View.GONE);
        }

        m_rootView.requestLayout();
    }

    /**
     * Does nothing without an activity. On the UI thread the expand button is enabled unless the
     * holder is expanded with a record and the freshly fetched record fails the binding update.
     */
    public void updateEnableState() {
        if (m_activity == null) {
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isEnabled = true;
                if (isExpanded(RecordViewHolder.this) && getRecord(RecordViewHolder.this) != null) {
                    Record record = getCurrentRecord(RecordViewHolder.this);
                    isEnabled = isRecordValid(RecordViewHolder.this, record);
                }

                getDetailsView(RecordViewHolder.this).setEnabled(isEnabled);
            }
        });
    }

    /**
     * Acts only when exchange switching is enabled in user settings; otherwise both buttons are
     * hidden. A collapsed holder with a pending primary exchange shows the collapse button. A
     * match shows the expand button when collapsed, or refreshes the price binding with the latest
     * record when expanded.
     */
    public final void updateRecordFlags(Record record) {
        boolean showExpand = false;
        boolean showMinimize = false;
        boolean updateState = false;

        if (Control.getInstance().getUserSettings().isExchangeSwitchEnabled()) {
            String primaryExch = record.getPrimaryExchange();

            // Expanded holders always qualify; collapsed ones only for a matching exchange
            boolean matches = m_expanded || ((primaryExch == null || primaryExch.length() >= 2) && MarketDataAvailability.isPrimary(primaryExch));

            if (!m_expanded && MarketDataAvailability.isPrimaryPending(primaryExch)) {
                showMinimize = true;
            }

            if (matches) {
                updateState = m_expanded;
                showExpand = !m_expanded;
            }
        }

        BaseUIUtil.setVisible(m_expandButton, showExpand);
        BaseUIUtil.setVisible(m_collapseButton, showMinimize);

        if (updateState) {
            updateRecordBinding(fetchRecord());
        }
    }
}
