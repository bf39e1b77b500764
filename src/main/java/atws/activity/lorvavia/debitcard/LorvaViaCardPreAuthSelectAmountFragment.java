/*
 * Lets the user pick a merchant, type a whole-number amount and choose a currency, then reports
 * all three through Listener.onAmountSelected when the action button is tapped. The merchant list
 * arrives later through setMerchants. Until then the ViewSwitcher shows its first child and the
 * action button is disabled; afterwards it shows the second child, which holds the merchant
 * spinner. The merchant list and the selected spinner position are saved to and restored from
 * instance state. Amount errors come in through setAmountValidity and are cleared as soon as the
 * amount text changes.
 */
package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import contract.Currency;

import app.payment.Merchant;

import app.validation.ErrorText;

import app.branezo.LorvaViaMessage;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import java.util.ArrayList;

public class LorvaViaCardPreAuthSelectAmountFragment extends LorvaViaBaseFragment {

    private static final String MERCHANTS = "merchants";
    private static final String MERCHANT_POSITION_SELECTED = "merchantPositionSelected";
    private static final String TITLE = "title";

    /**
     * Currency choices in spinner order. A Spinner starts on its first item, so USD is preselected
     * until the user changes it.
     */
    public static final Currency[] CURRENCIES = { Currency.USD, Currency.EUR, Currency.AUD, Currency.CAD, Currency.CHF,
            Currency.CNH, Currency.CZK, Currency.DKK, Currency.GBP, Currency.ILS, Currency.INR, Currency.JPY,
            Currency.HKD, Currency.HUF, Currency.MXN, Currency.NOK, Currency.NZD, Currency.RUB, Currency.SEK, Currency.SGD };

    private View m_descriptionPanel;
    private TextView m_infoTV;

    private ViewSwitcher m_merchantPanel;
    private Spinner m_merchantSpinner;

    private TextInputLayout m_amountIL;
    private Spinner m_currencySpinner;

    private View m_actionBtn;

    /**
     * Null until setMerchants or a restored instance state supplies merchants; null keeps the
     * merchant panel in its waiting state with the action button disabled.
     */
    private ArrayList<Merchant> m_merchants;
    /**
     * Spinner position last reported by onItemSelected. It is -1 on a fresh start and is carried
     * through instance state.
     */
    private int m_merchantPositionSelected;

    private Listener m_listener;

    public static LorvaViaCardPreAuthSelectAmountFragment createFragment(String title) {
        LorvaViaCardPreAuthSelectAmountFragment f = new LorvaViaCardPreAuthSelectAmountFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        f.setArguments(args);
        return f;
    }

    /**
     * Touches the views only when getView() returns a view; otherwise the merchants just stay in
     * m_merchants. With no merchants it hides the description, shows child 0 of the switcher and
     * disables the action button. With merchants it does the reverse and gives the spinner a fresh
     * MerchantAdapter.
     */
    private void initMerchantPanel() {
        View v = getView();
        if (v != null) {
            if (m_merchants == null) {
                m_descriptionPanel.setVisibility(View.GONE);
                m_merchantPanel.setDisplayedChild(0);
                m_actionBtn.setEnabled(false);
            } else {
                m_descriptionPanel.setVisibility(View.VISIBLE);
                m_merchantPanel.setDisplayedChild(1);
                initMerchantSpinner();

                m_actionBtn.setEnabled(true);
            }
        }
    }

    private void initMerchantSpinner() {
        MerchantAdapter adapter = new MerchantAdapter(getContext(), m_merchants);
        m_merchantSpinner.setAdapter(adapter);
        m_merchantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Each selection records its position and rewrites the info text. A merchant whose
                // isDisplayNameChanged is true gets the standard text filled with only the
                // timeout; any other gets the merchant text filled with display name and timeout.
                m_merchantPositionSelected = position;
                Merchant merchant = (Merchant) adapterView.getSelectedItem();
                if (merchant.isDisplayNameChanged()) {
                    m_infoTV.setText(AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_SELECTAMOUNT_INFO_STANDARD, merchant.getTimeout()));
                } else {
                    m_infoTV.setText(AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_SELECTAMOUNT_INFO_MERCHANT, merchant.getDisplayName(), merchant.getTimeout()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Reads the selected merchant, the string form of the selected currency and the amount text,
     * then calls onAmountSelected; nothing is read when no listener is set. Empty text gives 0,
     * and text that Integer.parseInt rejects is logged and also gives 0. For example, "250" gives
     * 250 and "" gives 0.
     */
    private void onNextClicked() {
        if (m_listener != null) {
            Merchant merchant = (Merchant) m_merchantSpinner.getSelectedItem();
            String currency = m_currencySpinner.getSelectedItem().toString();
            String value = m_amountIL.getEditText().getText().toString();
            int intValue = 0;
            if (!value.isEmpty()) {
                try {
                    intValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    //should never happen
                    CommonUtils2.logWarning("Unexpected input text arrived for amount at IB Key/Debit Card/Pre-Auth/Select Amount screen. " +
                            "text=" + value);
                }
            }
            m_listener.onAmountSelected(merchant, intValue, currency);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // A fresh start has no selection yet. A re-created fragment gets its merchant list back,
        // so it does not depend on setMerchants being called again.
        if (savedInstanceState == null) {
            m_merchantPositionSelected = -1;
        } else {
            m_merchants = savedInstanceState.getParcelableArrayList(MERCHANTS);
            m_merchantPositionSelected = savedInstanceState.getInt(MERCHANT_POSITION_SELECTED);
        }
    }

    @Override
    public final View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lorvavia_card_preauth_selectamount_fragment, container, false);

        TextView titleTV = (TextView) v.findViewById(R.id.titleTextView);
        titleTV.setText(getArguments().getString(TITLE));

        m_descriptionPanel = v.findViewById(R.id.descriptionPanel);
        m_infoTV = (TextView) m_descriptionPanel.findViewById(R.id.descriptionTextView);

        m_merchantPanel = (ViewSwitcher) v.findViewById(R.id.merchantPanel);
        m_merchantSpinner = (Spinner) m_merchantPanel.findViewById(R.id.merchantSpinner);

        m_amountIL = (TextInputLayout) v.findViewById(R.id.amountHolder);
        // Any edit clears the error on the amount field by passing LorvaViaMessage.EMPTY.
        m_amountIL.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditTextErrorState(m_amountIL, LorvaViaMessage.EMPTY);
            }
        });

        m_currencySpinner = (Spinner) v.findViewById(R.id.currencySpinner);
        // The three-argument ArrayAdapter uses this one layout for both the closed spinner and its
        // dropdown rows, and each row shows the Currency's string form.
        ArrayAdapter<Currency> adapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, CURRENCIES);
        m_currencySpinner.setAdapter(adapter);

        // Hides the soft keyboard when either spinner is pressed. Returning false leaves the touch
        // to the spinner, so it still opens its list.
        View.OnTouchListener onSpinnerTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    BaseUIUtil.hideSoftKeyboard(v);
                }
                return false;
            }
        };

        m_merchantSpinner.setOnTouchListener(onSpinnerTouch);
        m_currencySpinner.setOnTouchListener(onSpinnerTouch);

        m_actionBtn = v.findViewById(R.id.actionButton);
        m_actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });

        // Applies the current merchant state to the new views, subject to the getView() check
        // inside initMerchantPanel.
        initMerchantPanel();

        return v;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // Saves the merchants and the position before the super call; onCreateGuarded reads them
        // back under the same keys.
        outState.putParcelableArrayList(MERCHANTS, m_merchants);
        outState.putInt(MERCHANT_POSITION_SELECTED, m_merchantPositionSelected);
        super.onSaveInstanceGuarded(outState);
    }

    /**
     * Shows the given error on the amount field until the next edit clears it through the text
     * watcher.
     */
    public void setAmountValidity(ErrorText errorText) {
        setEditTextErrorState(m_amountIL, errorText);
    }

    /**
     * May be called before the view exists. The list is kept and shown once a later
     * initMerchantPanel call finds a view.
     */
    public void setMerchants(ArrayList<Merchant> merchants) {
        m_merchants = merchants;
        initMerchantPanel();
    }

    public void setOnLorvaViaCardPreAuthSelectAmountFragmentListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Asks for the soft keyboard to be shown when the screen opens, so the amount can be typed at
     * once.
     */
    @Override
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    @Override
    public int getTitleTextResId() {
        return R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZE;
    }

    public interface Listener {
        void onAmountSelected(Merchant merchant, int amount, String currency);
    }

    /**
     * Spinner adapter over the merchant list. The closed spinner shows only display names, and
     * dropdown rows add the timeout and a separator line.
     */
    public static class MerchantAdapter extends BaseAdapter {

        public final LayoutInflater inflater;
        public final ArrayList<Merchant> merchants;

        public int selectedPosition;

        /**
         * selectedPosition marks the last merchant before the first change in isDisplayNameChanged
         * between neighbours. With flags true, true, false the loop stops at i = 2 and sets it to
         * 1. It stays -1 when every flag matches or there are fewer than two merchants.
         */
        public MerchantAdapter(Context context, ArrayList<Merchant> merchants) {
            this.inflater = LayoutInflater.from(context);
            this.merchants = merchants;
            selectedPosition = -1;
            if (merchants.size() >= 2) {
                for (int i = 1; i < this.merchants.size(); i++) {
                    if (this.merchants.get(i - 1).isDisplayNameChanged() != this.merchants.get(i).isDisplayNameChanged()) {
                        selectedPosition = i - 1;
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return merchants.size();
        }

        @Override
        public Object getItem(int position) {
            return merchants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView and the ViewHolder stored in its tag, so text1 is looked up only
            // once per row view.
            ViewHolder holder;
            Merchant merchant = merchants.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_spinner_dropdown_item_unified, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(merchant.getDisplayName());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            DropdownViewHolder holder;
            Merchant merchant = merchants.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.merchant_spinner_dropdown_item, parent, false);
                holder = new DropdownViewHolder();
                holder.separatorView = convertView.findViewById(R.id.separator);
                holder.nameView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.periodView = (TextView) convertView.findViewById(R.id.periodTextView);
                convertView.setTag(holder);
            } else {
                holder = (DropdownViewHolder) convertView.getTag();
            }

            // The separator shows only on the row at selectedPosition, marking where the groups
            // meet. GONE is set on every other row because recycled rows may still be showing it.
            holder.separatorView.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);

            holder.nameView.setText(merchant.getDisplayName());
            holder.periodView.setText(merchant.getTimeout());
            return convertView;
        }

        public static class ViewHolder {
            public TextView nameView;
        }

        public static class DropdownViewHolder extends ViewHolder {
            public View separatorView;
            public TextView periodView;
        }

    }

}
