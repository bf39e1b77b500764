/*
 * Hosts a HomepageFragment and mirrors its title into the toolbar. The fragment starts with the
 * launch intent's extras as arguments. A new intent replaces those arguments and makes the
 * fragment reload its data. Each resume re-applies the title and title layout. Both
 * navigation-root status and the toolbar's back arrow follow openInRoot(), and configuration menu
 * items come from the fragment.
 */
package atws.activity.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;

import java.util.List;

public class HomepageActivity extends WebDrivenFragmentActivity<HomepageFragment> {

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void setTitle(String title, int titleLayoutId) {
        // With a layout id of 0 only the text changes and the current title view is kept; a null
        // toolbar skips both steps.
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            if (titleLayoutId != 0) {
                View titleView = getLayoutInflater().inflate(titleLayoutId, null);
                toolbar.setTitleView(titleView);
            }
            toolbar.setTitleText(title);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Re-applied on every resume because the fragment's title and title layout change with the
        // static-title setting and with whether a sub-page is open.
        setTitle(fragment().getTitle(), fragment().getTitleView());
    }

    @Override
    public boolean subscribeOnResumeEvent() {
        return false;
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        final HomepageFragment fragment = fragment();
        if (fragment != null) {
            // A null intent or missing extras sets the arguments to null before the reload.
            Bundle data = intent != null ? intent.getExtras() : null;
            fragment.setArguments(data);
            fragment.onNewIntent();
            logger().log("onNewIntentGuarded:" + ((data != null) ? data.keySet() : "null"));
        }
    }

    @Override
    public HomepageFragment createFragment() {
        Bundle args = getIntent().getExtras();

        HomepageFragment fragment = new HomepageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable defaultDrawable) {
        // When the page was not opened in root, a back arrow replaces whatever drawable was
        // requested.
        getTwsToolbar().setNavigationType(!openInRoot() ? TwsToolbar.NavDefaultDrawable.BACK : defaultDrawable);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_root_container;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        return fragment().configItemsList();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }
}
