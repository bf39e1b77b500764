package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;

/**
 * Selector of the transaction types shown in the list: direct debit requests (flag 1) and
 * checks (flag 2); one or both can be selected.
 */
public class TypeSelectorAdapter extends SelectableAdapter<SelectableAdapter.SelectableViewHolder, Integer> {

    public static final int TYPE_REQUESTS = 1;
    public static final int TYPE_CHECKS = 2;

    private static final int[] TYPES = {TYPE_REQUESTS, TYPE_CHECKS};
    private static final int[] TYPE_TITLES = {R.string.LORVAVIA_DIRECTDEBIT_TITLE, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE};

    private final LayoutInflater m_inflater;

    public TypeSelectorAdapter(Context context) {
        super(1, TYPES.length);
        m_inflater = LayoutInflater.from(context);
    }

    /**
     * Bit map of the selected type flags; 0 when nothing is selected.
     */
    public int getSelectedTypes() {
        int types = 0;
        for (int i = 0; i < TYPES.length; i++) {
            if (isSelected(i)) {
                types |= TYPES[i];
            }
        }
        return types;
    }

    /**
     * Selects exactly the types whose flags are set; 0 clears the selection.
     */
    public void setSelectedTypes(int types) {
        setSelectedPositions((int[]) null);
        for (int i = 0; i < TYPES.length; i++) {
            if ((types & TYPES[i]) != 0) {
                setSelectedPositions(i);
            }
        }
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = m_inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        return new SelectableViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(TYPE_TITLES[position]);
    }

    @Override
    public int getItemCount() {
        return TYPES.length;
    }

    @Override
    public Integer getItem(int position) {
        return TYPES[position];
    }

    @Override
    public int indexOfItem(Integer item) {
        for (int i = 0; i < TYPES.length; i++) {
            if (item != null && TYPES[i] == item) {
                return i;
            }
        }
        return -1;
    }
}
