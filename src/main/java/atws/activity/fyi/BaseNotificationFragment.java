/*
 * Hosts a ViewPager2 of notification tabs whose adapter a subclass supplies, and forwards FYI
 * update bundles to the child fragment that implements FyiScreen. When the view is created, it
 * first leaves the screen if no session is active. Otherwise it attaches the adapter and selects
 * the tab named by the "atws.fyi.notification_mode" argument, falling back to FYI. After a state
 * restore it re-links the restored children through initFragments. Each page selection writes the
 * chosen mode back into that same arguments bundle, so re-creating the view reopens the same tab.
 */
package atws.activity.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.resources.AndroidResources;
import app.nav.FragmentSwitcher;
import app.navigation.AppPlatformHolder;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseFragment;
import atws.activity.base.ToolbarHost;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.CrashHandler;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.FyiScreen;
import atws.shared.fyi.HasFyiFragment;
import atws.shared.fyi.NotificationMode;
import atws.shared.fyi.NotificationPagerAdapter;
import control.Control;

import java.util.List;

public abstract class BaseNotificationFragment extends BaseFragment implements HasFyiFragment, RootContainerActivity.RootFragment {

    /**
     * Key read from the saved-state bundle in preOnCreateGuarded; when it is true there, the log
     * id is not taken from the activity's intent again.
     */
    public static final String CLEAR_INPUT_INTENT = "clear_input_intent";

    /**
     * Set only by initFragments; while it is null, fyiUpdateArrived drops updates and
     * subscription() falls back to the superclass subscription.
     */
    public FyiScreen m_fyiProvider;
    /**
     * Assigned in onViewCreatedGuarded before the page callback is registered; onPageSelectedInt
     * does nothing while it is null.
     */
    public NotificationPagerAdapter m_adapter;

    public abstract NotificationPagerAdapter createPagerAdapter();

    /**
     * Subclasses add their icons to the given toolbar and return them, so that click listeners can
     * be wired in addConfigureToToolbar.
     */
    public abstract List<View> addConfigurationIcon(ToolbarHost toolbarHost);

    public abstract void onConfigureClicked();

    /**
     * Each returned icon forwards clicks to onConfigureClicked only while the fragment is visible,
     * so taps that arrive while it is hidden are ignored; when accessor() is null, no icons are
     * added.
     */
    private void addConfigureToToolbar() {
        if (accessor() != null) {
            List<View> optionalViews = addConfigurationIcon(accessor());
            for (View icon : optionalViews) {
                icon.setOnClickListener(v -> {
                    if (isVisible()) {
                        onConfigureClicked();
                    }
                });
            }
        }
    }

    /**
     * Returns true after leaving the screen when no session is active: a toast asks the user to
     * log in, then a FragmentSwitcher host switches to the router's fallback page and any other
     * activity is finished. With a null activity it returns false even without a session, so view
     * setup goes on.
     */
    private boolean finishForInvalidState() {
        Activity act = getActivity();
        if (!Control.getInstance().isSessionActive() && act != null) {
            Toast.makeText(act, AndroidResources.getString(R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS), Toast.LENGTH_LONG).show();
            if (act instanceof FragmentSwitcher) {
                ((FragmentSwitcher) act).switchPage(AppPlatformHolder.getActivityRouter().fallbackPage(), null);
            } else {
                act.finish();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void finishedOnIncorrectStartup() {
        finishedOnIncorrectStartup(getActivity());
    }

    /**
     * Acts only when BaseFyiListLogic says the intent extras come from a system notification: it
     * then restarts the app through CrashHandler with the intent's data URI and logs the extras.
     * Any other launch is left as it is.
     */
    public static void finishedOnIncorrectStartup(FragmentActivity act) {
        if (act != null) {
            Intent intent = act.getIntent();
            Bundle extras = intent.getExtras();
            if (BaseFyiListLogic.isFromSystemNotify(extras)) {
                CrashHandler.restartAppWithData(true, intent.getData());
                Log.i("aTws", "FyiActivity finished to start LauncherActivity with FYI intent" + intent.getExtras());
            }
        }
    }

    /**
     * Pushed FYI data reaches the linked tab; it is dropped when no tab is linked yet.
     */
    public void fyiUpdateArrived(Bundle data) {
        if (m_fyiProvider != null) {
            m_fyiProvider.updateArrived(data);
        }
    }

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // On first creation the log id is taken from the activity's intent; this is skipped when
        // the saved state carries CLEAR_INPUT_INTENT set to true.
        boolean processClearInput = true;
        if (savedInstanceState != null && savedInstanceState.getBoolean(CLEAR_INPUT_INTENT, false)) {
            processClearInput = false;
        }
        FragmentActivity activity = getActivity();
        if (processClearInput && activity != null) {
            Control.getInstance().setLogId(BaseFyiListLogic.getLogIdFromIntent(activity));
        }
    }

    /**
     * Empty hook that subclasses can override to tie a tab strip to the pager; it is called right
     * after the adapter is set.
     */
    public void setupTabLayoutMediator(ViewPager2 viewPager) {}

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Returning here keeps the adapter, callbacks and toolbar icons from being set up on a
        // screen that is already being left.
        if (finishForInvalidState())
            return;

        ViewPager2 viewPager = view.findViewById(R.id.viewpager);
        NotificationPagerAdapter adapter = createPagerAdapter();
        m_adapter = adapter;
        viewPager.setAdapter(adapter);
        setupTabLayoutMediator(viewPager);
        // Only onPageSelected does work; it keeps the mode argument in step with the visible tab.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int pos) {
                onPageSelectedInt(pos);
            }
        });

        Bundle args = getArguments();
        // Example: when the argument is missing, or getByCodeName yields null, FYI is looked up
        // instead; if the adapter has no such tab, findTabIndex gives -1, the pager keeps its
        // default page and an error is logged.
        NotificationMode argMode = NotificationMode.getByCodeName(args != null ? args.getString("atws.fyi.notification_mode") : null);
        int pos = adapter.findTabIndex(argMode != null ? argMode : NotificationMode.FYI);
        if (pos != -1) {
            // Passing false jumps straight to the tab, with no scroll animation.
            viewPager.setCurrentItem(pos, false);
        } else {
            logger().err(String.format("NotificationFragment: Failed to select %s", argMode));
        }

        // After recreation the child FragmentManager restores the pager's fragments rather than
        // creating them fresh, so they are walked here to re-link the FyiScreen.
        if (savedInstanceState != null) {
            FragmentManager childFragmentManager = getChildFragmentManager();

            List<Fragment> fragments = childFragmentManager.getFragments();
            if (Control.isDebugEnabled()) {
                logger().debug(" fragments: " + fragments);
            }
            for (Fragment fr : fragments) {
                initFragments(fr);
            }
        }
        // Runs last, so the icons are added only when the session check above did not leave the
        // screen.
        addConfigureToToolbar();
    }

    /**
     * Stores the selected tab's code name in the arguments so that the next view creation opens
     * the same tab; a null mode stores null, which later falls back to FYI.
     */
    public void onPageSelectedInt(int pos) {
        Bundle args = getArguments();
        if (args != null && m_adapter != null) {
            NotificationMode mode = m_adapter.getModeAt(pos);
            args.putString("atws.fyi.notification_mode", mode != null ? mode.codeName() : null);
        }
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.NOTIFICATIONS);
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return false;
    }

    /**
     * If several children implement FyiScreen, the last one visited wins; any other child type is
     * only logged.
     */
    public void initFragments(Fragment f) {
        if (f instanceof FyiScreen) {
            m_fyiProvider = (FyiScreen) f;
        } else {
            logger().err("NotificationFragment: unknown fragment type" + f);
        }
    }

    @Override
    public abstract BaseActivityDelegate<?> fyiFragment();

    /**
     * The fragment itself always yields the shared null subscription; real data comes from the
     * linked tab through subscription().
     */
    @Override
    public BaseSubscription<?> createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    public BaseSubscription<?> subscription() {
        // Reads the field once into a local, so the null check and the call use the same
        // reference.
        FyiScreen fyiProvider = m_fyiProvider;
        return fyiProvider != null ? fyiProvider.getSubscription() : super.getSubscription();
    }

    public NotificationPagerAdapter getAdapter() {
        return m_adapter;
    }

    @Override
    public String loggerName() {
        return "BaseNotificationFragment";
    }

}
