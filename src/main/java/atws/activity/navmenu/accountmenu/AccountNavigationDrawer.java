package atws.activity.navmenu.accountmenu;

import android.app.Activity;
import android.view.View;

import app.navmenu.items.AccountNavMenuItem;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.BaseNavMenuItem;
import atws.activity.navmenu.MenuIcons;
import atws.activity.navmenu.NavMenuBase;
import atws.activity.navmenu.NavMenuItem;
import atws.activity.navmenu.NavMenuItemDescriptor;
import atws.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The account menu of the navigation drawer outside Impact: the account selector and summary, the
 * funding actions, then one row per account menu entry, in the order of the account menu sections.
 * An entry whose descriptor the menu map lacks is left out.
 */
public class AccountNavigationDrawer extends NavMenuBase {

    private static final String[] GENERAL_ITEMS = {"CONFIG", "TRANSACTIONS", "ALERTS", "MESSAGE_CENTER", "ACCOUNT_MENU_TWO_FACTOR",
            "LORVAVIA_BANKING", "STATEMENTS_AND_TAX", "TRANSFER_POSITIONS", "CRYPTO_PLUS", "HELP_AND_FEEDBACK"};

    private AccountNavMenuItem m_summaryItem;

    public AccountNavigationDrawer(View container, BaseActivity activity) {
        super(container, activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.drawer_layout;
    }

    @Override
    public List<NavMenuItem> createMenuItems(Activity activity, boolean forceDescriptorUpdate) {
        Map<String, NavMenuItemDescriptor> descriptorMap = MenuIcons.INSTANCE.getMenuItems(activity, forceDescriptorUpdate);
        List<NavMenuItem> menu = new ArrayList<>();

        addItemOfType(descriptorMap, menu, "NAV_MENU_DEPRECATION_BANNER", NavMenuItem.Type.NAV_MENU_DEPRECATION_BANNER);
        addItemOfType(descriptorMap, menu, "SESSION_PAUSED", NavMenuItem.Type.SESSION_PAUSED);
        addItemOfType(descriptorMap, menu, "ACCOUNT_SELECTOR", NavMenuItem.Type.ACCOUNT_SELECTOR);
        if (descriptorMap.containsKey("ACCOUNT_SUMMARY")) {
            // The summary item is reused across rebuilds so its values survive.
            if (m_summaryItem == null) {
                m_summaryItem = new AccountNavMenuItem();
            }
            menu.add(m_summaryItem);
        }
        addItemOfType(descriptorMap, menu, "ALL_BALANCES", NavMenuItem.Type.ALL_BALANCES);
        addItemOfType(descriptorMap, menu, "DEPOSIT_FUNDS", NavMenuItem.Type.ACCOUNT_MENU_TOP_ACTION_BUTTON);
        // The button row reads its three actions from the menu map itself.
        if (descriptorMap.containsKey("WITHDRAW_FUNDS") || descriptorMap.containsKey("CONVERT_CURRENCY") || descriptorMap.containsKey("CLOSE_ALL_POSITIONS")) {
            menu.add(new BaseNavMenuItem(NavMenuItem.Type.ACCOUNT_MENU_ACTION_BUTTONS, null));
        }
        menu.add(new BaseNavMenuItem(NavMenuItem.Type.DIVIDER, null));

        addPendingTasksItem(descriptorMap, menu, "PENDING_PORTAL_TASKS");
        for (String id : GENERAL_ITEMS) {
            addItemOfType(descriptorMap, menu, id, NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM);
        }
        addItemOfType(descriptorMap, menu, "FRIEND_REFERRAL", NavMenuItem.Type.FRIEND_REFERRAL);
        addItemOfType(descriptorMap, menu, "WHAT_IS_NEW", NavMenuItem.Type.WHAT_IS_NEW);
        addItemOfType(descriptorMap, menu, "LOG_OUT", NavMenuItem.Type.LOG_OUT);
        return menu;
    }

    private static void addItemOfType(Map<String, NavMenuItemDescriptor> descriptorMap, List<NavMenuItem> menu, String id, NavMenuItem.Type type) {
        NavMenuItemDescriptor descriptor = descriptorMap.get(id);
        if (descriptor != null) {
            menu.add(new BaseNavMenuItem(type, descriptor));
        }
    }
}
