package atws.activity.raltara;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.push2.PushTableAdapter;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.ui.table.TableListFragment;

import pushlist.TwsPushListSubscription;

/**
 * The list of push messages of the notification center; the subscription binds the table to the
 * list while the fragment is shown.
 */
public class TwsPushFragment extends TableListFragment<TwsPushListSubscription<Activity>> {
    private PushTableAdapter m_adapter;

    @Override
    public PushTableAdapter adapter() {
        return m_adapter;
    }

    @Override
    public int listId() {
        return R.id.push_list;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tws_push_list, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_adapter = new PushTableAdapter(getActivity(), getOrCreateSubscription().getPushList());
    }

    @Override
    public TwsPushListSubscription<Activity> createSubscription(BaseSubscription.SubscriptionKey key, Object... extra) {
        return new TwsPushListSubscription<>(key);
    }
}
