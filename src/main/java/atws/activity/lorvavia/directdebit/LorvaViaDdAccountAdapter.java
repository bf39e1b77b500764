package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.ViewHolderAdapter;

import directdebit.DirectDebitAccount;

/**
 * Direct debit accounts, one row each with the account's display name.
 */
public class LorvaViaDdAccountAdapter extends ViewHolderAdapter<LorvaViaDdAccountAdapter.AccountViewHolder, DirectDebitAccount>
{
    private final LayoutInflater m_inflater;
    private DirectDebitAccount[] m_accounts;

    public LorvaViaDdAccountAdapter(Context context)
    {
        this(context, new DirectDebitAccount[0]);
    }

    public LorvaViaDdAccountAdapter(Context context, DirectDebitAccount[] accounts)
    {
        m_inflater = LayoutInflater.from(context);
        m_accounts = accounts;
    }

    public void setAccountArray(DirectDebitAccount[] accounts)
    {
        m_accounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new AccountViewHolder(m_inflater.inflate(android.R.layout.simple_list_item_1, parent, false), this);
    }

    @Override
    public int getItemCount()
    {
        return m_accounts.length;
    }

    @Override
    public DirectDebitAccount getItem(int position)
    {
        return m_accounts[position];
    }

    @Override
    public int indexOfItem(DirectDebitAccount item)
    {
        for (int i = 0; i < m_accounts.length; i++)
        {
            if (m_accounts[i] == item)
            {
                return i;
            }
        }
        return -1;
    }

    public static class AccountViewHolder extends ViewHolderAdapter.ViewHolder<DirectDebitAccount>
    {
        private final TextView m_nameTV;

        public AccountViewHolder(View itemView, SelectableAdapter adapter)
        {
            super(itemView, adapter);
            m_nameTV = itemView.findViewById(android.R.id.text1);
        }

        @Override
        public void bindItem(DirectDebitAccount account)
        {
            m_nameTV.setText(account.getDisplayName());
        }
    }
}
