package atws.activity.fyi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.BaseFyiTableModelAdapter;
import atws.shared.fyi.FyiListTableModel;
import atws.shared.fyi.FyiScreen;
import atws.shared.fyi.FyiSubscriptionBase;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.ResultCallback;

/**
 * FYI list page: the subscription keeps the table model, the list logic from the subclass builds
 * the adapter that shows it. The FYI that started the screen (its log id) is opened once the
 * rows arrive.
 */
public abstract class BaseFyiFragment<T extends FyiSubscriptionBase<?>> extends BaseFragment<T> implements FyiScreen {

    private BaseFyiListLogic m_listLogic;
    private BaseFyiTableModelAdapter m_adapter;
    private View m_contentView;
    private ScrollControlListView m_listView;
    private String m_fyiIdToExpand;

    public abstract BaseFyiListLogic createListLogic();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_listLogic = createListLogic();
        Activity activity = getActivity();
        if (activity != null) {
            m_fyiIdToExpand = BaseFyiListLogic.getLogIdFromIntent(activity);
        }
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_contentView = inflater.inflate(R.layout.fyi_list_fragment, container, false);
        m_listView = m_contentView.findViewById(R.id.fyi_list);
        return m_contentView;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        FyiListTableModel model = subscription().getTableModel();
        m_adapter = m_listLogic.createAdapter(getActivity(), model);
        // The subscription reaches the adapter through the model's callbacks; the bound adapter
        // shows the model's rows.
        m_adapter.invalidateRows();
        m_listView.setAdapter(m_adapter);
    }

    @Override
    public void onDestroyViewGuarded() {
        // Without a view the subscription's disclaimer flows find no adapter and stop.
        subscription().getTableModel().setTableModel(null);
        m_adapter = null;
        m_listView = null;
        m_contentView = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public ScrollControlListView listView() {
        return m_listView;
    }

    @Override
    public void startFullAuthenticationIfNeeded(ResultCallback<Context> onFinish) {
        // Delivers at once when the session is already authorized, else after the app starter
        // finished the authentication.
        RoRwSwitchLogic.startIfLoggedIn(getActivity(), onFinish);
    }

    @Override
    public FyiSubscriptionBase subscription() {
        return getSubscription();
    }

    @Override
    public String fyiIdToExpand() {
        return m_fyiIdToExpand;
    }

    /**
     * A new FYI for the page: its log id, when the update carries one, is opened on the next
     * refresh of the list.
     */
    @Override
    public void updateArrived(Bundle holder) {
        String logId = holder != null ? holder.getString(BaseFyiListLogic.LOG_ID) : null;
        if (logId != null) {
            m_fyiIdToExpand = logId;
        }
        if (m_adapter != null) {
            m_adapter.resetSyncCount();
            m_adapter.refresh();
        }
    }
}
