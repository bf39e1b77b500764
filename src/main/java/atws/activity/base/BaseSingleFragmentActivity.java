/*
 * Hosts one main fragment in a holder view and forwards activity events (dialogs, activity
 * results, bulletins, storage permissions, config menu, feedback) to it. The current fragment
 * lives in m_fragment. It is set when the activity first creates it, and fragment lifecycle
 * callbacks update it; those callbacks are registered in preOnCreateGuarded and unregistered in
 * onDestroyGuarded. Tool views added to every toolbar are tracked in m_toolbarViews so they can be
 * removed by view or by tag, and they are cleared whenever the fragment is replaced.
 * changeFragment adds, replaces or reconfigures the holder's fragment, and switchFragment
 * remembers the outgoing fragment's class and arguments so switchFragmentBack can restore it.
 */
package atws.activity.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsToolbar;

import control.Control;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import common.BaseUtils;

import utils.CommonUtils2;
import utils.Logger;

/**
 * Contains code relative to FragmentActivity & one Fragment layout
 */
public abstract class BaseSingleFragmentActivity<U extends BaseActivityDelegate> extends BaseFragmentActivity<BaseSubscription<?>> implements ToolbarHost, ConfigMenuHost {
    /**
     * Class and arguments of the fragment that was current at the last switchFragment call. Only
     * one level is kept, because each switch overwrites it, and switching back does not clear it.
     */
    private Pair<Class<? extends Fragment>, Bundle> m_switchedFragment;
    /**
     * Title layout id from the last setTitle call made while a toolbar existed. It is used to
     * avoid inflating the same title layout again; 0 means the current title view was kept.
     */
    private int m_lastSetTitle;
    /**
     * Every tool view this class added, with one entry per toolbar per add call, so one tag can
     * appear several times. Lookups and removals by tag only see views in this list.
     */
    private List<View> m_toolbarViews = new ArrayList<>();
    /**
     * Ids of dialogs the fragment created in onCreateDialog. They are removed with removeDialog
     * when the fragment changes, so the next fragment gets fresh dialogs instead of the activity's
     * cached ones.
     */
    private Queue<Integer> m_fragmentDialogIds = new ArrayDeque<>();
    /** The toolbar's own title view, until a title layout replaces it, is a text view. */
    private boolean m_textAsTitle = true;
    /**
     * Named after the runtime subclass, so log lines show the concrete screen.
     */
    private final app.text.Logger m_logger = new Logger(getClass().getSimpleName());

    /**
     * Null until onCreateGuarded creates the fragment on a fresh start, or until a lifecycle
     * callback registers the fragment the manager restored.
     */
    private U m_fragment;

    /**
     * Returns null rather than failing when no fragment is registered yet.
     */
    public Fragment getFragment() {
        return m_fragment != null ? m_fragment.getFragment() : null;
    }

    @Override
    public void refreshToolbar() {
        // Without a registered fragment the toolbars are left unchanged and only an error is
        // logged.
        if (m_fragment != null) {
            ToolbarHost.applyToolbarVisibility(getTwsToolbars(), this, m_fragment);
        } else {
            logger().err(".refreshToolbar failed, fragment was null inside " + BaseSingleFragmentActivity.class.getName());
        }
    }

    @Override
    public void setTitle(String title, int titleLayoutLocal) {
        for (TwsToolbar twsToolbar : getTwsToolbars()) {
            if (titleLayoutLocal != 0 && m_lastSetTitle != titleLayoutLocal) {
                View view = getLayoutInflater().inflate(titleLayoutLocal, null);
                // If the inflated root is not a TextView, later calls stop setting text until a
                // text layout is inflated again.
                m_textAsTitle = view instanceof TextView;
                twsToolbar.setTitleView(view);
            }
            if (m_textAsTitle) {
                twsToolbar.setTitleText(title);
            }
        }
        // The id is recorded only when toolbars exist, so a call made before any toolbar is
        // present inflates again on the next call.
        if (!getTwsToolbars().isEmpty()) {
            m_lastSetTitle = titleLayoutLocal;
        }
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable type) {
        // Null toolbar entries are skipped here and in the lookup methods, but not in the add
        // methods.
        for (TwsToolbar twsToolbar : getTwsToolbars()) {
            if (twsToolbar != null) {
                twsToolbar.setNavigationType(type);
            }
        }
    }

    @Override
    public List<View> findViewInToolbar(int resourceId) {
        List<View> list = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            if (toolbar != null) {
                View view = toolbar.findViewById(resourceId);
                if (view != null) {
                    list.add(view);
                }
            }
        }
        return list;
    }

    @Override
    public void setSearchVisibility(int visibility) {
        for (TwsToolbar twsToolbar : getTwsToolbars()) {
            if (twsToolbar != null) {
                View view = twsToolbar.getSearchView();
                if (view != null) {
                    view.setVisibility(visibility);
                }
            }
        }
    }

    @Override
    public List<View> addToolbarCustomToolView(int layoutId, int iconWidth, int iconHeight, int iconPadding, int iconGravity, int toolViewGravity, String tag) {
        List<View> list = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            View view = getLayoutInflater().inflate(layoutId, toolbar, false);
            view.setTag(tag);
            toolbar.addToolView(view, iconWidth, iconHeight, iconPadding, iconGravity, toolViewGravity);
            m_toolbarViews.add(view);
            list.add(view);
        }
        return list;
    }

    @Override
    public List<View> addToolbarCustomToolViewToTheEnd(int layoutId, int iconWidth, int iconHeight, int iconPadding, int iconGravity, int toolViewGravity, String tag) {
        List<View> list = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            View view = getLayoutInflater().inflate(layoutId, toolbar, false);
            view.setTag(tag);
            toolbar.addToolViewAtEnd(view, iconWidth, iconHeight, iconPadding, iconGravity, toolViewGravity);
            m_toolbarViews.add(view);
            list.add(view);
        }
        return list;
    }

    @Override
    public ArrayList<View> addToolbarToolView(int iconRes, String tag) {
        // -1 means the inflated ImageView keeps its layout id.
        return addToolbarToolView(iconRes, -1, tag);
    }

    @Override
    public boolean toolViewPresent(String tag) {
        for (View row : m_toolbarViews) {
            if (BaseUtils.equalObjects(row.getTag(), tag)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public ArrayList<View> addToolbarToolView(int iconRes, int iconId, String tag) {
        ArrayList<View> views = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.window_title_tool, toolbar, false);
            // -1 is the sentinel for "no id".
            if (iconId != -1) {
                imageView.setId(iconId);
            }
            imageView.setImageResource(iconRes);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = toolbar.getActionButtonPadding();
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setTag(tag);
            toolbar.addToolView(imageView, toolbar.getIconSize(), toolbar.getIconSize(), Gravity.END);
            m_toolbarViews.add(imageView);
            views.add(imageView);
        }
        return views;
    }

    @Override
    public void removeToolbarToolView(List<View> toolView) {
        for (View toolViewElement : toolView) {
            if (m_toolbarViews.contains(toolViewElement)) {
                for (TwsToolbar toolbar : getTwsToolbars()) {
                    toolbar.removeToolView(toolViewElement);
                }
                m_toolbarViews.remove(toolViewElement);
            }
        }
    }

    @Override
    public void removeToolbarToolView(String tag) {
        // Matches are collected first and removed afterwards, since removing from m_toolbarViews
        // while iterating it would throw ConcurrentModificationException.
        List<View> views = new ArrayList<>();
        for (View toolViewElement : m_toolbarViews) {
            if (BaseUtils.equalObjects(toolViewElement.getTag(), tag)) {
                views.add(toolViewElement);
            }
        }
        removeToolbarToolView(views);
    }

    @Override
    public void clearToolbarToolViews() {
        // Removes every tracked view from every toolbar and then empties the list; changeFragment
        // calls this before showing a new fragment.
        for (View toolViewElement : m_toolbarViews) {
            for (TwsToolbar toolbar : getTwsToolbars()) {
                toolbar.removeToolView(toolViewElement);
            }
        }
        m_toolbarViews.clear();
    }

    @Override
    public List<View> findViewInToolbar(String tag) {
        List<View> list = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            if (toolbar != null) {
                View view = toolbar.findViewWithTag(tag);
                if (view != null) {
                    list.add(view);
                }
            }
        }
        return list;
    }

    private void passIntentExtraToFragmentArguments(BaseActivityDelegate delegate, String intentExtra) {
        passIntentExtraToFragmentArguments(intentExtra, delegate.getFragment());
    }

    /**
     * Creates the fragment that will be displayed by this Activity
     */
    public abstract U createFragment();

    /**
     * @return the layout with {@link #fragmentHolderId()}
     */
    public int layout() {
        // onCreateGuarded looks up fragmentHolderId() and R.id.appBarLayout in this layout, so an
        // overriding layout must contain both.
        return R.layout.single_fragment;
    }

    /**
     * @return the id where the fragment should go
     */
    public int fragmentHolderId() {
        return R.id.fragment_holder;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onFragmentResumed(BaseActivityDelegate fragment) {
    }

    /**
     * Empty hook that runs on every fragment resume, before refreshToolbar.
     */
    public void setupHeader() {

    }

    /**
     * Clears the storage cache for all dialogs of this activity
     */
    private void clearDialogCacheOfActivity() {
        // removeDialog drops the activity's cached instance, so a later showDialog with the same
        // id calls onCreateDialog again.
        for (Integer dialogId : m_fragmentDialogIds) {
            removeDialog(dialogId);
        }
        m_fragmentDialogIds.clear();
    }

    /**
     * Change the fragment to the given one.
     * if a fragment of the same class already in use, no fragment change will be performed
     * Use {@link #clearFragmentBackStack()} to clear the back stack
     */
    public void changeFragment(Class<? extends Fragment> rootFragmentClass, Bundle rootFragmentArguments) {
        // Does not add the transaction to the back stack.
        changeFragment(rootFragmentClass, rootFragmentArguments, false);
    }

    /**
     * Remembers the current fragment and shows a new one
     */
    public void switchFragment(Class<? extends Fragment> rootFragmentClass, Bundle rootFragmentArguments) {
        // Requires a registered fragment. A second switch before switching back overwrites the
        // remembered fragment.
        Fragment fragment = m_fragment.getFragment();
        m_switchedFragment = new Pair<>(fragment.getClass(), fragment.getArguments());
        changeFragment(rootFragmentClass, rootFragmentArguments);
    }

    /**
     * Returns a switched fragment back
     */
    public void switchFragmentBack() {
        // Does nothing if no switch has happened. If the remembered class is the one already
        // shown, changeFragment only reconfigures it with the saved arguments.
        if (m_switchedFragment != null) {
            changeFragment(m_switchedFragment.first, m_switchedFragment.second);
        }
    }

    /**
     * Change the fragment to the given one.
     * if a fragment of the same class already in use, no fragment change will be performed
     * Optionally adding a transaction on the back stack
     * Use {@link #clearFragmentBackStack()} to clear the back stack
     *
     * @param rootFragmentClass     fragment class to be set as main within this activity
     * @param rootFragmentArguments Bundle to be bundled to the fragment before creation
     * @param addToBackStack        if true, adds transaction to the fragment backstack
     */
    public void changeFragment(Class<? extends Fragment> rootFragmentClass, Bundle rootFragmentArguments, boolean addToBackStack) {
        // The three-state replace value picks the action. False means the holder is empty and the
        // new fragment is added; true means a different class is shown and is replaced; null means
        // the same class is shown and it is only reconfigured with the new arguments. For example,
        // with FragA in the holder, calling changeFragment(FragB, args) gives true and a replace,
        // while changeFragment(FragA, args) gives null and no transaction.
        boolean debugLogEnabled = m_logger.logAll();
        if (debugLogEnabled) {
            m_logger.debug(".changeFragment() fragmentClass=" + rootFragmentClass);
        }

        try {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            int size = fragments.size();
            if (debugLogEnabled) {
                m_logger.debug(".changeFragment() fragments[size=" + size + "]=" + fragments);
            }
            Fragment rootFragment = fm.findFragmentById(fragmentHolderId());
            if (debugLogEnabled) {
                m_logger.debug(".changeFragment() fragment=" + rootFragment);
            }
            Boolean replace;
            if (rootFragment == null) {
                replace = false;
            } else {
                boolean sameClass = rootFragment.getClass().equals(rootFragmentClass);
                if (debugLogEnabled) {
                    m_logger.debug(".changeFragment() sameClass=" + sameClass);
                }

                replace = !sameClass ? true : null;
            }
            if (debugLogEnabled) {
                m_logger.debug(".changeFragment() replace=" + replace);
            }
            if (replace != null) {
                // Done before the new fragment exists, so the outgoing fragment's tool views and
                // cached dialogs do not carry over to it.
                clearToolbarToolViews();
                clearDialogCacheOfActivity();
                // Needs a public no-argument constructor; if creation fails, the catch below logs
                // the error and the current fragment stays.
                Fragment newFragment = rootFragmentClass.newInstance();
                if (debugLogEnabled) {
                    m_logger.debug(".changeFragment() new fragment created: " + newFragment);
                }

                newFragment.setArguments(rootFragmentArguments);
                // Set before commit so the fragment has its creator activity when it attaches.
                setCreatorActivityIfNeeded(newFragment);
                FragmentTransaction transaction = fm.beginTransaction();

                if (replace) {
                    if (debugLogEnabled) {
                        m_logger.debug(".changeFragment() replace fragment in transaction: " + newFragment);
                    }
                    cleanUpOnCollapse(true);
                    transaction.replace(fragmentHolderId(), newFragment);
                } else {
                    if (debugLogEnabled) {
                        m_logger.debug(".changeFragment() add fragment to transaction: " + newFragment);
                    }
                    transaction.add(fragmentHolderId(), newFragment);
                }

                if (addToBackStack) {
                    transaction.addToBackStack(null);
                }

                transaction.commit();
                // Runs the commit now, so the new fragment is attached, and registered through the
                // lifecycle callback, before onFragmentChanged runs.
                fm.executePendingTransactions();
                onFragmentChanged(replace);
            } else {
                if (debugLogEnabled) {
                    m_logger.debug(".changeFragment() no rootFragment change needed");
                }
                // If the same-class fragment is not a BaseActivityDelegate, the new arguments are
                // not applied.
                if (rootFragment instanceof BaseActivityDelegate) {
                    if (debugLogEnabled) {
                        m_logger.debug(".changeFragment() rootFragment instanceof IBaseFragment and will be reconfigured");
                    }
                    ((BaseActivityDelegate) rootFragment).reconfigureIfNeeded(rootFragmentArguments);
                }
            }
        } catch (Exception e) {
            // Every exception is caught and logged, not rethrown, so callers cannot tell that the
            // change failed.
            m_logger.err("changeFragment(). Error creating new Fragment " + rootFragmentClass + ": " + e, e);
        }
    }

    /**
     * Removes any fragments from BackStack
     */
    public void clearFragmentBackStack() {
        // Pops back to and including the oldest entry, which empties the stack; it does nothing
        // when the stack is already empty.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Called when the fragment changes
     */
    public void onFragmentChanged(Boolean replace) {
        // Only called after a transaction, so replace is true for a replace and false for an add,
        // never null.
        BaseActivity.updateIconsVisibility(this);
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // Sent to every fragment in the manager that is a delegate, not only the one in the
        // holder.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseActivityDelegate) {
                BaseActivityDelegate delegate = (BaseActivityDelegate) fragment;
                delegate.storagePermissionsChanged(granted);
            }
        }
    }

    public final U fragment() {
        return m_fragment;
    }

    /**
     * Attach sets the creator activity and registers fragments placed in the holder. Resume
     * registers again, so a fragment that returns to the holder without attaching again, such as
     * one popped from the back stack, becomes current, then refreshes the header and toolbar.
     */
    private FragmentManager.FragmentLifecycleCallbacks m_fragmentLifecycleCallback = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
            setCreatorActivityIfNeeded(fragment);
            registerFragmentIfNeeded(fragment);
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
            registerFragmentIfNeeded(fragment);
            setupHeader();
            refreshToolbar();
        }
    };

    /**
     * Registers the given fragment if it sits in the fragment holder and is not the current one
     */
    private void registerFragmentIfNeeded(Fragment fragment) {
        // Only fragments in the holder can become current; other fragments in the manager are
        // ignored.
        if (fragment.getId() == fragmentHolderId()) {
            if (fragment != fragment()) {
                registerFragment(fragment);
            }
        }
    }

    private void setCreatorActivityIfNeeded(Object fragment) {
        // The creator activity is set only for fragments that ask for it.
        if (fragment instanceof CreatorActivityHost) {
            CreatorActivityHost host = (CreatorActivityHost) fragment;
            if (host.requireCreatorActivity()) {
                host.creatorActivity(this);
            }
        }
    }

    /**
     * Registers the fragment as main
     */
    public void registerFragment(Fragment rootFragment) {
        // Overwrites the current reference with no other checks; the callbacks above decide when
        // this is needed.
        try {
            //noinspection unchecked
            m_fragment = (U) rootFragment;
        } catch (ClassCastException e) {
            m_logger.err(".registerFragment - a fragment is attached that cannot be casted to the main type of this screen: " + rootFragment.getClass());
        }
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler bulletinsMessageHandler) {
        super.onBulletinsUpdated(bulletinsMessageHandler);
        // Bulletins reach the fragment only when one is registered, after the activity has handled
        // them.
        if (fragment() != null) {
            fragment().onBulletinsUpdated(bulletinsMessageHandler);
        }
    }

    @Override
    public void onDestroyGuarded() {
        // Pairs with the registration in preOnCreateGuarded.
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(m_fragmentLifecycleCallback);
        super.onDestroyGuarded();
    }

    @Override
    public boolean allowFeedback() {
        // A missing fragment does not veto feedback; otherwise both the activity and the fragment
        // must allow it.
        FeedbackPolicy feedbackPolicy = fragment();
        return super.allowFeedback() && (feedbackPolicy == null || feedbackPolicy.allowFeedback());
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The fragment prepares the dialog first, then the base class.
        U fragment = fragment();
        if (fragment != null) {
            fragment.onPrepareDialog(id, dialog, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Reconfigures the current screen (fragment)
     */
    @Override
    public void onReconfigure(Intent intent) {
        // The intent's extras may be null, and they are passed on as they are.
        reconfigureCurrentFragmentIfNeeded(intent.getExtras());
    }

    public boolean reconfigureCurrentFragmentIfNeeded(Bundle arguments) {
        if (Control.getInstance().isDebugMode()) {
            CommonUtils2.logDebug("  m_fragment instanceof IBaseFragment and will be reconfigured");
        }
        return m_fragment.reconfigureIfNeeded(arguments);
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        // Callers get an EmptySubscription instead of null when none is found.
        BaseSubscription<?> subscription = locateSubscription();
        return subscription == null ? new EmptySubscription(createSubscriptionKey()) : subscription;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_base_single_fragment;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first; a missing fragment is logged and the result is
        // not forwarded.
        super.onActivityResultGuarded(requestCode, resultCode, data);
        BaseActivityDelegate fragment = fragment();
        if (fragment != null) {
            fragment.onActivityResultGuarded(requestCode, resultCode, data);
        } else {
            m_logger.err(".onActivityResultGuarded fragment is null");
        }
    }

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // Registered before onCreate so fragments the manager restores during creation also
        // trigger attach and registration. Passing false means child fragments are not reported.
        super.preOnCreateGuarded(savedInstanceState);
        //add the listener that detects Fragment changes
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(m_fragmentLifecycleCallback, false);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Only on a fresh start; after recreation the manager restores the fragment and the attach
        // callback registers it.
        if (savedInstanceState == null) {
            Fragment fragment = (Fragment) createFragment();
            setCreatorActivityIfNeeded(fragment);
            registerFragment(fragment);
        }

        setContentView(layout());
        m_fragmentHolder = findViewById(fragmentHolderId());
        m_appbar = (ViewGroup) findViewById(R.id.appBarLayout);

        // In multi-fragment mode this screen hands over to MultiFragmentActivity and finishes. It
        // returns before the fragment it may have just created is added.
        if (FragmentMode.isMultiFragmentMode()) {
            m_logger.log(".onCreateGuarded() cfg change -> switch to multi fragment mode", true);
            Intent intent = new Intent();
            intent.setClass(this, MultiFragmentActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if (m_logger.logAll()) {
            m_logger.debug(".onCreateGuarded() savedInstanceState: " + savedInstanceState);
        }
        // Intent extras are copied into the fragment's arguments before it is added. The commit is
        // not executed immediately.
        if (savedInstanceState == null) {
            passIntentExtraToFragmentArguments(m_fragment, "atws.intent.counter");
            passIntentExtraToFragmentArguments(m_fragment, "atws.intent.counter.delegate");
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(fragmentHolderId(),
                            m_fragment.getFragment())
                    .commit();
        }
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // The config menu queries go to the fragment when it implements ConfigMenuHost, and
        // otherwise fall back to the interface defaults.
        if (m_fragment instanceof ConfigMenuHost) {
            ConfigMenuHost fragment = (ConfigMenuHost) m_fragment;
            return fragment.configItemsList();
        }
        return ConfigMenuHost.super.configItemsList();
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        if (m_fragment instanceof ConfigMenuHost) {
            ConfigMenuHost fragment = (ConfigMenuHost) m_fragment;
            return fragment.supportsBottomSheetConfigMenu();
        }
        return ConfigMenuHost.super.supportsBottomSheetConfigMenu();
    }

    @Override
    public boolean configItemsPresent() {
        if (m_fragment instanceof ConfigMenuHost) {
            ConfigMenuHost fragment = (ConfigMenuHost) m_fragment;
            return fragment.configItemsPresent();
        }
        return ConfigMenuHost.super.configItemsPresent();
    }

    @Override
    public List<Fragment> fragmentList() {
        List<Fragment> fragmentList = super.fragmentList();
        List<Fragment> resultList = new ArrayList<>();

        if (CommonUtils2.isNotEmptyCollection(fragmentList)) {
            for (Fragment fragment : fragmentList) {
                resultList.addAll(fragmentList(fragment));
                resultList.add(fragment);
            }
        }
        return resultList;
    }

    private List<Fragment> fragmentList(Fragment fragment) {
        // Fragments that are not added are treated as leaves, since getChildFragmentManager throws
        // on a fragment that is not attached to a host.
        FragmentManager fm = fragment.isAdded() ? fragment.getChildFragmentManager() : null;
        List<Fragment> fragmentList = fm != null ? fm.getFragments() : null;
        List<Fragment> resultList = new ArrayList<>();

        if (CommonUtils2.isNotEmptyCollection(fragmentList)) {
            for (Fragment childFragment : fragmentList) {
                resultList.addAll(fragmentList(childFragment));
                resultList.add(childFragment);
            }
        }
        return resultList;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle arguments) {
        U fragment = fragment();
        Dialog dialog = fragment != null ? fragment.onCreateDialog(id, arguments, this) : null;
        if (dialog == null) {
            dialog = super.onCreateDialog(id, arguments);
        } else {
            m_fragmentDialogIds.add(id);
        }
        return dialog;
    }

    public app.text.Logger logger() {
        return m_logger;
    }
}
