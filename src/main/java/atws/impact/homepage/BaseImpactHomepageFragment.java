/*
 * Configures the shared web-driven homepage for Impact: a scrolling layout with an account
 * chooser, an alpha toolbar, a plain HomepageSubscription per key, and no horizontal scroll,
 * watermark, title, config items or config page. It keeps one AccountSelectorButton per toolbar of
 * the hosting activity. That list is rebuilt on resume, and each button's listener is unregistered
 * on pause and on destroy, so the buttons listen only while the screen is resumed. Vertical
 * scrolling of a nested-scrolling web view is forwarded to a trade launchpad host so it can shrink
 * or expand its floating button.
 */
package atws.impact.homepage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.melneno.IAccountChooserContextProvider;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.component.NestedScrollingWebView;

import java.util.ArrayList;
import java.util.List;

import account.sheet.AccountSelectorButton;

import org.json.JSONException;

import impact.ImpactFeature;

import atws.activity.homepage.HomepageSubscription;

public abstract class BaseImpactHomepageFragment extends HomepageFragment<HomepageSubscription> {
    /**
     * Buttons created in onResumeGuarded; each must have its listener unregistered before it is
     * dropped from this list.
     */
    private final List<AccountSelectorButton> m_accountSpinnerHolder = new ArrayList<>();

    @Override
    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout_with_acc_chooser;
    }

    @Override
    public boolean isWebViewHScrollVisible() {
        return false;
    }

    @Override
    public boolean showWaterMark() {
        return false;
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.ALPHA;
    }

    @Override
    public IAccountChooserContextProvider.AccountChoicerMode accountChoicerMode() {
        // The inherited chooser mode is HIDE, while onViewCreatedGuarded separately calls
        // ImpactFeature.showAccountChooser.
        return IAccountChooserContextProvider.AccountChoicerMode.HIDE;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        return new ArrayList<>();
    }

    @Override
    public boolean configItemsPresent() {
        return false;
    }

    @Override
    public HomepageSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new HomepageSubscription(key);
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Unregisters every held button before clearing, so no button keeps listening after the list
     * lets go of it. A second call is harmless because it iterates an empty list.
     */
    private void destroyAccSpinnerHolder() {
        for (AccountSelectorButton accountSelectorButton : m_accountSpinnerHolder) {
            accountSelectorButton.unregisterListener();
        }
        m_accountSpinnerHolder.clear();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The list is normally already empty because onPauseGuarded unregistered and cleared it;
        // clear() here only drops references.
        m_accountSpinnerHolder.clear();
        BaseActivity baseActivity = (BaseActivity) getActivity();
        // getActivity() is null when the fragment is detached, and then no buttons are created.
        if (baseActivity != null) {
            // getTwsToolbars yields untyped elements, so each is cast to View for the button
            // constructor. This gives one button per toolbar, for example two buttons for two
            // toolbars.
            for (Object twsToolbar : baseActivity.getTwsToolbars()) {
                m_accountSpinnerHolder.add(new AccountSelectorButton(baseActivity, (View) twsToolbar));
            }
        }
    }

    @Override
    public String screenNameForFeedback() {
        return "Homepage";
    }

    @Override
    public boolean webAppHasConfigPage() {
        return false;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        ImpactFeature.Companion.showAccountChooser(accessor());
    }

    @Override
    public void onWebViewInstanceUpdated(WebView webView) {
        // Only NestedScrollingWebView exposes the vertical scroll listener; other web views get no
        // floating-button behavior.
        if (webView instanceof NestedScrollingWebView) {
            ((NestedScrollingWebView) webView).setOnVerticalScrollChangeListener(
                    (scrollY) -> {
                        // The activity is looked up on each scroll event rather than captured. A
                        // detached fragment (null activity) or a host that is not a
                        // TradeLaunchpadActivity therefore just skips the call.
                        FragmentActivity activity = getActivity();
                        if (activity instanceof TradeLaunchpadActivity) {
                            ((TradeLaunchpadActivity) activity).shrinkExpandFab(webView);
                        }
                    });
        }
    }
}
