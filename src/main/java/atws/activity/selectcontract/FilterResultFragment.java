/*
 * Shows a list of security-type filters and a button that clears recent searches. The list holds
 * the active security types minus the cash types, wrapped in a SecTypeFilter backed by user
 * persistent storage and shown through a FilterListAdapter. The screen needs no live data, so it
 * uses the null subscription.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.UserPersistentStorage;

import app.contract2.RecentSearchHelper;
import app.contract3.SecType;

import java.util.ArrayList;
import java.util.List;

public class FilterResultFragment extends BaseFragment<BaseSubscription> {

    private RecyclerView m_list;
    private FilterListAdapter m_adapter;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_result, container, false);
        m_list = (RecyclerView) view.findViewById(R.id.list);

        // Copying into a new list lets removeAll drop the cash types without changing the list
        // getActiveTypes returned.
        List<SecType> types = new ArrayList<>(SecType.getActiveTypes());
        types.removeAll(SecType.getCashTypes());

        m_adapter = new FilterListAdapter(new SecTypeFilter(types, UserPersistentStorage.getInstance()));
        m_list.setAdapter(m_adapter);
        view.findViewById(R.id.clear_recently_searched).setOnClickListener(view1 -> {
            // Uses the application context so the helper does not hold the activity; the toast
            // confirms the clear to the user.
            RecentSearchHelper.Companion.getInstance(requireActivity().getApplicationContext(), null).clear();
            Toast.makeText(requireActivity(), R.string.CLEAR_RECENTLY_SEARCHED_TOAST, Toast.LENGTH_LONG).show();
        });
        return view;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }
}
