package atws.activity.partitions;

import atws.app.R;

/**
 * The partitioned portfolio shown on its own screen, read-only, for a partition opened from a link;
 * the arguments carry the partition id and, for an IA partition, its model id and data.
 */
public class ReadOnlyPartitionFragment extends BasePartitionedPortfolioFragment {

    /** The layout of a subsection row. */
    public int subsectionRowLayout() {
        return PartitionedPortfolioPage.SUBSECTION_ROW_LAYOUT;
    }

    @Override
    public String fxConvFAQTag() {
        return "atws_convert_currency";
    }

    @Override
    public int layoutResId() {
        return R.layout.partitioned_portfolio;
    }
}
