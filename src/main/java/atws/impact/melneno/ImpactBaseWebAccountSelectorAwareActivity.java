/*
 * Base for leaf web-app activities with an account selector, which read web-app launch parameters
 * from the intent extras once and let their display rules shape the screen. At creation the rules
 * can switch the root container to the IMPACT type. When the header is set up they can give the
 * toolbars their default background, and then the title, toolbar behaviors and a fixed toolbar
 * height come from the hosted fragment and a standard dimension.
 */
package atws.impact.melneno;

import android.os.Bundle;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.FullscreenPolicy;
import atws.shared.web.WebRequestParams;

import app.give.GiveType;

import java.util.List;

import app.resources.AndroidResources;

public abstract class ImpactBaseWebAccountSelectorAwareActivity<Frag extends BaseContainerForWebAppWithAccountSelector> extends BaseLeafWebActivityAccountSelectorAware<Frag> {

    /**
     * The container type is changed before the super call, so it is already set while the base
     * creation runs; missing launch data or missing rules leave the default container.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        boolean gainFlow = false;
        WebRequestParams initData = webappInitData();
        if (initData != null) {
            List<String> rules = initData.getDisplayRules();
            if (rules != null) {
                gainFlow = GiveType.matchesGiveFlow(rules);
            }
        }
        if (gainFlow) {
            setRootContainerType(BaseActivity.ContainerType.IMPACT);
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void setupHeader() {
        if (webappInitData() != null) {
            List<String> rules = webappInitData().getDisplayRules();
            // Only a TARGET fullscreen rule triggers the default background; other rules leave the
            // toolbars as they are.
            if (FullscreenPolicy.matches(FullscreenPolicy.TARGET, rules)) {
                for (TwsToolbar toolbar : getTwsToolbars()) {
                    toolbar.applyDefaultBackground();
                }
            }
        }
        Frag fragment = fragment();
        if (fragment != null) {
            setTitle(fragment.getTitle(), fragment.getTitleView());
            setBehaviors(fragment.toolbarBehavior(), true);
        }
        ViewGroup toolbar = getTwsToolbar();
        if (toolbar != null) {
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            if (lp != null) {
                // Overrides whatever height the layout gave the toolbar with the standard action
                // bar height, converted to pixels.
                lp.height = AndroidResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
            }
        }
    }

    private WebRequestParams m_webappInitData;

    /**
     * Parsed lazily from the intent extras and cached in the field; a null result is not cached,
     * so later calls parse the extras again.
     */
    public WebRequestParams webappInitData() {
        if (m_webappInitData == null) {
            Bundle extras = getIntent().getExtras();
            m_webappInitData = WebHtmlUtil.getWebAppUrlData(extras);
        }
        return m_webappInitData;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_account_chooser;
    }
}
