package atws.activity.lorvavia.directdebit;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TreeAdapter;
import atws.shared.ui.ViewHolderAdapter;
import atws.shared.util.BaseUIUtil;

import directdebit.DirectDebitAccount;
import directdebit.DirectDebitCountItem;
import directdebit.DirectDebitListItem;
import directdebit.TransactionItem;

import org.json.JSONException;

/**
 * Base of the direct debit lists: shows the root items that a subclass builds from its data in a
 * tree, where a tapped transaction expands to its status message. Clicks go to the listener only
 * when the subclass says items are clickable.
 */
public abstract class LorvaViaDdRequestsFragment<L extends LorvaViaDdRequestsFragment.ItemClickListener, D extends DirectDebitListItem> extends LorvaViaBaseFragment
{
    private L m_listener;
    private final RequestsAdapter m_adapter = new RequestsAdapter();

    public interface ItemClickListener
    {
        void onItemClick(DirectDebitListItem item, View v);
    }

    public LorvaViaDdRequestsFragment()
    {
        m_adapter.setItemClickListener(new SelectableAdapter.OnItemClickListener<DirectDebitListItem>()
        {
            @Override
            public void onItemClick(SelectableAdapter adapter, DirectDebitListItem item, View itemView)
            {
                if (isItemClickable() && m_listener != null)
                {
                    m_listener.onItemClick(item, itemView);
                }
            }
        });
    }

    public abstract RecyclerView getRecyclerView();

    public abstract boolean isItemClickable();

    public L getListener()
    {
        return m_listener;
    }

    public void setOnLorvaViaDirectDebitRequestsFragmentListener(L listener)
    {
        m_listener = listener;
    }

    /**
     * The items themselves are the root rows unless a subclass groups them.
     */
    public DirectDebitListItem[] createRootData(D[] data, boolean enableAll)
    {
        return data;
    }

    /**
     * @param positions the expanded positions to restore, may be empty.
     */
    public void setDataItems(D[] data, int... positions)
    {
        m_adapter.setItemsArray(createRootData(data, false), positions);
    }

    public void notifyDataItemChanged(DirectDebitListItem item)
    {
        int position = m_adapter.indexOfItem(item);
        if (position >= 0)
        {
            m_adapter.notifyItemChanged(position);
        }
    }

    public int[] getExpandedPositions()
    {
        return m_adapter.getSelectedPositionsArray();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(view, savedInstanceState);
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(m_adapter);
    }

    @Override
    public void onDestroyViewGuarded()
    {
        super.onDestroyViewGuarded();
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null)
        {
            recyclerView.setAdapter(null);
        }
    }

    public static class RequestsAdapter extends TreeAdapter<RowViewHolder, DirectDebitListItem>
    {
        @Override
        public int getItemViewType(int position)
        {
            return getItem(position).getViewType();
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false), this);
        }
    }

    /**
     * One row: the title line and, for an account's transaction, the amount, date and status line.
     */
    public static class RowViewHolder extends ViewHolderAdapter.ViewHolder<DirectDebitListItem>
    {
        private final TextView m_titleTV;
        private final TextView m_detailsTV;

        public RowViewHolder(View itemView, SelectableAdapter adapter)
        {
            super(itemView, adapter);
            m_titleTV = itemView.findViewById(android.R.id.text1);
            m_detailsTV = itemView.findViewById(android.R.id.text2);
        }

        @Override
        public void bindItem(DirectDebitListItem item)
        {
            CharSequence details = null;
            if (item instanceof TransactionItem)
            {
                TransactionItem transaction = (TransactionItem) item;
                int cNeg = BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.negative);
                int cPos = BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.positive);
                int cSec = BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.secondary_text);
                m_titleTV.setText(transaction.getFieldText(cSec));
                details = new SpannableStringBuilder(transaction.getAmountText(cPos, cSec)).append("  ").append(transaction.getDateText())
                        .append("  ").append(transaction.getStatusText(cNeg, cSec));
            }
            else if (item instanceof TransactionItem.TransactionStateHolder)
            {
                m_titleTV.setText(((TransactionItem.TransactionStateHolder) item).getMessage());
            }
            else if (item instanceof DirectDebitAccount)
            {
                m_titleTV.setText(((DirectDebitAccount) item).getDisplayName());
            }
            else if (item instanceof DirectDebitCountItem)
            {
                m_titleTV.setText(((DirectDebitCountItem) item).getTextId());
            }
            else if (item.getViewType() == 6)
            {
                m_titleTV.setText(R.string.SHOW_MORE);
            }
            else
            {
                m_titleTV.setText(R.string.LORVAVIA_DIRECTDEBIT_SIGNUP_TITLE);
            }
            m_detailsTV.setText(details);
            m_detailsTV.setVisibility(details != null ? View.VISIBLE : View.GONE);
        }
    }
}
