/*
 * Hosts the tax optimizer web app fragment. getStartIntent packs optional launch values into one
 * WebRequestParams, and createFragment hands all intent extras to a new fragment as its arguments.
 * Back presses are delegated to the fragment once it exists. The toolbar title is always set from
 * the TAX_OPTIMIZER string, whatever title was passed in.
 */
package atws.activity.melneno.restapiwebapp.taxlot;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import atws.activity.base.PageMode;
import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.web.WebRequestParams;

import app.resources.AndroidResources;

import utils.CommonUtils2;
import utils.Optional2;

public class TaxOptimizerWebAppActivity extends RestWebAppActivity<TaxOptimizerWebAppFragment> {

    public static Intent getStartIntent(Context ctx, Integer conid, String title, String companyName, String tradeExecId, String accountAllocationId) {
        Intent i = new Intent(ctx, TaxOptimizerWebAppActivity.class);
        WebRequestParams params = new WebRequestParams();
        // A null conid leaves the param unset, and each string is set only when it is non-empty.
        // For example, if tradeExecId is "", it is skipped, so the fragment's accountChoicerMode
        // does not treat the screen as a single execution.
        if (conid != null)
            params.setConid(conid);
        if (CommonUtils2.isNotEmpty(title))
            params.setTitle(title);
        if (CommonUtils2.isNotEmpty(companyName))
            params.setCompanyName(companyName);
        if (CommonUtils2.isNotEmpty(tradeExecId))
            params.setTradeExecId(tradeExecId);
        // When this id is present, the fragment looks up its account by id or name. When it is
        // absent, the fragment falls back to the current or first intraday account.
        if (CommonUtils2.isNotEmpty(accountAllocationId))
            params.setAccountAllocationId(accountAllocationId);
        i.putExtra("atws.activity.webapp.url.data", params);
        return i;
    }

    @Override
    public Optional2<PageMode> backPressAction() {
        TaxOptimizerWebAppFragment f = fragment();
        // Before the fragment has been created, this returns an empty optional.
        return f != null ? f.backPressAction() : Optional2.empty();
    }

    @Override
    public void setupTitle() {
        // The cast assumes the toolbar title view is a TextView.
        TextView tv = (TextView) getTwsToolbar().getTitleView();
        tv.setText(AndroidResources.getString(R.string.TAX_OPTIMIZER));
    }

    @Override
    public TaxOptimizerWebAppFragment createFragment() {
        TaxOptimizerWebAppFragment f = new TaxOptimizerWebAppFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }
}
