/*
 * Hosts a horizontal pager of contract-details pages (ContractDetailsFragment4), moved only by
 * fake drags that a gesture overlay feeds in when a touch starts above the active page's toolbar.
 * The activity subscription from getSubscription records the current page index and, per page
 * index, the keys of child subscriptions passed in through registerSubscription. Each index change
 * turns off the children of pages more than one step away. Most host callbacks (dialogs, back,
 * config menu, bulletins, activity results, privacy mode) go to the resumed fragment or to all
 * fragments. On resume it may switch to the legacy screen, carrying the current index and the
 * cached contracts.
 */
package atws.activity.contractdetails4;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.orders.Contract;
import app.navigation.AppPlatformHolder;
import app.platform.SubscriptionManager;
import app.resources.AndroidResources;
import app.ui.AppUiUtil;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.SharedBaseFragment;
import atws.activity.contractdetails.ChildNavigationHost;
import atws.activity.contractdetails.SubscriptionHost;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.feedback.EmojIcon;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.PortfolioUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.AllowedFeatures;

import orders.OrderRecord;

import utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves as the config-menu host, child-navigation host and subscription host for the pages it
 * shows, delegating each of these roles to the fragments.
 */
public class ContractDetailsActivity4 extends BaseActivity<ContractDetailsActivity4.ContractDetailsSubscription> implements ConfigMenuHost, ChildNavigationHost, SubscriptionHost {

    private ContractDetailsSubscription m_subscription;
    private ViewPager2 m_viewPager;

    private ContractDetailsPagerAdapter m_pagerAdapter;
    /**
     * One page kept alive on each side, the same current index ±1 window that
     * ContractDetailsSubscription.isOutsideWindow uses to decide which child subscriptions stay
     * on.
     */
    private static final int OFFSCREEN_PAGES_LIMIT = 1;
    /**
     * The hash code in the logger name tells log lines from different activity instances apart.
     */
    private final Logger m_logger = new Logger("ContractDetailsActivity4@" + hashCode());
    /**
     * Registered in onResumeGuarded and unregistered in onPause so it is never attached twice;
     * also handed to resetViewPager after an orientation change.
     */
    private final ViewPager2.OnPageChangeCallback m_pageChangeCallback = new PageChangeListener();
    private TabLayout m_indicator;
    private GestureOverlayView m_gestureOverlayView;
    /**
     * X position of the previous touch during a fake drag, used to turn absolute positions into
     * drag deltas; -1 until the first qualifying ACTION_DOWN.
     */
    private float m_lastTouchValue = -1;
    /**
     * Repositioned over the config icon in onLayoutChanged while it is showing; cleared in
     * onDestroyGuarded.
     */
    private Tooltip m_toolTip;

    @Override
    @SuppressLint("WrongConstant")
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        setContentView(R.layout.contract_details_activity_4);
        m_viewPager = findViewById(R.id.viewpager);
        m_pagerAdapter = new ContractDetailsPagerAdapter(this, getIntent().getExtras());
        // With swiping disabled, the pager only moves through fakeDragBy calls from
        // handlePagingTouchEvent or through setCurrentItem.
        m_viewPager.setUserInputEnabled(false);
        m_viewPager.setOffscreenPageLimit(OFFSCREEN_PAGES_LIMIT);

        m_indicator = findViewById(R.id.indicator);
        m_viewPager.setAdapter(m_pagerAdapter);
        // Tabs act only as page dots: clicks are disabled so they cannot change the page. The next
        // statement moves the indicator down to action-bar height minus its own height, so its
        // bottom edge meets the bottom of the action bar.
        new TabLayoutMediator(m_indicator, m_viewPager, (tab, position) -> tab.view.setClickable(false)).attach();
        ((ViewGroup.MarginLayoutParams) m_indicator.getLayoutParams()).topMargin = AndroidResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material) - AndroidResources.getDimensionPixels(R.dimen.cd4_carousel_indicator_height);

        // With zero or one page there is nothing to indicate, so the indicator is hidden and the
        // index forced to 0. setCurrentIndex ignores the call when paging is not allowed.
        if (m_pagerAdapter.getItemCount() < 2) {
            m_indicator.setVisibility(View.GONE);
            getSubscription().setCurrentIndex(0);
        } else {
            final int currentPos;
            // A fresh start opens the page the adapter marks as selected; a recreated activity
            // restores the index its subscription recorded.
            if (savedInstanceState == null) {
                currentPos = m_pagerAdapter.selectedIndex();
            } else {
                currentPos = getSubscription().getCurrentIndex();
            }
            m_viewPager.setCurrentItem(currentPos, false);
            getSubscription().setCurrentIndex(currentPos);
            // The matching dot is selected 100 ms later instead of right away.
            m_indicator.postDelayed(() -> m_indicator.getTabAt(currentPos).select(), 100);
        }

        m_gestureOverlayView = findViewById(R.id.touchOverlay);
        // All four gesture callbacks go to handlePagingTouchEvent, which tells them apart by
        // MotionEvent action.
        m_gestureOverlayView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
            @Override
            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                handlePagingTouchEvent(event);
            }

            @Override
            public void onGesture(GestureOverlayView overlay, MotionEvent event) {
                handlePagingTouchEvent(event);
            }

            @Override
            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
                handlePagingTouchEvent(event);
            }

            @Override
            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
                handlePagingTouchEvent(event);
            }
        });
    }

    /**
     * Lazy creation under the activity lock, so repeated calls return the one instance; the
     * constructor also registers it with SubscriptionManager.
     */
    private synchronized ContractDetailsSubscription createSubscription() {
        if (m_subscription == null) {
            m_subscription = new ContractDetailsSubscription(createSubscriptionKey());
        }
        return m_subscription;
    }

    /**
     * Turns overlay touches into pager drags: DOWN starts a fake drag and stores x, MOVE feeds the
     * x difference, UP or CANCEL ends it. Example: stored x 200, next move at 150, so
     * fakeDragBy(-50) and 150 becomes the stored value. Does nothing when the paging feature is
     * off or the pager is gone.
     */
    private void handlePagingTouchEvent(MotionEvent event) {
        if (!AllowedFeatures.isContractDetailsPaging() || m_viewPager == null) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // fake dragging starts only for touches above the bottom edge of the toolbar
                if (!m_viewPager.isFakeDragging() && event.getRawY() < pagingTouchMaxValue()) {
                    m_viewPager.beginFakeDrag();
                    m_lastTouchValue = event.getX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_viewPager.isFakeDragging()) {
                    // The toolbar is disabled while a drag is in progress so it does not react to
                    // the same touch; UP or CANCEL turns it back on.
                    toolbarEnabled(false);
                    final float nextValue = event.getX();
                    final float offset = nextValue - m_lastTouchValue;
                    m_viewPager.fakeDragBy(offset);
                    m_lastTouchValue = nextValue;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                toolbarEnabled(true);
                m_viewPager.endFakeDrag();
                break;
        }
    }

    // screen y coordinate of the bottom edge of the toolbar
    private float pagingTouchMaxValue() {
        // Example: toolbar top at screen y 72 and height 168 gives 240, so only touches with raw y
        // below 240 start paging.
        final ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag == null) {
            m_logger.err(".pagingTouchMaxValue activeFrag is null");
            // Returning 0 means no raw y can be smaller, so no fake drag starts without an active
            // fragment or toolbar.
            return 0;
        }
        final ViewGroup toolbar = activeFrag.toolbar();
        if (toolbar == null) {
            m_logger.err(".pagingTouchMaxValue toolbar is null");
            return 0;
        }
        int[] location = new int[2];
        toolbar.getLocationOnScreen(location);
        return location[1] + toolbar.getHeight();
    }

    private void toolbarEnabled(boolean flag) {
        final ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag == null) {
            m_logger.err(".toolbarEnabled activeFrag is null");
            return;
        }
        final ViewGroup toolbar = activeFrag.toolbar();
        if (toolbar == null) {
            m_logger.err(".toolbarEnabled toolbar is null");
            return;
        }
        toolbar.setEnabled(flag);
    }

    /**
     * Keeps the subscription's index in step with the visible page; each update also turns off
     * child subscriptions outside the new window.
     */
    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            getSubscription().setCurrentIndex(position);
        }
    }

    /**
     * The first resumed ContractDetailsFragment4 in fragment-manager order, or null when none is
     * resumed.
     */
    private ContractDetailsFragment4 findActiveFragment() {
        return findAllFragments().filter(Fragment::isResumed).findFirst().orElse(null);
    }

    /**
     * Fallback used by the dialog callbacks when no fragment is resumed but one is still attached.
     */
    private ContractDetailsFragment4 findAddedFragment() {
        return findAllFragments().filter(Fragment::isAdded).findFirst().orElse(null);
    }

    private Stream<ContractDetailsFragment4> findAllFragments() {
        return getSupportFragmentManager().getFragments().stream().filter(it -> it instanceof ContractDetailsFragment4).map(it -> (ContractDetailsFragment4) it);
    }

    @Override
    public void onConfigurationChangeGuarded(Configuration newConfig) {
        super.onConfigurationChangeGuarded(newConfig);
        // the pager is reset after an orientation change
        final ViewPager2 viewPager = m_viewPager;
        final ContractDetailsPagerAdapter pagerAdapter = m_pagerAdapter;
        // A missing adapter counts as one page, so no reset happens.
        final int adapterCount = pagerAdapter != null ? pagerAdapter.getItemCount() : 1;
        if (adapterCount > 1 && viewPager != null) {
            final int orientation = newConfig.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppUiUtil.resetViewPager(viewPager, Collections.singletonList(m_pageChangeCallback), m_logger);
            }
        }
    }


    @Override
    public void onDestroyGuarded() {
        // The adapter is detached before the references are dropped; the superclass teardown runs
        // last.
        if (m_viewPager != null) {
            m_viewPager.setAdapter(null);
            m_viewPager = null;
        }
        m_pagerAdapter = null;
        m_toolTip = null;
        super.onDestroyGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        applyConfigIconVisibility();
        // Checked on every resume: when the legacy setting is on, this activity opens the legacy
        // screen and finishes instead of registering the page callback.
        if (TwsPersistentSettings.instance.isShowLegacyContractDetails()) {
            openLegacyContractDetails();
        } else if (m_viewPager != null) {
            m_viewPager.registerOnPageChangeCallback(m_pageChangeCallback);
        }
    }

    @Override
    public void onPause() {
        if (m_viewPager != null) {
            m_viewPager.unregisterOnPageChangeCallback(m_pageChangeCallback);
        }
        super.onPause();
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean allowOnLayoutChanged() {
        return true;
    }

    @Override
    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final View configIcon;
        final SharedBaseFragment activeFragment = findActiveFragment();
        if (activeFragment != null) {
            configIcon = activeFragment.findViewById(R.id.page_config_menu);
        } else {
            configIcon = null;
        }
        // Repositions only while the tooltip is showing and the active fragment has a config icon.
        if (m_toolTip != null && configIcon != null && m_toolTip.getState() == Tooltip.State.SHOWING) {
            m_toolTip.reposition((FrameLayout) v, configIcon);
        }
    }

    @Override
    public BaseSubscription<?> locateSubscription(ContractDetails4SectionDescriptor section) {
        String fragmentTag = section.fragmentTag();
        Fragment activeFragment = findActiveFragment();
        SectionDelegate sectionDelegate;
        if (activeFragment != null) {
            sectionDelegate = (SectionDelegate) SectionDelegate.collectSections(activeFragment.getChildFragmentManager())
                    .stream()
                    .filter(it -> fragmentTag.equals(it.getTag()))
                    .findFirst()
                    .orElse(null);
        } else {
            sectionDelegate = null;
        }
        return sectionDelegate != null ? sectionDelegate.getSubscription() : null;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        final ContractDetailsFragment4 activeFragment = findActiveFragment();
        final List<PageConfigContext<?>> configItems = activeFragment != null ? activeFragment.configItemsList() : null;
        // Never returns null; an empty list stands in when there is no active fragment or it has
        // no items.
        return configItems == null ? new ArrayList<>() : configItems;
    }

    @Override
    public void onConfigMenuDismissed() {
        super.onConfigMenuDismissed();
        final ContractDetailsFragment4 activeFragment = findActiveFragment();
        if (activeFragment != null) {
            activeFragment.onConfigMenuDismissed();
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        final ContractDetailsFragment4 activeFragment = findActiveFragment();
        // The resumed fragment is preferred, then any attached one. A dialog from the fragment
        // wins; otherwise the superclass builds it.
        ContractDetailsFragment4 activeFragment1 = activeFragment != null ? activeFragment : findAddedFragment();
        Dialog dialog = activeFragment1 != null ? activeFragment1.onCreateDialog(id, args, this) : null;
        return dialog == null ? super.onCreateDialog(id, args) : dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        final ContractDetailsFragment4 activeFragment = findActiveFragment();
        ContractDetailsFragment4 activeFragment1 = activeFragment != null ? activeFragment : findAddedFragment();
        if (activeFragment1 != null) {
            // The fragment prepares the dialog first; the superclass preparation still runs
            // afterwards.
            activeFragment1.onPrepareDialog(id, dialog, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onBackPressed() {
        final ContractDetailsFragment4 activeFragment1 = findActiveFragment();
        // The fragment consumes back when it returns true; otherwise, or with no active fragment,
        // default back handling runs.
        if (activeFragment1 == null || !activeFragment1.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public ContractDetailsSubscription getSubscription() {
        if (m_subscription != null) {
            return m_subscription;
        }
        final ContractDetailsSubscription subscription = locateSubscription();
        if (subscription != null) {
            return subscription;
        }

        return createSubscription();
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public String screenNameForFeedback() {
        return "Contract Details";
    }

    public void openDislikeFeedbackForm() {
        getOrCreateFeedbackLogic().startFeedback(EmojIcon.DISLIKE, "Contract Details (Revert to Legacy)");
    }

    public void openLegacyContractDetails() {
        // The target class comes from the activity router's current activity, and the intent is
        // built on the application context.
        Class<?> activityClass = AppPlatformHolder.getActivityRouter().getCurrentActivity();
        Intent intent = new Intent(TwsApp.getInstance(), activityClass);
        // The counter extra keys the cached contract list; Integer.MIN_VALUE is used when the
        // intent carries none.
        final int contractCounter = getIntent().getIntExtra("atws.intent.counter", Integer.MIN_VALUE);
        final Contract[] contracts = PortfolioUtils.getCachedPeriods(contractCounter);
        // Arguments are rebuilt for the current page index, so the legacy screen opens on the
        // contract being shown.
        intent.putExtras(m_pagerAdapter.buildArguments(ContractDetailsSubscription.currentIndexOf(getSubscription())));
        if (contracts != null) {
            // Contracts are cached again under whatever counter the new intent's extras carry, so
            // the next screen can find them.
            PortfolioUtils.setCachedPeriods(
                    intent.getIntExtra("atws.intent.counter", Integer.MIN_VALUE),
                    contracts
            );
        }
        startActivity(intent);
        // Finishing removes this screen, so back does not return to it.
        finish();
    }

    public void openOrderEditActivity(OrderRecord orderRecord, Double presetPrice) {
        Intent intent = BaseOrderEditFragment.getStartIntent(this, orderRecord, Boolean.TRUE, presetPrice);
        // The order-edit intent is started through roRwSwitchLogic rather than directly.
        roRwSwitchLogic().startRoRwSwitch(intent);
    }

    @Override
    public List<View> notificationViewsOutsideToolbar() {
        // Collects views from every attached page, not only the active one, and drops pages that
        // have none.
        return findAllFragments().map(ContractDetailsFragment4::notificationsView).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public List<View> feedbackViewsOutsideToolbar() {
        return findAllFragments().map(ContractDetailsFragment4::feedbackView).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public void setupPrivacyMode(boolean privacyMode) {
        // Every attached page reapplies its privacy-mode setup.
        findAllFragments().forEach(ContractDetailsFragment4::setupPrivacyMode);
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler bulletinsMessageHandler) {
        super.onBulletinsUpdated(bulletinsMessageHandler);
        findAllFragments().forEach(it -> it.onBulletinsUpdated(bulletinsMessageHandler));
    }

    @Override
    public void childNavigation(boolean start) {
        // do nothing
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResultGuarded(requestCode, resultCode, data);
        findAllFragments().forEach(it -> it.onActivityResultGuarded(requestCode, resultCode, data));
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // Goes to every fragment implementing BaseActivityDelegate, not only contract-details
        // pages.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseActivityDelegate) {
                ((BaseActivityDelegate) fragment).storagePermissionsChanged(granted);
            }
        }
    }

    @Override
    public void registerSubscription(BaseSubscription<?> mdSubscription, int ctxIndex) {
        // ctxIndex is the page index under which the child subscription key is grouped.
        getSubscription().registerChildSubscription2(mdSubscription, ctxIndex);
    }

    /**
     * Activity-level subscription that tracks child subscription keys per page so that pages
     * leaving the ±1 window can be turned off and all children can be destroyed with the activity.
     */
    public static class ContractDetailsSubscription extends StateDialogSubscription<ContractDetailsActivity4> {
        /**
         * Page index mapped to the set of child subscription keys registered for that page; keys
         * are added, and the map is cleared only in destroyForActivity.
         */
        public final Map<Integer, Set<SubscriptionKey>> childSubscriptions = new HashMap<>();
        public int currentIndex = 0;
        /**
         * Orders keys so that SUBCRIBE_FIRST_UNSUBSCRIBE_LAST keys come after the others when
         * unsubscribing or destroying.
         */
        public final Comparator<SubscriptionKey> comparator = ContractDetailsSubscription::comparePriority;

        public ContractDetailsSubscription(SubscriptionKey subscriptionKey) {
            super(subscriptionKey);
            SubscriptionManager.setSubscription(this);
        }

        @Override
        public void onSubscribe() {
        }

        @Override
        public void onUnsubscribe() {
        }

        @Override
        public String loggerName() {
            return "ContractDetailsActivitySubscription4";
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            // When paging is not allowed the index stays unchanged (0 by default) and no child is
            // unsubscribed.
            if (!AllowedFeatures.isContractDetailsPaging()) {
                getLogger().log(".currentScreenIndex Contract details paging is not allowed");
                return;
            }
            this.currentIndex = currentIndex;
            unsubscribeOutOfWindow();
        }

        @Override
        public void destroyForActivity(ContractDetailsActivity4 activity) {
            getLogger().debug(".destroy");
            // Takes the child keys of every page, sorts them by priority, skips keys
            // SubscriptionManager no longer knows, and destroys each remaining one. Then it clears
            // the map before the superclass teardown.
            childSubscriptions.values().stream().flatMap(Collection::stream).sorted(comparator).map(SubscriptionManager::getSubscription).filter(Objects::nonNull).forEach(ContractDetailsSubscription::disposeSubscription);
            childSubscriptions.clear();
            super.destroyForActivity(activity);
        }

        public static void disposeSubscription(BaseSubscription mdSubscription) {
            mdSubscription.destroyForFragment(null);
        }

        public final Set<SubscriptionKey> getOrCreateChildSet(final int pageIndex) {
            // A missing page gets a new empty set; because it is a set, registering the same key
            // twice keeps one entry.
            return childSubscriptions.computeIfAbsent(pageIndex, ContractDetailsSubscription::createChildSet);
        }

        public static Set createChildSet(Integer it) {
            return new HashSet();
        }

        public void registerChildSubscription2(final BaseSubscription<?> mdSubscription, final int pageIndex) {
            if (!AllowedFeatures.isContractDetailsPaging()) {
                getLogger().log(".registerChildSubscription Contract details paging is not allowed");
                return;
            }
            // The map change is posted through runOnUi instead of being done on the calling
            // thread.
            runOnUi(() -> registerChildSubscription(mdSubscription, pageIndex));
        }

        private void registerChildSubscription(final BaseSubscription<?> mdSubscription, final int pageIndex) {
            getLogger().debug(".registerChildSubscription. CD index: " + currentIndex + " Subscription key: " + mdSubscription.getKey());
            final Set<SubscriptionKey> childSet = getOrCreateChildSet(pageIndex);
            childSet.add(mdSubscription.getKey());
        }

        /**
         * Equal priorities give 0. Otherwise a first key of SUBCRIBE_FIRST_UNSUBSCRIBE_LAST gives
         * 1, so it sorts later; any other first key gives -1.
         */
        public static int comparePriority(SubscriptionKey first, SubscriptionKey second) {
            if (first.getPriority() == second.getPriority()) return 0;
            if (first.getPriority() == ProcessPriority.SUBCRIBE_FIRST_UNSUBSCRIBE_LAST) {
                return 1;
            }
            return -1;
        }

        private boolean isOutsideWindow(Integer it) {
            // Example: current 3 keeps pages 2, 3 and 4, and pages 0, 1 and 5 onward are outside.
            // Current 0 keeps only 0 and 1.
            return it < currentIndex - 1 || it > currentIndex + 1;
        }

        private Set<SubscriptionKey> getChildSubscriptions(Integer idx) {
            getLogger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren filtered idx: " + idx);
            return childSubscriptions.get(idx);
        }

        private void unsubscribeChild(SubscriptionKey it) {
            // The key may outlive its subscription in SubscriptionManager; a missing one is only
            // logged.
            final BaseSubscription subscription = SubscriptionManager.getSubscription(it);
            if (subscription != null) {
                subscription.setSubscribed(false);
                getLogger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren unsubscribed subscription: " + subscription);
            } else {
                getLogger().err("ContractDetailsActivitySubscription4.unsubscribeChildren. Can't find subscription for the key: " + it);
            }
        }

        /**
         * Takes the pages outside the window in ascending order and merges their keys. It sorts
         * them by priority and marks each found subscription as not subscribed. The keys stay in
         * the map.
         */
        public final void unsubscribeOutOfWindow() {
            childSubscriptions.keySet().stream()
                    .filter(this::isOutsideWindow).sorted()
                    .map(this::getChildSubscriptions)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .sorted(comparator)
                    .forEach(this::unsubscribeChild);
        }

        /**
         * Static accessor used when building the legacy-screen arguments.
         */
        public static int currentIndexOf(ContractDetailsSubscription s) {
            return s.currentIndex;
        }
    }
}
