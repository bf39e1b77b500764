/*
 * Hosts the option analysis web app for one contract and keeps a quote header in its custom title
 * bar. startOptAnalysis puts the contract id into the intent extras, and createFragment passes
 * those extras on as the fragment's arguments. The header holder is built after the base create
 * step and dropped on destroy. Until it is built, and after it is dropped, updateFromRecord
 * ignores incoming records.
 */
package atws.activity.melneno.restapiwebapp.optanalysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebRequestParams;

import app.options2.QuoteDetailsHeaderHolder;

import control.Record;

import app.records.RecordUpdater;

public class OptAnalysisActivity extends RestWebAppActivity<OptAnalysisFragment> implements RecordUpdater {

    private QuoteDetailsHeaderHolder m_toolbarHeader;

    public static void startOptAnalysis(Context ctx, int conId) {
        Intent intent = new Intent(ctx, OptAnalysisActivity.class);
        // This is the same extras key the other launch helpers here use, and createFragment hands
        // every extra on to the fragment unchanged.
        intent.putExtra("atws.activity.webapp.url.data", new WebRequestParams().setConid(conId));
        ctx.startActivity(intent);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // This runs after the base create step so the view lookup sees the inflated layout. If
        // title_container is missing, it throws instead of leaving the header null.
        m_toolbarHeader = new QuoteDetailsHeaderHolder(BaseUIUtil.findActivityViewOrThrow(this, R.id.title_container));
    }

    @Override
    public void onDestroyGuarded() {
        m_toolbarHeader = null;
        super.onDestroyGuarded();
    }

    @Override
    public void updateFromRecord(Record r) {
        // Records can arrive before onCreateGuarded or after onDestroyGuarded, and the null check
        // drops them.
        if (m_toolbarHeader != null) m_toolbarHeader.updateFromRecord(r);
    }

    @Override
    public OptAnalysisFragment createFragment() {
        return OptAnalysisFragment.getInstance(getIntent().getExtras());
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_option_analysis;
    }
}
