package atws.activity.account;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.resources.AndroidResources;

import atws.app.R;

import control.Control;

import portfolio.PartitionAllocationDataAdapter;

/**
 * A metric of the portfolio ribbon. The static metrics (net liquidation and PnL) are always shown;
 * the others are shown in the order and visibility the user manages.
 */
public enum PortfolioRibbonData {
    NET_LIQUIDATION("NLV", R.string.NET_LIQUIDATION, PartitionAllocationDataAdapter.NET_LIQUIDATION, true, true),
    UNFORMATTED_NET_LIQUIDATION("UNLV", R.string.NET_LIQUIDATION, PartitionAllocationDataAdapter.UNFORMATTED_NET_LIQUIDATION, true, true),
    DAILY_PNL("DPNL", R.string.DAILY_P_L, PartitionAllocationDataAdapter.DAILY_PNL, true, true),
    DAILY_PNL_PCT("DPNLP", R.string.DAILY_PNL_PERCENTAGE, PartitionAllocationDataAdapter.DAILY_PNL_PCT, true, true),
    REALIZED_PNL("RPNL", R.string.REALIZED_PNL, PartitionAllocationDataAdapter.REALIZED_PNL, true, true),
    UNREALIZED_PNL("UPNL", R.string.UNREALIZED_PNL, PartitionAllocationDataAdapter.UNREALIZED_PNL, true, true),
    FUNDS_ON_HOLD("FOH", R.string.FUNDS_ON_HOLD, PartitionAllocationDataAdapter.FUNDS_ON_HOLD, true, false),
    MARKET_VALUE("MV", R.string.MARKET_VALUE, PartitionAllocationDataAdapter.MARKET_VALUE, false, true),
    MAINTENANCE_MARGIN("MM", R.string.MAINTENANCE_MARGIN, PartitionAllocationDataAdapter.MAINTENANCE_MARGIN, false, true),
    EXCESS_LIQUIDITY("EL", R.string.EXCESS_LIQUIDITY, PartitionAllocationDataAdapter.EXCESS_LIQUIDITY, false, true),
    BUYING_POWER("BP", R.string.BUYING_POWER, PartitionAllocationDataAdapter.BUYING_POWER, false, true),
    SMA("SMA", R.string.SMA, PartitionAllocationDataAdapter.SMA, false, true),
    DELTA("DELTA", R.string.DELTA, PartitionAllocationDataAdapter.DELTA, false, true),
    THETA("THETA", R.string.THETA, PartitionAllocationDataAdapter.THETA, false, true),
    VEGA("VEGA", R.string.VEGA, PartitionAllocationDataAdapter.VEGA, false, true);

    private static final List<PortfolioRibbonData> ALL = Collections.unmodifiableList(Arrays.asList(values()));

    private final String m_id;
    private final int m_labelId;
    private final PartitionAllocationDataAdapter m_partitionAllocationDataAdapter;
    private final boolean m_static;
    private final boolean m_visibleWhenValueIsEmpty;

    PortfolioRibbonData(String id, int labelId, PartitionAllocationDataAdapter adapter, boolean isStatic, boolean visibleWhenValueIsEmpty) {
        m_id = id;
        m_labelId = labelId;
        m_partitionAllocationDataAdapter = adapter;
        m_static = isStatic;
        m_visibleWhenValueIsEmpty = visibleWhenValueIsEmpty;
    }

    public static List<PortfolioRibbonData> all() {
        return ALL;
    }

    public String getId() {
        return m_id;
    }

    public String getLongLabel() {
        return AndroidResources.getString(m_labelId);
    }

    public PartitionAllocationDataAdapter getPartitionAllocationDataAdapter() {
        return m_partitionAllocationDataAdapter;
    }

    public boolean isStatic() {
        return m_static;
    }

    public boolean visibleWhenValueIsEmpty() {
        return m_visibleWhenValueIsEmpty;
    }

    /**
     * The option greeks are offered only where options are not disabled.
     */
    public boolean allowed() {
        boolean greek = this == DELTA || this == THETA || this == VEGA;
        return !greek || !Control.getInstance().getAllowedFeatures().isOptionsDisabled();
    }
}
