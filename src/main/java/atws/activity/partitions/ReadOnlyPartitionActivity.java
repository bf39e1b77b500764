/*
 * Opens and hosts a read-only partition portfolio screen. The static entry points build an intent
 * from the current activity, choosing the Impact variant when that feature is on. The intent
 * carries the partition id and, optionally, a model id and cached model data as extras.
 * createFragment hands these extras to ReadOnlyPartitionFragment as its arguments. The screen has
 * a back-style toolbar with no search, and the nav button finishes it.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.impact.portfolio.ia.ImpactReadOnlyPartitionActivity;
import atws.shared.ui.TwsToolbar;

import control.AllowedFeatures;

import app.zentator.PartitionDataCache;

import app.navigation.DialogFactory;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public class ReadOnlyPartitionActivity extends BaseSingleFragmentActivity<ReadOnlyPartitionFragment> {

    public static void openROPartition(String partitionId) {
        // A null model id means no model extras are added.
        openPartition(partitionId, null);
    }

    public static void openZentaTor(String partitionId, String partitionModelId) {
        openPartition(partitionId, partitionModelId);
    }

    private static void openPartition(String partitionId, String partitionModelId) {
        Activity activity = DialogFactory.getCurrentActivity();
        // With an empty partition id or no current activity, it returns silently without opening
        // anything.
        if (!CommonUtils2.isNotEmpty(partitionId) || activity == null) {
            return;
        }
        Class activityClass = AllowedFeatures.isImpact() ? ImpactReadOnlyPartitionActivity.class : ReadOnlyPartitionActivity.class;
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("atws.pportfolio.partition.id", partitionId);
        if (CommonUtils2.isNotEmpty(partitionModelId)) {
            intent.putExtra("impact.partition.ia.model.id", partitionModelId);

            // The cached data is passed as a JSON string, and only when the cache holds an entry
            // for the model id.
            PartitionDataCache.PartitionData data = PartitionDataCache.INSTANCE.getData(partitionModelId);
            if (data != null)
                intent.putExtra("impact.partition.ia.data", data.getJson().toString());
        }
        activity.startActivity(intent);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        getTwsToolbar().setTitleText(getTitleText());
        setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
        setSearchVisibility(View.GONE);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }

    public String getTitleText() {
        return AndroidResources.getString(R.string.PORTFOLIO);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean showFeedbackButton() {
        return false;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public ReadOnlyPartitionFragment createFragment() {
        ReadOnlyPartitionFragment fragment = new ReadOnlyPartitionFragment();
        // All intent extras, including the partition id, become the fragment's arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onNavMenuClick(View view) {
        finish();
    }

}
