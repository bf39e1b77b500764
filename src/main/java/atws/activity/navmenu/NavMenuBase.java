package atws.activity.navmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alerts.SsoAuthenticator;
import app.melneto.LorvaViaAppFactory;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity;
import atws.activity.lorvavia.directdebit.LorvaViaDdActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.impact.account.AccountMetricsBottomSheetDialogFragment;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.LinksUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import navmenu.containers.ExpandableContainerMenuItem;
import navmenu.containers.ExpandedContainerMenuItem;

import utils.CommonUtils2;

/**
 * The navigation drawer menu: a list of menu items inflated into the drawer side of the activity's
 * drawer layout. Subclasses build the items.
 */
public abstract class NavMenuBase implements NavMenuItemsAdapter.NavMenuListener<NavMenuItemDescriptor> {
    protected final Activity hostActivity;
    private final View m_container;
    private final RecyclerView m_recyclerView;
    private final NavMenuItemsAdapter m_adapter;
    private final List<NavMenuItem> m_items = new ArrayList<>();

    public NavMenuBase(View container, BaseActivity activity) {
        hostActivity = activity;
        m_container = container;
        View content = LayoutInflater.from(activity).inflate(getLayoutId(), (ViewGroup) container, true);
        m_recyclerView = content.findViewById(R.id.navigation);
        m_recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        m_adapter = new NavMenuItemsAdapter(activity, this);
        m_adapter.setNavMenuListener(this);
        m_recyclerView.setAdapter(m_adapter);
        addItemDecorations(activity, m_recyclerView);
        initHeaderViews();
        initFooterViews();
        initExtraViews();
        drawerLayout().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                onShow();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                onHide();
            }
        });
        refreshNavigation();
    }

    public abstract int getLayoutId();

    /**
     * Builds the menu items; forceDescriptorUpdate makes the item descriptors be read again.
     */
    public abstract List<NavMenuItem> createMenuItems(Activity activity, boolean forceDescriptorUpdate);

    /**
     * Subclasses add their own views above the menu list.
     */
    public void initHeaderViews() {
    }

    /**
     * Subclasses add their own views below the menu list.
     */
    public void initFooterViews() {
    }

    /**
     * Subclasses add any further views of the drawer.
     */
    public void initExtraViews() {
    }

    public void addItemDecorations(Context context, RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    /**
     * The drawer was opened: items showing live values are refreshed.
     */
    public void onShow() {
        m_adapter.onRefreshAll();
    }

    /**
     * The drawer was closed: web apps shown inside menu items are released.
     */
    public void onHide() {
        m_adapter.releaseWebApps();
    }

    /**
     * The header items return to their initial state.
     */
    public void onReset() {
        m_adapter.onHeaderResume();
    }

    public void onResume() {
        subscribe();
        onReset();
    }

    public void onPause() {
        unsubscribe();
    }

    public void subscribe() {
        refreshElements();
    }

    public void unsubscribe() {
        m_adapter.releaseWebApps();
    }

    public DrawerLayout drawerLayout() {
        return (DrawerLayout) m_container.getParent();
    }

    public void addDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerLayout().addDrawerListener(listener);
    }

    public void closeDrawer() {
        drawerLayout().closeDrawer(GravityCompat.START);
    }

    /**
     * Rebuilds the menu items.
     */
    public void refreshNavigation() {
        m_items.clear();
        m_items.addAll(createMenuItems(hostActivity, false));
        m_adapter.setItems(m_items);
    }

    /**
     * Rebinds every shown item and the toolbar navigation icon.
     */
    public void refreshElements() {
        m_adapter.onRefreshAll();
        m_adapter.notifyDataSetChanged();
        refreshToolbar();
    }

    public void refreshToolbar() {
        BaseActivity.updateToolbarNavigationView(hostActivity);
    }

    public void refreshItem(NavMenuItem item) {
        int position = m_adapter.indexOfItem(item);
        if (position >= 0) {
            m_adapter.notifyItemChanged(position);
        }
    }

    public void refreshItemAndNotify(NavMenuItem item, Object payload) {
        int position = m_adapter.indexOfItem(item);
        if (position >= 0) {
            m_adapter.notifyItemChanged(position, payload);
        }
    }

    /**
     * Adds the pending tasks item when its descriptor is present.
     */
    public boolean addPendingTasksItem(Map<String, NavMenuItemDescriptor> descriptorMap, List<NavMenuItem> menu, String id) {
        NavMenuItemDescriptor descriptor = descriptorMap.get(id);
        if (descriptor != null) {
            menu.add(new BaseNavMenuItem(NavMenuItem.Type.PENDING_TASKS_OPEN_URL, descriptor));
            return true;
        }
        return false;
    }

    /**
     * Adds the items that every menu ends with: the ads web app row.
     */
    public void addCommonItems(List<NavMenuItem> menu) {
        menu.add(new BaseNavMenuItem(NavMenuItem.Type.ADS, null));
    }

    /**
     * Removes the discover containers section from the menu.
     */
    public void hideContainers() {
        Iterator<NavMenuItem> iterator = m_items.iterator();
        while (iterator.hasNext()) {
            NavMenuItem item = iterator.next();
            if (item instanceof ExpandableContainerMenuItem || item instanceof ExpandedContainerMenuItem) {
                iterator.remove();
            }
        }
        m_adapter.setItems(m_items);
    }

    /**
     * The banner fade-out ended: the banner leaves the menu; restore (a debug action) brings it back.
     */
    public void onDeprecationBannerDismissed(NavMenuItem item, boolean restore, boolean debug) {
        if (debug) {
            CommonUtils2.logDebug("NavMenuBase.onDeprecationBannerDismissed() restore=" + restore);
        }
        if (restore) {
            TwsPersistentSettings.instance.setNavMenuDeprecationBannerDismissed(false);
            refreshNavigation();
        } else {
            m_items.remove(item);
            m_adapter.setItems(m_items);
        }
    }

    /**
     * Opens the item at the given position of the menu.
     */
    public void openMenuItem(int position) {
        NavMenuItem item = m_adapter.getItem(position);
        if (item instanceof BaseNavMenuItem && ((BaseNavMenuItem) item).getItem() != null) {
            openMenuItem(((BaseNavMenuItem) item).getItem());
        }
    }

    public void openMenuItem(NavMenuItemDescriptor item) {
        closeDrawer();
        NavigationDrawerHelper.openMenuItem(hostActivity, item);
    }

    /**
     * Opens the fragment in the root container, with the intent's extras as its arguments; without
     * a fragment the intent itself is opened.
     */
    public void openScreen(Class<? extends Fragment> fragmentClass, Intent intent) {
        closeDrawer();
        Intent target = intent;
        if (fragmentClass != null) {
            target = new Intent(hostActivity, RootContainerActivity.class);
            if (intent != null && intent.getExtras() != null) {
                target.putExtras(intent.getExtras());
            }
            target.putExtra("atws.root.fragment", fragmentClass);
        }
        NavigationDrawerHelper.navigate(hostActivity, target);
    }

    @Override
    public void onMenuItemClick(NavMenuItemDescriptor item) {
        openMenuItem(item);
    }

    @Override
    public void onAccountMetricsClick() {
        AccountMetricsBottomSheetDialogFragment.newInstance().show(((FragmentActivity) hostActivity).getSupportFragmentManager(), "");
    }

    /**
     * The two-factor item's link opens as an FAQ page, as in the security settings.
     */
    @Override
    public void onOpenUrl(String url) {
        LinksUtils.openFaqPageWithIcon(url, 0);
    }

    /**
     * Starts the key app screen of the action, as the security settings' two-factor section does.
     */
    @Override
    public void onTwoFactorAction(MenuItemTwoFactorHolder.Action action) {
        Intent intent;
        switch (action) {
            case ACTIVATE_VIA_SID:
                // Socket SSO starts no screen.
                SsoAuthenticator.startSocketSso();
                return;
            case ADD_USER:
                intent = new Intent(hostActivity, LorvaViaEnableUserActivity.class);
                break;
            case GENERATE_CODE:
                intent = LorvaViaAppFactory.createGenerateCodeIntent(hostActivity);
                break;
            case RECOVER_COMMON:
                intent = LorvaViaRecoveryActivity.createStartIntent(hostActivity, true);
                break;
            case RECOVER_UUID:
                intent = LorvaViaUuidRecoveryActivity.createStartIntent(hostActivity, true);
                break;
            default:
                CommonUtils2.logWarning("Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = " + action.ordinal());
                return;
        }
        intent.putExtra("no_collapse", "true");
        hostActivity.startActivity(intent);
    }

    public void openAuthenticate() {
        LorvaViaAppFactory.startLorvaViaActivity(hostActivity);
    }

    public void openDebitCards() {
        LorvaViaCardPreAuthActivity.startCardPreAuthActivity(hostActivity);
    }

    public void openDirectDebitDepositCheck() {
        LorvaViaDdActivity.startDirectDebitActivity(hostActivity, 1, false);
    }
}
