/*
 * Shows a selectable list of non-base, non-zero cash balances as a flat RecyclerView list: an info
 * row at position 0, the supported currencies, then, only when some exist, a header row and the
 * unsupported currencies. setCurrencies splits and sorts the input into the two lists, and
 * getItem, indexOfItem, getItemCount and getItemViewType all derive positions from those two
 * lists' sizes. The selection, held by ViewHolderAdapter, is toggled from the info row's
 * select-all button and read back through getFilteredCurrencies. A flag listener registered in the
 * constructor redraws every row when a flag image loads, so unregisterListener must be called when
 * the adapter is discarded.
 */
package app.ui.amount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.ViewHolderAdapter;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import app.currency.AvailableCurrenciesDataManager;
import app.currency.CashBalance;
import app.resources.AndroidResources;

import flags.CurrencyFlagUtils;

import control.AllowedFeatures;

import ixrivik.IxriVik.FileLoadListener;

import utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloseCurrenciesAdapter extends ViewHolderAdapter<ViewHolderAdapter.ViewHolder<CashBalance>, CashBalance> {

    public final LayoutInflater inflater;
    /**
     * Kept in a field because each evaluation of a method reference creates a new object, so
     * removeListener only works when it is given this same instance.
     */
    public final FileLoadListener listener = this::onCurrencyChanged;
    public ArrayList<CashBalance> currencies;
    public ArrayList<CashBalance> unsupportedCurrencies;

    public CloseCurrenciesAdapter(Context context) {
        super(0, Integer.MAX_VALUE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currencies = new ArrayList<>();
        unsupportedCurrencies = new ArrayList<>();
        CurrencyFlagUtils.getInstance().addListener(listener);
    }

    /**
     * Both arguments are ignored, and any flag load redraws the whole list.
     */
    private void onCurrencyChanged(String status, String currencyCode) {
        // Re-draw everything. Reloaded flag will update the flag
        notifyDataSetChanged();
    }

    /**
     * Type 1 is recognised by getItem returning null, which happens only for the header slot
     * between the two lists.
     */
    @Override public int getItemViewType(int position) {
        if (position == 0)
            return 0; // info row

        CashBalance currency = getItem(position);
        if (currency == null) {
            return 1; // unsupported currencies header
        } else if (!currency.isCashPosition()) {
            return 2; // supported currency row
        } else {
            return 3; // unsupported currency row
        }
    }

    /**
     * Example with 3 supported and 2 unsupported currencies: 3 + 2 + 2 = 7 (info row, 3 rows,
     * header, 2 rows); with no unsupported currencies only the info row is added, giving 4.
     */
    @Override public int getItemCount() {
        return currencies.size() + unsupportedCurrencies.size() + (unsupportedCurrencies.isEmpty() ? 1 : 2);
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
        case 0:
            return new InfoRowHolder(parent, inflater, this);
        case 1:
            return new UnsupportedHeaderHolder(parent, inflater, this);
        case 2:
            return new SupportedRowHolder(parent, inflater, this, AllowedFeatures.isImpact() ? R.layout.impact_close_currency_supported_row : R.layout.close_currency_supported_row);
        case 3:
            return new UnsupportedRowHolder(parent, inflater, this, AllowedFeatures.isImpact() ? R.layout.impact_close_currency_unsupported_row : R.layout.close_currency_unsupported_row);
        default:
            throw new IllegalArgumentException("CloseCurrenciesAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
        }
    }

    /**
     * Returns true as soon as a non-null selection exists and there are no supported currencies,
     * because containsAll of an empty list is true.
     */
    public boolean isAllSelected() {
        return getSelectedItems() != null && getSelectedItems().containsAll(currencies);
    }

    /**
     * Pairs with the addListener call in the constructor.
     */
    public void unregisterListener() {
        CurrencyFlagUtils.getInstance().removeListener(listener);
    }

    /**
     * Maps an adapter position to a balance, returning null for the info row, the header and any
     * position past the end.
     */
    @Override
    public CashBalance getItem(int i) {
        // Removes the info row offset. Example with 3 supported currencies: position 3 becomes
        // index 2 and returns currencies.get(2).
        i -= 1;
        if (i < 0)
            return null;
        if (i < currencies.size())
            return currencies.get(i);
        // Removes the supported rows and the header. Continuing the example, position 4 gives 3 -
        // 4 = -1, which is the header, and position 5 gives 0, the first unsupported currency.
        i -= currencies.size() + 1;
        if (i < 0)
            return null;
        if (i < unsupportedCurrencies.size())
            return unsupportedCurrencies.get(i);
        return null;
    }

    /**
     * Inverse of getItem, returning -1 for a balance in neither list. With 3 supported currencies,
     * the unsupported entry at index 1 maps to 3 + 1 + 1 + 1 = 6.
     */
    @Override
    public int indexOfItem(CashBalance cashBalance) {
        int pos = currencies.indexOf(cashBalance);
        if (pos > -1)
            return pos + 1;
        pos = unsupportedCurrencies.indexOf(cashBalance);
        if (pos > -1)
            return currencies.size() + 1 + 1 + pos;
        return -1;
    }

    /**
     * Returns the live supported list and not a copy, so changes to it affect the adapter.
     */
    public static ArrayList getCurrencies(CloseCurrenciesAdapter ad) {
        return ad.currencies;
    }

    /**
     * Adds a checkbox to the unsupported row layout and keeps it in step with the row's selection
     * state.
     */
    public static class SupportedRowHolder extends UnsupportedRowHolder {

        /**
         * Field initializers run after the superclass constructor has inflated itemView, so the
         * lookup finds the inflated layout.
         */
        public CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

        public SupportedRowHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter itemAdapter, int layoutId) {
            super(parent, inflater, itemAdapter, layoutId);
        }

        @Override public void setSelectedState(boolean selected) {
            super.setSelectedState(selected);
            checkBox.setChecked(selected);
        }

        /**
         * Copies the row's activated state onto the checkbox after the base class has bound the
         * row.
         */
        @Override public void bindItem(CashBalance item) {
            super.bindItem(item);
            checkBox.setChecked(itemView.isActivated());
        }
    }

    /**
     * Also serves as the base of the unsupported header, so both rows share the same layout and
     * view lookups.
     */
    public static class InfoRowHolder extends ViewHolder<CashBalance> {
        public TextView selectAllButton;
        /**
         * These run after super(...) has set itemView and before the rest of this constructor
         * body.
         */
        public TextView titleView = (TextView) itemView.findViewById(R.id.title), textView = (TextView) itemView.findViewById(R.id.text);
        public CloseCurrenciesAdapter adapter;

        public InfoRowHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter) {
            super(inflater.inflate(AllowedFeatures.isImpact() ? R.layout.impact_close_currency_info_row : R.layout.close_currency_info_row, parent, false), adapter);
            this.adapter = adapter;
            selectAllButton = (TextView) itemView.findViewById(R.id.select_all_btn);

            // Some layouts have no select-all button, so every use of it is guarded or reached
            // only through its click listener.
            if (selectAllButton != null) {
                selectAllButton.setOnClickListener(v -> onSelectAllClicked(adapter, v));
            }
        }

        /**
         * Re-reads isAllSelected after the toggle, so the label always shows the action that the
         * next click will perform.
         */
        private void onSelectAllClicked(CloseCurrenciesAdapter adapter, View v) {
            adapter.toggleSelectAll();
            updateSelectAllText();
        }

        public void updateSelectAllText() {
            selectAllButton.setText(adapter.isAllSelected() ? R.string.DESELECT_ALL_2 : R.string.SELECT_ALL);
        }

        /**
         * The item argument is unused, because position 0 carries no balance.
         */
        @Override public void bindItem(CashBalance item) {
            // The impact variant puts the base currency into the title.
            if (AllowedFeatures.isImpact())
                titleView.setText(AndroidResources.getFormattedString(R.string.IMPACT_SELECT_CURRENCIES, AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency()));
            else
                titleView.setText(R.string.SELECT_CURRENCIES);
            textView.setVisibility(View.GONE);

            // The button is hidden when there are no supported currencies to select.
            if (selectAllButton != null) {
                selectAllButton.setVisibility(getCurrencies(adapter).isEmpty() ? View.GONE : View.VISIBLE);
                updateSelectAllText();
            }
        }
    }

    /**
     * Reuses the info row layout, but shows the explanation text and no select-all button.
     */
    public static class UnsupportedHeaderHolder extends InfoRowHolder {
        public UnsupportedHeaderHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter itemAdapter) {
            super(parent, inflater, itemAdapter);
            selectAllButton.setVisibility(View.GONE);
        }

        @Override public void bindItem(CashBalance item) {
            titleView.setText(R.string.UNSUPPORTED_CURRENCIES);
            textView.setVisibility(View.VISIBLE);
            if (AllowedFeatures.isImpact()) {
                // Impact layouts are expected to use a LinkTextView here. Its HTML link opens the
                // supported-pairs FAQ page instead of following the href.
                LinkTextView ltv = (LinkTextView) textView;
                ltv.setText(BaseUIUtil.fromHtml(AndroidResources.getFormattedString(R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK, AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency())), TextView.BufferType.SPANNABLE);
                ltv.stripUnderLines();
                ltv.linkClickCallback(() -> openSupportedPairs(), true);
            } else {
                textView.setText(AndroidResources.getFormattedString(R.string.UNSUPPORTED_CURRENCIES_INFO, AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency()));
            }
        }

        public static void openSupportedPairs() {
            LinksUtils.openFaqPageWithIcon("fxconv_pairs", R.string.FX_CONV_SUPPORTED_PAIRS);
        }
    }

    /**
     * Binds flag, code, optional full name and balance. SupportedRowHolder extends it by adding a
     * checkbox.
     */
    public static class UnsupportedRowHolder extends ViewHolder<CashBalance> {

        public ImageView flag;
        public TextView currencyName;
        public TextView currencyFullName;
        public TextView balance;

        public UnsupportedRowHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter itemAdapter, int layoutId) {
            super(inflater.inflate(layoutId, parent, false), itemAdapter);
            flag = (ImageView) itemView.findViewById(R.id.flag);
            currencyName = (TextView) itemView.findViewById(R.id.currency_name);
            currencyFullName = (TextView) itemView.findViewById(R.id.currency_full_name);
            balance = (TextView) itemView.findViewById(R.id.balance);
        }

        @Override public void bindItem(CashBalance item) {
            // The image view's hash code is passed along with the flag key, and the callback sets
            // the bitmap once it is available.
            CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(item.getName()), flag.hashCode(), flag::setImageBitmap);
            currencyName.setText(item.getName());
            // The full-name view is optional and may be missing from some row layouts.
            if (currencyFullName != null)
                currencyFullName.setText(item.getDisplayName());
            balance.setText(NumberUtils.defaultFormat.format(item.getBalance()));
        }
    }

    /**
     * Rebinds only position 0, which updates the title and the select-all label.
     */
    public void refreshHeader() {
        notifyItemChanged(0);
    }

    /**
     * Rebuilds both lists from scratch, so entries left over from a previous call are dropped.
     */
    public void setCurrencies(List<CashBalance> list) {
        currencies.clear();
        unsupportedCurrencies.clear();
        for (CashBalance cashBalance : list) {
            // Skips the base currency and zero balances. Entries whose isCashPosition is true go
            // to the unsupported list.
            if (!cashBalance.isBaseCurrency() && cashBalance.isNonZero()) {
                if (cashBalance.isCashPosition())
                    unsupportedCurrencies.add(cashBalance);
                else
                    currencies.add(cashBalance);
            }
        }
        // Uses CashBalance's natural ordering, with each list sorted on its own.
        Collections.sort(currencies);
        Collections.sort(unsupportedCurrencies);
        // Flags are requested for every input entry, including the base currency and zero balances
        // that were filtered out above.
        for (CashBalance cashBalance : list) {
            CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(cashBalance.getName()));
        }
        super.notifyDataSetChanged();
    }

    /**
     * Deselects everything when all supported currencies are selected. Otherwise it clears the
     * selection and then selects exactly the supported list.
     */
    public void toggleSelectAll() {
        if (isAllSelected()) {
            setSelectedItems(null);
        } else {
            setSelectedItems(null);
            setSelectedItems(currencies);
        }
    }

    /**
     * Returns null when nothing has ever been selected. Otherwise it returns a copy of the
     * selection with nulls and cash-position entries removed.
     */
    public List<CashBalance> getFilteredCurrencies() {
        if (getSelectedItems() == null) {
            return null;
        }
        List<CashBalance> ret = new ArrayList<>(getSelectedItems());
        // Runs backwards so that each removal shifts only entries already checked.
        for (int i = ret.size() - 1; i >= 0; --i) {
            if (ret.get(i) == null || ret.get(i).isCashPosition())
                ret.remove(i);
        }
        return ret;
    }
}
