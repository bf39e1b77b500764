/*
 * Portfolio subscription for the partitioned portfolio. Its subscribe and pre-bind steps are
 * passed to the parent under a status check. Its helper asks for the parent's column set plus the
 * default market field, and builds that set once per helper. When the fragment is destroyed, the
 * parent's teardown runs first and then the model's refresh2 reloads every partition row.
 */
package partitions;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.portfolio.BasePortfolioSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import app.columnids.FlagSet;
import app.columnids.MarketField;
import control.Control;
import app.contract3.ComboContract;
import portfoliodata.ItemInfo;

/**
 * Portfolio subscription that proceeds only while the partitioned portfolio is allowed; otherwise it
 * logs and does nothing.
 */
public class PartitionedPortfolioSubscription extends BasePortfolioSubscription<BaseActivity, PartitionedPortfolioTableModel> {

    public PartitionedPortfolioSubscription(PartitionedPortfolioTableModel dataModel, BaseSubscription.SubscriptionKey subsKey) {
        super(dataModel, subsKey);
    }

    @Override
    public void onSubscribe() {
        // The parent subscription starts only while the partitioned portfolio is allowed.
        if (Control.getInstance().getStatus().isPartitionPortfolio()) {
            super.onSubscribe();
        } else {
            getLogger().err(".onSubscribe PartitionPortfolio becomes NOT allowed");
        }
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate delegate) {
        // Checked again at bind time, since the status may have changed since onSubscribe.
        if (Control.getInstance().getStatus().isPartitionPortfolio()) {
            super.beforeSubscriptionBind(delegate);
        } else {
            getLogger().err(".preBind PartitionPortfolio becomes NOT allowed");
        }
    }

    @Override
    public KeyedSubscriber<BaseActivity, ComboContract, ItemInfo> buildHelper() {
        return new ExpandedRowSubscription<BaseActivity>(this) {
            public FlagSet m_columns = null;

            @Override
            public FlagSet buildColumns() {
                // Built on the first call and kept for the rest of this helper's lifetime, so
                // every later call returns the same set.
                if (m_columns == null) {
                    FlagSet f = new FlagSet(super.buildColumns());
                    f.add(MarketField.DEFAULT_FIELD);
                    m_columns = f;
                }
                return m_columns;
            }

            @Override
            public String getLoggerTag() {
                return "PartitionedPortfolioFragmentSubscription.ExpandedRowSubscription";
            }
        };
    }

    @Override
    public void onFragmentDestroyed(BaseActivityDelegate delegate) {
        super.onFragmentDestroyed(delegate);
        // The parent's teardown runs first; refresh2 then refreshes all rows of the partition
        // table.
        getPortfolio().refresh2();
    }

    @Override
    public String loggerName() {
        return "PartitionedPortfolioFragmentSubscription";
    }
}
