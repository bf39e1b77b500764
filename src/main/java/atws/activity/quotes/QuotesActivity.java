/*
 * Quotes screen activity that hosts one QuotesFragment and passes most of its work to it: config
 * items, search, the quotes adapter, page tracker, subscription and title all come from
 * fragment(). It opens the menu at the navigation root and goes back otherwise. It filters
 * activity results before forwarding them. The fragment's import dialog can hold back both the
 * resume report and the other paper-account disclaimers.
 */
package atws.activity.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.quotes.PageTracker;
import app.quotes.QuotesActivity2;
import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;
import app.ui.RootActivity;

import atws.activity.base.BaseActivityLogic;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.CollapseManager;
import atws.activity.base.Describable;
import atws.activity.base.DefaultActivityHelper;
import atws.activity.base.NavigationRootable;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;

import utils.CommonUtils2;

public class QuotesActivity extends BaseSingleFragmentActivity<BaseRegularQuotesFragment> implements Describable, QuotesActivity2, NavigationRootable {

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        return fragment().configItemsList();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void startSearch() { fragment().startSearch(this); }

    @Override
    public BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.ActivityHost host) {
        return new DefaultActivityHelper(host) {
            @Override
            public boolean canReportResume() { return !fragment().displayImportDialogIfNeeded(); }
        };
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_3dot;
    }

    @Override
    public BaseRegularQuotesFragment createFragment() {
        QuotesFragment f = new QuotesFragment();
        // The launching intent's extras become the fragment's arguments, and getExtras() may
        // return null when there are none.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public boolean isNavigationRoot() {
        // openInRoot() decides this, and the result also picks the toolbar navigation in
        // onCreateGuarded.
        return openInRoot();
    }

    @Override
    public void onNavMenuClick(View v) {
        // At the root the menu click goes to the superclass; elsewhere the button acts as back.
        if (isNavigationRoot()) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The toolbar is set up after the superclass create so it follows isNavigationRoot(), with
        // BACK as the default drawable.
        BaseUIUtil.setToolbarNavigation(getTwsToolbar(), isNavigationRoot(), atws.shared.ui.TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logDebug("QuotesActivity.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }
        // Example: requestCode 5 gives 5 >> 16 = 0 and is forwarded, while 65541 (0x10005) gives 1
        // and is not. A result that is not RESULT_OK, null data or a collapse in progress also
        // keeps it from the fragment.
        if (data != null && resultCode == RESULT_OK && requestCode >> 16 == 0 && !CollapseManager.getInstance().isCollapsing()) { // upper 16 bits of the request code must be zero
            fragment().setActivityResult(requestCode, resultCode, data);
        }
        // The superclass always receives the result, whether or not the fragment did.
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityLogic bAL) {
        CommonUtils2.logMessage("onNoPaperAccountDisclaimerDialogNeeded()");
        //if import dialog is not shown, call super to show other disclaimers (if needed)
        if (!fragment().displayImportDialogIfNeeded()) {
            super.onNoPaperAccountDisclaimerDialogNeeded(bAL);
        }
    }

    @Override
    public QuotesAdapter getIQuotesAdapter() {
        return fragment().getIQuotesAdapter();
    }

    @Override
    public PageTracker pageTracker() {
        return fragment().pageTracker();
    }

    @Override
    public QuotesSubscription quotesSubscription() {
        return fragment().quotesSubscription();
    }


    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The title is read again from the fragment on every resume.
        setTitle(fragment().getTitle());
    }

    @Override
    public RootActivity<QuotesActivity> description() {
        // Each call builds a new descriptor.
        return new RootActivity<>(QuotesActivity.class);
    }
}
