/*
 * Hosts an ImpactReadOnlyPartitionFragment that receives the launching intent's extras as
 * arguments, shown in the Impact title container with an empty title.
 */
package atws.impact.portfolio.ia;

import atws.activity.partitions.ReadOnlyPartitionActivity;
import atws.activity.partitions.ReadOnlyPartitionFragment;
import atws.app.R;

public class ImpactReadOnlyPartitionActivity extends ReadOnlyPartitionActivity {

    @Override public ReadOnlyPartitionFragment createFragment() {
        ImpactReadOnlyPartitionFragment f = new ImpactReadOnlyPartitionFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override public int customTitleLayoutId() {
        return R.layout.impact_window_title_root_container;
    }

    @Override public String getTitleText() {
        return "";
    }
}
