package atws.shared.fyi;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import app.resources.AndroidResources;

/**
 * Pages of the notifications screen, one tab per notification mode; subclasses add the tabs.
 */
public class NotificationPagerAdapter extends FragmentStateAdapter {
    public static final String FYI_TITLE = AndroidResources.getString(atws.app.R.string.NOTIFICATION_TAB_FYI);
    public static final String BULLETIN_TITLE = AndroidResources.getString(atws.app.R.string.NOTIFICATION_TAB_BULLETINS);

    public final HasFyiFragment host;
    public final List<TabItem> tabs = new ArrayList<>();

    /** A tab: its mode, title and fragment; the base tab shows the FYI list. */
    public class TabItem {
        public final NotificationMode mode;

        public TabItem(NotificationMode mode) {
            this.mode = mode;
        }

        public NotificationMode getMode() {
            return mode;
        }

        public String getTitle() {
            return FYI_TITLE;
        }

        public Fragment createFragment() {
            return host.fyiFragment().getFragment();
        }
    }

    public NotificationPagerAdapter(HasFyiFragment host, Fragment fragment) {
        super(fragment);
        this.host = host;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return tabs.get(position).createFragment();
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    public String getTitle(int position) {
        return tabs.get(position).getTitle();
    }

    public NotificationMode getModeAt(int position) {
        return position >= 0 && position < tabs.size() ? tabs.get(position).mode : null;
    }

    /** The position of the mode's tab; -1 when there is none. */
    public int findTabIndex(NotificationMode mode) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).mode == mode) {
                return i;
            }
        }
        return -1;
    }
}
