/*
 * Web-driven home page with an account chooser above the web view, a page configuration menu and a
 * "what's new" tooltip. While resumed, it listens for allowed-feature recalculations and web-app
 * descriptor changes, and leaves for the portfolio page when either shows that the client has no
 * home page. The subscription's attach helper tracks whether a sub-page is open. Back presses and
 * navigation clicks close that sub-page first, and onConfigureMenu sets the title, navigation icon
 * and chooser visibility from the same state. Listeners added in onResumeGuarded are removed in
 * onPauseGuarded, so the two must stay paired.
 */
package atws.activity.homepage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import app.navigation.AppPlatformHolder;
import app.nav.FragmentSwitcher;
import app.platform.ClientController;
import app.resources.AndroidResources;
import app.text.CommonUtils2;
import app.ui.AppUiUtil;
import atws.activity.base.PageMode;
import atws.activity.base.BaseActivity;
import atws.activity.base.ToolbarHost;
import atws.activity.changelog.ChangelogActivity;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.melneno.IAccountChooserContextProvider;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebappConfigureMenuState;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import control.AllowedFeatures;
import control.Control;
import control.ResultHandler;

import utils.FinancialPermissions;

import melneno.RestWebAppDescriptor;
import melneno.WebAppType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomepageFragment<SubsT extends WebDrivenSubscription> extends WebDrivenFragment<SubsT> implements IAccountChooserContextProvider {
    private AccountChoicerHolder        m_accountChooserAdapter;
    private ViewGroup                   m_accountChooserContainer;
    /**
     * May be notified off the UI thread, so the home-page check is posted to the UI thread before
     * any page switch; it does nothing when getActivityIfSafe gives null.
     */
    private Runnable  m_webAppDescriptorListener = () -> {
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (!isHomePageAllowed()) {
                    finishAndOpenPortfolio();
                }
            });
        }
    };
    /**
     * Leaves the page only when features were actually recalculated and the home page is no longer
     * allowed; other notifications are ignored.
     */
    private ResultHandler       m_featureListener = new ResultHandler() {
        @Override
        public boolean shouldHandle() {
            return true;
        }
        @Override
        public void handle(AllowedFeatures lastAllowedFeatures, boolean featuresRecalculated) {
            if (featuresRecalculated && !isHomePageAllowed()) {
                finishAndOpenPortfolio();
            }
        }
    };
    private Tooltip m_whatsNewTooltip;
    /**
     * Option key that createWebDrivenWebAppProcessor passes to the web app processor with the
     * value true.
     */
    private static String SUPPORTS_SHORTCUTS_OPTION = "supportsHomeShortcutsConfig";
    /**
     * Returned by backPressActionForLoadedWebApp: it reports standard mode while a sub-page is
     * open and always reports alternate mode.
     */
    private final PageMode m_backPressAction = new PageMode() {
        @Override
        public boolean isStandard() {
            return subscription().getAttachHelper().isOpen();
        }

        @Override
        public boolean isAlternate() {
            return true;
        }
    };

    /**
     * Inside a FragmentSwitcher host, the portfolio page is swapped in with open_in_root set to
     * true; any other activity is finished and a portfolio activity is started with the same
     * extra.
     */
    private void finishAndOpenPortfolio() {
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            Class<?> aPortfolio = AppPlatformHolder.getActivityRouter().portfolioActivity();
            Intent intent = new Intent(activity, aPortfolio);
            intent.putExtra("open_in_root", true);

            if (activity instanceof FragmentSwitcher) {
                FragmentSwitcher switcher = (FragmentSwitcher) activity;
                switcher.switchPage(AppPlatformHolder.getActivityRouter().portfolioPage(), intent.getExtras());
            } else {
                activity.finish();
                startActivity(intent);
            }
        }
    }

    public static boolean isHomePageAllowed() {
        return ClientController.getInstance().hasHomepage();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Keeps this fragment instance, and with it these fields and listeners, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        setupAccountChooser(ret);
        // Records that the home page has been shown; skipped when no user storage exists.
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.setHomePageShown(true);
        }
        return ret;
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        AccountChoicerView accountChoicerView = null;

        if (m_accountChooserAdapter != null) {
            accountChoicerView = m_accountChooserAdapter.getAccountChoicer();
        }

        return accountChoicerView;
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_with_acc_chooser;
    }

    private void resumeAccChooserAdapter() {
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.resume();
        }
    }

    /**
     * Runs only when the chooser container should be visible and a web view exists. Any existing
     * chooser is paused and dropped before a new one is attached, so two never run at once. It is
     * called on view creation and on theme change.
     */
    private void setupAccountChooser(View rootView) {
        if (accountChoicerContainerVisible() && webView() != null) {
            if (m_accountChooserAdapter != null) {
                m_accountChooserAdapter.pause();
                m_accountChooserAdapter = null;
            }
            setAccountChooser(rootView);
            resumeAccChooserAdapter();
        }
    }

    public void setAccountChooser(View parent) {
        m_accountChooserContainer = parent.findViewById(R.id.account_selector_container);
        // Clearing the container first stops a rebuilt chooser from stacking on top of the old
        // one's views.
        m_accountChooserContainer.removeAllViews();
        m_accountChooserAdapter = AccountChoicerHolder.createSimple(getContext());
        m_accountChooserAdapter.attachTo(m_accountChooserContainer);
    }

    @Override
    public void showAccountChooserInGUI(final boolean show) {
        Activity activity = activity();
        if (activity != null) {
            // Posted to the UI thread because callers may run elsewhere; the container stays
            // hidden whenever accountChoicerContainerVisible() is false, whatever show says.
            activity.runOnUiThread(() -> BaseUIUtil.setVisible(m_accountChooserContainer, show && accountChoicerContainerVisible()));
        } else {
            logger().err("HomepageFragment.showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
        }
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_AccountSupport_SSO_JSI;
    }

    @Override
    public void onConfigureMenu(WebappConfigureMenuState state) {
        // An open sub-page shows a close icon and hides the chooser; otherwise the default
        // navigation drawable and the chooser return.
        boolean isSubpage = subscription().getAttachHelper().isOpen();
        ToolbarHost toolbarHost = twsToolbarAccessor();
        if ( toolbarHost != null ) {
            toolbarHost.setTitle( getTitle(), getTitleView() );
            toolbarHost.setNavigationType( isSubpage ? TwsToolbar.NavDefaultDrawable.CLOSE : TwsToolbar.defaultNavigationDrawable() );
            toolbarHost.refreshToolbar();
        }
        showAccountChooserInGUI( !isSubpage );
        Activity activity = activity();
        if ( activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.setupPrivacyMode(isPrivacyModeToggleEnabled());
        }
    }


    @Override
    public boolean webAppHasConfigPage() {
        return true;
    }

    @Override
    public boolean subscribeOnActivityResume() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // An open sub-page is asked to close and the press is consumed; otherwise the default
        // handling runs.
        if (subscription().getAttachHelper().isOpen()) {
            subscription().getAttachHelper().requestClose();
            return true;
        } else {
            return super.onBackPressed();
        }
    }


    @Override
    public PageMode backPressActionForLoadedWebApp() {
        return m_backPressAction;
    }

    @Override
    public Boolean onNavMenuClick(View view) {
        if (subscription().getAttachHelper().isOpen()) {
            subscription().getAttachHelper().requestClose();
            return true;
        }

        return super.onNavMenuClick(view);
    }

    /**
     * Called by the hosting activity after a new intent, so the web content reloads with the new
     * arguments.
     */
    public void onNewIntent() {
        subscription().reloadData();
    }


    @Override
    public void onPauseGuarded() {
        // Removes the listeners added in onResumeGuarded, so no page switch can fire while paused;
        // the chooser is then paused and any tooltip cancelled.
        Control.getInstance().getAllowedFeatures().removeListener(m_featureListener);
        RestWebAppDescriptor.removeListener(m_webAppDescriptorListener);
        super.onPauseGuarded();
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.pause();
        }
        if ( m_whatsNewTooltip != null ) {
            m_whatsNewTooltip.cancel();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        resumeAccChooserAdapter();
        Control.getInstance().getAllowedFeatures().addListener(m_featureListener);
        RestWebAppDescriptor.addListener(m_webAppDescriptorListener);
        // Accounts are reloaded on every resume.
        TorviTecManager.getInstance().reloadAccounts(requireContext());
        tryShowWhatsNewTooltip();
    }
    
    @Override
    public boolean configItemsPresent() {
        return true;
    }
    
    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // Example: with the config screen allowed, no sub-page open, not Impact and offline mode
        // on, the list is Customize, the privacy items, a separator, What's new, then Feedback.
        // Feedback and the separator are always added.
        List<PageConfigContext<?>> list = new ArrayList<>();
        if  (Control.getInstance().getAllowedFeatures().isHomepageConfigScreen()) {
            WebDrivenSubscription subscription = subscription();
            if (!subscription.getAttachHelper().isOpen()) {
                // The customize action opens the sub-page only when a web view exists and the page
                // has loaded, but it dismisses the dialog in either case.
                list.add(new PageConfigContext<>( R.string.CUSTOMIZE_HOME, PageConfigContext.PageConfigType.ACTION, () -> {
                    if ( webView() != null && pageLoaded() ) {
                        subscription.getAttachHelper().requestOpen( WebappConfigureMenuState.HOME_GENERAL );
                    }
                    dismissPageConfigurationDialog();
                }, null, "HomepageSettings", R.drawable.ic_settings ) );
            }
        }
        
        if (!AllowedFeatures.isImpact()) {
            AppUiUtil.addPrivacyConfig((BaseActivity)getActivity(), list);
        }

        list.add(new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR));
        
        if ( FinancialPermissions.isOfflineMode() ) {
            // The row's click opens the changelog screen and closes the configuration dialog.
            list.add( new PageConfigContext<>( R.layout.home_config_what_is_new, (v, hst) -> {
                        View root  = v.findViewById( R.id.root );
                        String desc = AndroidResources.getJoinedString( R.string.WHAT_IS_NEW_DESC_V2 , "${mobileTws}"  );
                        ((TextView) root.findViewById( R.id.tvDesc )).setText( desc );
                        root.setOnClickListener( (repV) -> {
                            Intent i = new Intent( requireActivity(), ChangelogActivity.class );
                            requireActivity().startActivity(i);
                            hst.dismissPageConfigurationDialog();
                        });
                    },
                    "HomepageConfigWhatIsNext" ) );
        }
        
        list.add( new PageConfigContext<>( null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null ) );
        
        return list;
    }

    @Override
    public void onThemeChange() {
        super.onThemeChange();
        setupAccountChooser( rootView() );
    }

    public void scrollToSection(IHomePageNavigationActivity.HomepageSection section) {
        HomepageSubscription sub = (HomepageSubscription) subscription();
        logger().log("HomepageFragment.scrollToSection: " + section);
        sub.scrollToSection(section);
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... desc) {
        return (SubsT) new HomepageSubscription(key);
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        Map<String, Object> customOptions = new HashMap<>();
        customOptions.put(SUPPORTS_SHORTCUTS_OPTION, Boolean.TRUE);
        return WebAppProcessor.newInstance(this, customOptions, null);
    }
    
    @Override
    public String getTitle() {
        // Checked in order: a static title wins, then the customize state, then the shortcuts
        // state; any other state gives an empty title.
        if (Control.useStaticTitle()) {
            return AndroidResources.getString(R.string.HOMEPAGE);
        }

        HomepageSubscription sub = (HomepageSubscription) subscription();
        if (sub.getAttachHelper().getState() == WebappConfigureMenuState.HOME_GENERAL) {
            return AndroidResources.getString(R.string.CUSTOMIZE_HOME);
        }

        // Returns the URL when it has text, else an empty title.
        if (sub.getAttachHelper().getState() == WebappConfigureMenuState.HOME_SHORTCUTS) {
            String customAction = sub.getCurrentUrl();
            if (CommonUtils2.isNotEmpty(customAction)) {
                return customAction;
            }
            return "";
        } 
        
        return  "";
    }

    @Override
    public int getTitleView() {
        WebDrivenSubscription subscription = (HomepageSubscription) subscription();
        // The home_screen_title layout is used only when titles are not static and no sub-page is
        // open.
        if (Control.useStaticTitle() || subscription.getAttachHelper().isOpen()) {
            return super.getTitleView();
        }
        return R.layout.home_screen_title;
    }

    private void tryShowWhatsNewTooltip() {
        TooltipType type = TooltipType.HOME_WHAT_IS_NEW;
        if (type.shouldBeShown()) {
            BaseActivity baseActivity = getBaseActivity();
            if ( baseActivity != null ) {
                View anchor = baseActivity.findViewById( R.id.vertical_ellipsis_icon_id );
                // The tooltip is created and stored before the anchor check, so onPauseGuarded can
                // cancel it even when it was never shown because the anchor was missing.
                m_whatsNewTooltip = TooltipFactory.getInstance().create( baseActivity, type, Gravity.TOP | Gravity.END);
                if (anchor == null || m_whatsNewTooltip == null) {
                    return;
                }
                baseActivity.showTooltip( m_whatsNewTooltip, anchor );
            }
        }
    }

    @Override
    public void beforeThreeDotMenuAction() {
        // Dismisses the tooltip only while the fragment is resumed.
        if ( m_whatsNewTooltip != null && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            m_whatsNewTooltip.dismiss();
        }
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }

    @Override
    public void onActivityResultGuarded(int reqCode, int respCode, Intent data) {
        // After an auth or account request returns, the web app is told to refresh before the
        // normal result handling runs.
        if (reqCode == RequestCodes.REQUEST_CODE_AUTH || reqCode == RequestCodes.REQUEST_CODE_ACCOUNT ) {
            sendToWebApp("{\"action\":\"refresh\"}");
        }
        super.onActivityResultGuarded(reqCode, respCode, data);
    }

    @Override
    public String loggerName() {
        return "HomepageFragment";
    }
}
