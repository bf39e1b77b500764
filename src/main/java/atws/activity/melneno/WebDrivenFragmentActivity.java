/*
 * Activity that hosts one WebDrivenFragment and hands the fragment its back presses, nav menu
 * clicks, new intents and back-press page-mode queries. When the fragment does not consume a back
 * press, the activity closes through finishWebAppActivity. That method goes through the navigation
 * drawer for navigation roots and otherwise returns finishWebAppIntent with RESULT_OK. Subclasses
 * must supply createFragment and isNavigationRoot, and may override the container type, result
 * intent and watermark flag.
 */
package atws.activity.melneno;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootable;
import atws.activity.base.BackPressHandler;
import atws.activity.base.PageMode;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.app.R;
import atws.shared.activity.login.LoginState;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import control.Control;

import utils.Optional2;

import app.resources.AndroidResources;

/**
 * Host activity for WebDrivenFragment which holds web app activity
 */
public abstract class WebDrivenFragmentActivity<U extends WebDrivenFragment> extends BaseSingleFragmentActivity<U> implements BackPressHandler, NavigationRootable {

    @Override
    public boolean allowShowNavMenu() {
        // The nav menu is offered only when the superclass allows it and Control reports a
        // logged-in session.
        return super.allowShowNavMenu() && Control.getInstance().isLoggedIn();
    }

    @Override
    public Optional2<PageMode> backPressAction() {
        // With no fragment attached, no page mode is reported and an empty Optional2 is returned.
        WebDrivenFragment web = (WebDrivenFragment) fragment();
        return (web != null) ? web.backPressAction() : Optional2.empty();
    }

    /**
     * Finishes the web-app screen. A navigation root activity is left through the navigation drawer,
     * otherwise the result intent is passed to the parent activity.
     * <p>
     * Override {@link #finishWebAppIntent()} if you need return some intent data to the parent activity.
     */
    @Override
    public void finishWebAppActivity() {
        // isNavigationRoot is abstract, so each subclass fixes which branch runs. Only the
        // non-root branch calls setResult.
        if (isNavigationRoot()) {
            NavigationDrawerHelper.finishNavigationRoot(this, navigationDrawer());
        } else {
            setResult(RESULT_OK, finishWebAppIntent());
            finish();
        }
    }

    /**
     * The default result carries no extras. Subclasses override this to hand data back to the
     * parent.
     */
    public Intent finishWebAppIntent() {
        return new Intent();
    }

    @Override
    public void onBackPressed() {
        WebDrivenFragment web = (WebDrivenFragment) fragment();
        // The fragment gets the first chance, and false means it did not handle the press. If no
        // fragment is attached, the press is ignored completely, because the superclass handler is
        // not called.
        if (web != null && !web.onBackPressed()) {
            finishWebAppActivity();
        }
    }

    @Override
    public void onConfigurationChangeGuarded(Configuration newConfig) {
        super.onConfigurationChangeGuarded(newConfig);

        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            // action bar height fix
            toolbar.getLayoutParams().height = AndroidResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);

            View toolbarTitleView = toolbar.getTitleView();
            if (toolbarTitleView instanceof AdjustableTextView) {
                ((AdjustableTextView) toolbarTitleView).textSize(AndroidResources.getDimensionPixels(R.dimen.window_title_text_size_toolbar));
            }
        }
        LoginState.applyConfiguration(this);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Runs before the superclass create step, so the container type is already set when that
        // step runs.
        setRootContainerType(rootContainerType());
        super.onCreateGuarded(savedInstanceState);

        // False by default. Only subclasses that return true fill the watermark text.
        if (showSimulatedTradingWaterMark()) {
            TextView watermarkTV = (TextView) findViewById(R.id.watermark_text);
            BaseUIUtil.updateVisibilityText(watermarkTV);
        }
    }

    @Override
    public final void onNavMenuClick(View view) {
        WebDrivenFragment web = (WebDrivenFragment) fragment();
        if (web != null) {
            // Three-way result. Null means the fragment dealt with the click and nothing more
            // happens. False falls back to the default nav menu handling. True calls the
            // superclass back press directly, which skips this class's onBackPressed, so the
            // fragment is not asked a second time.
            Boolean res = web.onNavMenuClick(view);
            if (res != null) {
                if (!res) {
                    super.onNavMenuClick(view);
                } else {
                    // simulate that back button was pressed
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean subscribeOnResumeEvent() {
        return false;
    }

    public BaseActivity.ContainerType rootContainerType() {
        return BaseActivity.ContainerType.COORDINATOR_LAYOUT;
    }

    @Override
    public abstract U createFragment();

    @Override
    public abstract boolean isNavigationRoot();

    @Override
    public int layout() {
        return R.layout.single_fragment_watermark;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    public boolean showSimulatedTradingWaterMark() {
        return false;
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        // The superclass handles the new intent first, and then an attached fragment receives it.
        WebDrivenFragment w = (WebDrivenFragment) fragment();
        if (w != null) {
            w.onNewIntent(intent);
        }
    }
}
