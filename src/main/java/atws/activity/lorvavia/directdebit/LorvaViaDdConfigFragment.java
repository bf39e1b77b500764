/*
 * Lists direct debit accounts in a vertical list with dividers and reports taps on an account,
 * together with its row view, to a ConfigListener. Accounts may arrive before or after attach:
 * setAccounts stores them and pushes them into the adapter if one exists, and onAttachGuarded
 * seeds a newly built adapter with any stored accounts.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;

import directdebit.DirectDebitAccount;

public class LorvaViaDdConfigFragment extends LorvaViaBaseFragment
{
    private LorvaViaDdAccountAdapter m_accountAdapter;
    private DirectDebitAccount[] m_accounts;
    private ConfigListener m_listener;

    @Override
    public void onAttachGuarded(Context context)
    {
        super.onAttachGuarded(context);

        // The adapter is built once and reused on later attaches; account changes after that go
        // through setAccounts.
        if (m_accountAdapter == null)
        {
            m_accountAdapter = (m_accounts != null)
                    ? new LorvaViaDdAccountAdapter(context, m_accounts)
                    : new LorvaViaDdAccountAdapter(context);
            m_accountAdapter.setItemClickListener(new SelectableAdapter.OnItemClickListener<DirectDebitAccount>()
            {
                @Override
                public void onItemClick(SelectableAdapter adapter, DirectDebitAccount item, View itemView)
                {
                    // The listener is read at click time, so it may be set after the adapter
                    // exists; null items are ignored.
                    if( m_listener != null && item != null)
                    {
                        m_listener.onAccountClick(item, itemView);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.lorvavia_directdebit_config_fragment, container, false);

        RecyclerView accountRV = (RecyclerView) root.findViewById(R.id.accountRecyclerView);
        accountRV.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(accountRV.getContext(), RecyclerView.VERTICAL, false);
        accountRV.setLayoutManager(llm);
        // The adapter comes from onAttachGuarded, which runs before the view is created, so the
        // same adapter survives view recreation.
        accountRV.setAdapter(m_accountAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(container.getContext(), llm.getOrientation());
        accountRV.addItemDecoration(dividerItemDecoration);

        return root;
    }

    public void setAccounts(DirectDebitAccount[] accounts)
    {
        m_accounts = accounts;
        if (m_accountAdapter != null)
        {
            m_accountAdapter.setAccountArray(m_accounts);
        }
    }

    /**
     * Nothing is reported until a listener is set; passing null stops further reports.
     */
    public void setOnLorvaViaDirectDebitConfigFragmentListener(ConfigListener listener)
    {
        m_listener = listener;
    }

    @Override
    public int getTitleTextResId()
    {
        return R.string.LORVAVIA_DIRECTDEBIT_CONFIG_TITLE;
    }

    public static interface ConfigListener
    {
        void onAccountClick(DirectDebitAccount item, View itemView);
    }
}
