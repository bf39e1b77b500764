package atws.activity.contractdetails4;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import atws.activity.contractdetails.SubscriptionHost;
import atws.shared.activity.base.BaseSubscription;
import control.MktDataChangeSet;
import control.Record;

/**
 * A section fragment of the contract details: it finds its subscription through the screen's
 * {@link SubscriptionHost} and may follow the refresh of its tab.
 */
public interface SectionDelegate extends RecordFragment {

    SubscriptionHost subscriptionManager();

    BaseSubscription<?> getSubscription();

    Context getContext();

    String getTag();

    /**
     * A section that shows no record data (book, calendar, orders, ...) leaves the update alone.
     */
    @Override
    default void updateFromRecordUi(Record record, MktDataChangeSet changeSet) {
    }

    /**
     * Whether the section reloads when its tab is refreshed.
     */
    default boolean notifyRefresh() {
        return false;
    }

    /**
     * The tab was refreshed: the data of the section are loaded again.
     */
    default void onTabRefresh() {
        BaseSubscription<?> subscription = getSubscription();
        if (subscription != null) {
            subscription.reloadData();
        }
    }

    /**
     * @return the section fragments of the manager, with those nested in its fragments
     */
    static List<Fragment> collectSections(FragmentManager manager) {
        List<Fragment> sections = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof SectionDelegate) {
                sections.add(fragment);
            }
            if (fragment.isAdded()) {
                sections.addAll(collectSections(fragment.getChildFragmentManager()));
            }
        }
        return sections;
    }
}
