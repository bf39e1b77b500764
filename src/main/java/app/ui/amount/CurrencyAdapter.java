/*
 * Feeds a currency spinner from a set of cash balances, with a non-selectable header at position 0
 * followed by the balances in CURRENCY_ORDER. setCurrencies sorts the balances, measures the
 * longest formatted balance and requests flags. getDropDownView inflates or recycles rows and
 * widens each balance column to that longest value. getView reuses the dropdown row and hides its
 * balance. A flag listener added in the constructor redraws the list on each flag load until
 * unregisterListener is called.
 */
package app.ui.amount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.FormattedTextView;

import flags.CurrencyFlagUtils;

import app.currency.CashBalance;
import app.resources.AndroidResources;

import ixrivik.IxriVik.FileLoadListener;

import utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * The adapter for currencies list used in converter screen.
 *
 */
public class CurrencyAdapter extends BaseAdapter {

    /**
     * Puts the base currency first, then currencies with a non-zero balance, then the rest,
     * sorting each group alphabetically by currency. For example, base EUR, AUD 0, USD 5 and CHF 3
     * sort as EUR, CHF, USD, AUD.
     */
    public static final Comparator<CashBalance> CURRENCY_ORDER = new Comparator<CashBalance>() {
        @Override public int compare(CashBalance o1, CashBalance o2) {
            // Base currency always on top
            if (o1.isBaseCurrency()) {
                return -1;
            }
            if (o2.isBaseCurrency()) {
                return 1;
            }

            if (o1.isNonZero() && o2.isNonZero()) {
                // Currencies with a balance sorted alphabetically
                return o1.getCurrency().compareTo(o2.getCurrency());
            }

            // Currencies with a balance before the others
            if (o1.isNonZero()) {
                return -1;
            }
            if (o2.isNonZero()) {
                return 1;
            }

            return o1.getCurrency().compareTo(o2.getCurrency());
        }
    };

    public ArrayList<CashBalance> currencies;
    public final LayoutInflater inflater;
    /**
     * The longest formatted balance by character count, used to give every row the same balance
     * column width.
     */
    public String widestAmount;
    /**
     * Stored so that unregisterListener removes the same instance that was added.
     */
    public final FileLoadListener updateListener = this::onCurrencyChanged;
    public final int gapSize;

    public CurrencyAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        currencies = new ArrayList<>();
        gapSize = AndroidResources.getDimensionPixels(R.dimen.general_small_gap);
        CurrencyFlagUtils.getInstance().addListener(updateListener);
    }

    private void onCurrencyChanged(String status, String currencyCode) {
        // Re-draw everything. Reloaded flag will update the flag
        notifyDataSetChanged();
    }

    public void unregisterListener() {
        CurrencyFlagUtils.getInstance().removeListener(updateListener);
    }

    /**
     * Adds one to skip the header. A balance that is not in the list yields 0, the header
     * position.
     */
    public int getPosition(CashBalance item) {
        return currencies.indexOf(item) + 1;
    }

    @Override public int getCount() {
        return currencies.size() + 1;
    }

    /**
     * Position 0 is the header and returns null. Position i maps to currencies.get(i - 1).
     */
    @Override public Object getItem(int i) {
        return i > 0 ? currencies.get(i - 1) : null;
    }

    @Override public long getItemId(int i) {
        return i;
    }

    /**
     * Makes the header row unselectable.
     */
    @Override public boolean isEnabled(int position) {
        return position != 0;
    }

    /**
     * Builds the closed spinner view from the same row as the dropdown, with the balance hidden.
     */
    @Override public View getView(int i, View convertView, ViewGroup parent) {
        View view = getDropDownView(i, convertView, parent);
        // Hide balance in the main view
        view.findViewById(R.id.balance).setVisibility(View.GONE);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        // The invisible "A" keeps the title's line height without showing any text.
        if (titleView != null) {
            // Invisible placeholder text keeps the title view's height
            titleView.setText("A");
            titleView.setVisibility(View.INVISIBLE);
        } else {
            // paddings
            view.setPadding(view.getPaddingStart(), gapSize, view.getPaddingEnd(), gapSize);
        }
        return view;
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return inflater.inflate(R.layout.currency_adapter_dropdown_header_item, parent, false);
        } else {
            final CurrencyItemHolder holder;
            // Header views carry no holder tag, so a recycled header is inflated afresh instead of
            // being reused as a currency row.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.currency_adapter_dropdown_item, parent, false);
                holder = new CurrencyItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CurrencyItemHolder) convertView.getTag();
            }
            // widestAmount is set by setCurrencies. Rows exist only after that call, because the
            // list starts out empty.
            holder.adjustMinimumWidth(widestAmount);
            // There is a header view at the top of the dropdown list which is not in the currencies list, so we skip it
            holder.bind(currencies.get(position - 1));
            return convertView;
        }
    }

    /**
     * Replaces the list with a sorted copy, so later changes to the given collection do not affect
     * the adapter.
     */
    public void setCurrencies(Collection<CashBalance> values) {
        currencies = new ArrayList<>(values);
        Collections.sort(currencies, CURRENCY_ORDER);
        widestAmount = "";
        for (CashBalance cashBalance : currencies) {
            String amount = NumberUtils.defaultFormat.format(cashBalance.getBalance());
            // Strict comparison keeps the first of equally long amounts. For example, "1,234.50"
            // (8 characters) beats "99.00" (5).
            widestAmount = amount.length() > widestAmount.length() ? amount : widestAmount;
            // Requests each flag in advance so that loadImage in the row holders can deliver it
            // later.
            CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(cashBalance.getName()));
        }
        notifyDataSetChanged();
    }

    /**
     * Holder class for currencies list item.
     */
    public static class CurrencyItemHolder {

        public TextView nameView;
        public ImageView flagView;
        public FormattedTextView balanceView;

        public CurrencyItemHolder(View rootView) {
            flagView = (ImageView) rootView.findViewById(R.id.flag);
            nameView = (TextView) rootView.findViewById(R.id.currency_name);
            balanceView = (FormattedTextView) rootView.findViewById(R.id.balance);
        }

        /**
         * A null balance hides the flag and blanks the name and balance.
         */
        public void bind(CashBalance cashBalance) {
            if (cashBalance != null) {
                String currency = cashBalance.getName();

                CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(currency), flagView.hashCode(), flagView::setImageBitmap);

                nameView.setText(currency);

                // Zero balances pass null, so no number is shown for them.
                balanceView.setNumber(cashBalance.isNonZero() ? cashBalance.getBalance() : null);
            } else {
                flagView.setVisibility(View.GONE);
                nameView.setText("");

                balanceView.setNumber(null);
            }
        }

        // Keeps the balance column at least as wide as the widest amount, so that the columns
        // to its left line up in every row.
        public void adjustMinimumWidth(String widestValue) {
            int w = (int) balanceView.getPaint().measureText(widestValue) +
                    balanceView.getPaddingStart() + balanceView.getPaddingEnd();
            // Only ever raises the minimum width, never lowers it, so a recycled row keeps the
            // largest width it has been given.
            if (w > balanceView.getMinimumWidth())
                balanceView.setMinimumWidth(w);
        }
    }
}
