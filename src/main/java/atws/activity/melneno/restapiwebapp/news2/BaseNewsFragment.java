/*
 * Common base for news web-app fragments whose toolbar state follows a NewsWebSubscription. The
 * title is the subscription's last native header, or the subclass's defaultTitleId string when
 * there is none. While the subscription has pending data, navigation shows BACK, a nav-menu click
 * does not close the fragment, and global search, toolbar notifications and the three-dot menu are
 * disallowed. Selections also disallow those and feedback. Web view handling goes through the
 * Gen2Processor created here. updateTitle runs once after view creation and must be called again
 * for later title changes.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.ToolbarHost;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.shared.ui.TwsToolbar;

import control.AllowedFeatures;

import app.news.web.NewsWebSubscription;

import org.json.JSONException;

import app.resources.AndroidResources;

import melneno.WebAppType;

public abstract class BaseNewsFragment<T extends NewsWebSubscription> extends RestWebAppFragment<T> {

    @Override public String getTitle() {
        // The subscription may still be null here, in which case the default title is used.
        NewsWebSubscription sub = (NewsWebSubscription) getSubscription();
        String title = sub != null ? sub.getLastNativeHeader() : null;
        return title == null ? AndroidResources.getString(defaultTitleId()) : title;
    }

    @Override public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        NewsWebSubscription sub = (NewsWebSubscription) getSubscription();
        // Pending data turns the navigation icon into BACK; otherwise the toolbar's default
        // drawable is kept.
        return (sub != null && sub.hasPendingData()) ? TwsToolbar.NavDefaultDrawable.BACK : toolbar.getNavDrawableDefault();
    }

    @Override public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        updateTitle();
    }

    public void updateTitle() {
        ToolbarHost toolbarHost = twsToolbarAccessor();
        if (toolbarHost != null) {
            toolbarHost.setTitle(getTitle(), getTitleView());
        }
    }

    @Override public boolean closeOnNavMenuClick() {
        // A true result from the base class wins; otherwise the fragment closes only when a
        // subscription exists with no pending data, and returns false when there is none.
        if (super.closeOnNavMenuClick()) {
            return true;
        }
        NewsWebSubscription subscription = (NewsWebSubscription) getSubscription();
        return subscription != null ? !subscription.hasPendingData() : false;
    }

    @Override public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }


    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        // This fragment is passed twice: as the fragment the URL client reads, and as the
        // WebDrivenHost.
        return new Gen2Processor(this, this);
    }

    public abstract int defaultTitleId();

    /**
     * Finishing the web app is carried out as a back press through the navigation drawer helper;
     * when detached, it only logs.
     */
    public void onFinishWebApp() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            NavigationDrawerHelper.sendBackPress(activity, activity.navigationDrawer());
        } else {
            logger().err(".onFinishWebApp can't send back press due activity is null");
        }
    }

    public void invokeNativeFeedback() {
        // requireActivity throws IllegalStateException if the fragment is not attached.
        BaseActivity activity = (BaseActivity) requireActivity();
        activity.getOrCreateFeedbackLogic().startFeedback(null, activity.screenNameForFeedback());
    }

    @Override
    public boolean allowGlobalSearch() {
        NewsWebSubscription subscription = (NewsWebSubscription) getSubscription();
        // The same three-part condition gates global search, notifications and the three-dot menu.
        return subscription != null && !subscription.hasPendingData() && !subscription.hasSelections();
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        NewsWebSubscription subscription = (NewsWebSubscription) getSubscription();
        return subscription != null && !subscription.hasPendingData() && !subscription.hasSelections();
    }

    @Override
    public boolean allowThreeDotMenu() {
        NewsWebSubscription subscription = (NewsWebSubscription) getSubscription();
        return subscription != null && !subscription.hasPendingData() && !subscription.hasSelections();
    }

    @Override public boolean allowFeedback() {
        NewsWebSubscription sub = (NewsWebSubscription) getSubscription();
        // Impact builds never allow feedback, whatever the subscription state.
        return !AllowedFeatures.isImpact() && super.allowFeedback() && sub != null && !((NewsWebSubscription) subscription()).hasSelections();
    }
}
