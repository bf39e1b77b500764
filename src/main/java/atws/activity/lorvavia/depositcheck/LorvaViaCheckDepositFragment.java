package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.content.res.AppCompatResources;

import directdebit.DirectDebitAccount;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import app.validation.ErrorText;

import com.google.android.material.textfield.TextInputLayout;

import java.text.NumberFormat;
import java.text.ParseException;

import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * UI for check deposit.
 * Consists of:
 *  - selection of target accounts
 *  - amount field (this fragment doesn't enforces amount validation)
 *  - two check pictures
 */
public class LorvaViaCheckDepositFragment extends LorvaViaBaseFragment {

    private static final String CHECK_BACK_VALIDITY = "LorvaViaCheckDepositFragment.checkBackValidity";
    private static final String CHECK_FRONT_VALIDITY = "LorvaViaCheckDepositFragment.checkFrontValidity";
    private static final String ACCOUNT_SELECTED = "LorvaViaCheckDepositFragment.accountSelected";
    private static final String ACCOUNT_DEFAULT = "LorvaViaCheckDepositFragment.accountDefault";
    private static final String ACCOUNTS = "LorvaViaCheckDepositFragment.accounts";
    private final CheckPhotoHolder m_checkBack = new CheckPhotoHolder();
    private final CheckPhotoHolder m_checkFront = new CheckPhotoHolder();
    // Listener to user interaction with the fragment.
    private DepositListener m_listener;
    // number format for parsing amount text (decimal format).
    private final NumberFormat m_numberFormat = NumberFormat.getInstance(NumberUtils.locale);
    // Submit button.
    private Button m_submitBtn;
    // Checkbox to change default account to selected.
    private final DefaultAccountHolder m_defaultAccount = new DefaultAccountHolder();
    // Widget to get account selection
    private final AccountSelector m_accountSelector = new AccountSelector();
    // Input layout of the amount field
    private TextInputLayout m_amountIL;
    // Holder of the deposit limit button visibility
    private final LimitButtonHolder m_depositLimit = new LimitButtonHolder();

    public static LorvaViaCheckDepositFragment createFragment(DirectDebitAccount[] accounts,
                                                           String defaultAccountId) {
        LorvaViaCheckDepositFragment f = new LorvaViaCheckDepositFragment();
        Bundle args = createBundle(0);
        args.putParcelableArray(ACCOUNTS, accounts);
        // ACCOUNT_DEFAULT is written only when an id is given and the array is not empty;
        // otherwise readers fall back to their own default.
        if (defaultAccountId != null && accounts.length > 0) {
            // Scans from the last account down to index 1; if no account matches, the loop stops
            // at 0, so the first account becomes the default even when the id is absent. With
            // three accounts and a match at index 1, defaultPos ends as 1.
            int defaultPos = accounts.length - 1;
            while (defaultPos > 0) {
                if (accounts[defaultPos].getAccountId().equals(defaultAccountId)) {
                    break;
                }
                defaultPos--;
            }
            args.putInt(ACCOUNT_DEFAULT, defaultPos);
        }
        f.setArguments(args);
        return f;
    }

    private void onSubmitClicked() {
        if (m_listener != null) {
            DirectDebitAccount selected = m_accountSelector.getSelectedAccount();
            double amount;
            try {
                // An unparsable amount is passed on as NaN instead of aborting; the listener is
                // expected to validate it. Parsing uses the locale of NumberUtils, so the decimal
                // separator follows that locale.
                amount = m_numberFormat.parse(m_amountIL.getEditText().getText().toString()).doubleValue();
            } catch (ParseException e) {
                CommonUtils2.logErrorMessage(e.getMessage());
                amount = Double.NaN;
            }
            // This is the position ticked as default, not the spinner selection; -1 means no
            // default was chosen, so null is passed to the listener.
            int selectedPos = m_defaultAccount.getDefaultPosition();
            String selectedAccountId = selectedPos >= 0 ? m_accountSelector.getAccount(selectedPos).getAccountId() : null;
            m_listener.onSubmit(selected, amount, selectedAccountId);
        }
    }

    /**
     * @param err error state of the amount field.
     */
    public void isAmountValid(ErrorText err) {
        setEditTextErrorState(m_amountIL, err);
    }

    /**
     * @param isValid if back check side valid.
     */
    public void isCheckBackValid(boolean isValid) {
        m_checkBack.setValid(isValid);
    }

    /**
     * @param isValid if front check side valid.
     */
    public void isCheckFrontValid(boolean isValid) {
        m_checkFront.setValid(isValid);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        Parcelable[] accountParcels = getArguments().getParcelableArray(ACCOUNTS);
        // The parcelable array is copied into a typed array because the bundle returns
        // Parcelable[], which cannot be cast to DirectDebitAccount[].
        DirectDebitAccount[] accounts = DirectDebitAccount.CREATOR.newArray(accountParcels.length);
        System.arraycopy(accountParcels, 0, accounts, 0, accountParcels.length);
        Drawable defaultDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tws_camera);
        m_checkFront.setLabels(defaultDrawable,
                getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_FRONT),
                getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_FRONT_RETAKE));
        m_checkBack.setLabels(defaultDrawable,
                getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_BACK),
                getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_BACK_RETAKE));
        // On first creation the default account is also the initially selected one, so the default
        // checkbox starts checked.
        if (savedInstanceState == null) {
            int defaultAccountPos = getArguments().getInt(ACCOUNT_DEFAULT, 0);
            m_defaultAccount.init(defaultAccountPos, defaultAccountPos);
            // On first creation the limit button visibility is set from the default account;
            // after restore it is set from the restored selection.
            m_depositLimit.updateVisibility(accounts[defaultAccountPos].getAccountName());
            m_accountSelector.setAccounts(accounts, defaultAccountPos);
        } else {
            // After restore, -1 is clamped to 0 by setAccounts, so a missing saved selection shows
            // the first account.
            int defaultAccountPos = savedInstanceState.getInt(ACCOUNT_SELECTED, -1);
            m_defaultAccount.init(savedInstanceState.getInt(ACCOUNT_DEFAULT, -1), defaultAccountPos);
            m_accountSelector.setAccounts(accounts, defaultAccountPos);
            m_depositLimit.updateVisibility(
                    m_accountSelector.getAccount(m_accountSelector.getSelectedPosition()).getAccountName());
            // Validity defaults to true when missing, matching a fresh holder.
            m_checkFront.setValid(savedInstanceState.getBoolean(CHECK_FRONT_VALIDITY, true));
            m_checkBack.setValid(savedInstanceState.getBoolean(CHECK_BACK_VALIDITY, true));
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.lorvavia_check_deposit_fragment, container, false);
        m_defaultAccount.bind(content.findViewById(R.id.defaultCheckbox));
        m_depositLimit.bind(content.findViewById(R.id.limitButton), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    DirectDebitAccount selected = m_accountSelector.getSelectedAccount();
                    m_listener.onLimitClicked(selected);
                }
            }
        });
        // Must run after the default checkbox and limit button are bound, because binding the
        // spinner can fire the selection callback that updates both holders.
        m_accountSelector.bind(content.findViewById(R.id.accountPanel), m_defaultAccount, m_depositLimit);
        m_amountIL = content.findViewById(R.id.amountHolder);
        m_checkFront.bind(content.findViewById(R.id.checkFrontImage),
                content.findViewById(R.id.checkFrontButton),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m_listener != null) {
                            m_listener.onCheckFrontClicked();
                        }
                    }
                });
        m_checkBack.bind(content.findViewById(R.id.checkBackImage),
                content.findViewById(R.id.checkBackButton),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m_listener != null) {
                            m_listener.onCheckBackClicked();
                        }
                    }
                });
        m_submitBtn = content.findViewById(R.id.actionButton);
        m_submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });
        return content;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Bitmaps and labels are kept across view recreation and dropped only when the fragment
        // itself is destroyed.
        m_checkFront.clearResources();
        m_checkBack.clearResources();
    }

    @Override
    public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        // Views are released here while holder state survives, so the next bind restores the
        // bitmap, validity and visibility.
        m_checkFront.unbind();
        m_checkBack.unbind();
        m_defaultAccount.unbind();
        m_depositLimit.unbind();
        m_accountSelector.release();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putInt(ACCOUNT_DEFAULT, m_defaultAccount.getDefaultPosition());
        // Read from the spinner while it is bound, otherwise from the last stored position.
        outState.putInt(ACCOUNT_SELECTED, m_accountSelector.getSelectedPosition());
        outState.putBoolean(CHECK_FRONT_VALIDITY, m_checkFront.isValid());
        outState.putBoolean(CHECK_BACK_VALIDITY, m_checkBack.isValid());
    }

    /**
     * @param bitmap to set as picture of check back side.
     */
    public void setCheckBack(Bitmap bitmap) {
        m_checkBack.setBitmap(bitmap);
    }

    public void setCheckFront(Bitmap bitmap) {
        m_checkFront.setBitmap(bitmap);
    }

    /**
     * @param l callback to interaction with the fragment.
     */
    public void setOnLorvaViaCheckDepositFragmentListener(DepositListener l) {
        m_listener = l;
    }

    @Override
    public int getTitleTextResId() {
        return R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE;
    }

    /**
     * Callback for interaction with the fragment.
     */
    public interface DepositListener {
        /**
         * Fired when user clicks to retake back side of the check.
         */
        void onCheckBackClicked();

        /**
         * Fired to retake front side of the check.
         */
        void onCheckFrontClicked();

        /**
         * Fired when user clicks submit with provided amount, selected account.
         *
         * @param account        to be selected.
         * @param amount         to be deposited.
         * @param anotherDefault id of the account chosen as default, null if none is chosen.
         */
        void onSubmit(DirectDebitAccount account, double amount, String anotherDefault);

        /**
         * Fired when user clicks on limit button.
         *
         * @param selectedAccount to show limit for.
         */
        void onLimitClicked(DirectDebitAccount selectedAccount);
    }

    /**
     * Adapter for accounts in direct debit. Formats accounts with DirectDebitAccount.getDisplayName().
     */
    public static class AccountAdapter extends BaseAdapter {
        private final DirectDebitAccount[] accounts;
        private final LayoutInflater inflater;

        public AccountAdapter(Context context, DirectDebitAccount[] accounts) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.accounts = accounts;
        }

        @Override
        public int getCount() {
            return accounts.length;
        }

        @Override
        public DirectDebitAccount getItem(int position) {
            return accounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as-is, so every row must come from the same TextView
            // layout.
            TextView view;
            if (convertView != null) {
                view = (TextView) convertView;
            } else {
                view = (TextView) inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
            }
            DirectDebitAccount account = getItem(position);
            view.setText(account.getDisplayName());
            return view;
        }
    }

    /**
     * Holder of bitmap of one side of the check.
     */
    public static class CheckPhotoHolder {
        private Bitmap bitmap;
        private Button button;
        // Image cue to make a picture
        private Drawable drawable;
        private ImageButton imageButton;
        // true if check side invalid, otherwise valid.
        private boolean invalid;
        // Text cue to make picture
        private CharSequence text;
        // Text cue to retake picture.
        private CharSequence retakeText;

        private void showDrawable() {
            imageButton.setImageDrawable(drawable);
            button.setText(text);
        }

        private void showBitmap() {
            imageButton.setImageBitmap(bitmap);
            button.setText(retakeText);
        }

        /**
         * The activated state of the image button marks an invalid side; it is applied again only
         * when a view is bound.
         */
        public void setValid(boolean valid) {
            invalid = !valid;
            if (imageButton != null) {
                imageButton.setActivated(invalid);
            }
        }

        /**
         * @return true if side has valid picture (even if bitmap is null).
         */
        public boolean isValid() {
            return !invalid;
        }

        public void setLabels(Drawable d, CharSequence text, CharSequence retakeText) {
            this.drawable = d;
            this.text = text;
            this.retakeText = retakeText;
        }

        /**
         * Binds to views and makes them representing bitmap value and validation state.
         *
         * @param imageButton image button with drawable
         * @param button      button with text
         * @param listener    to both views. Same callback is triggered
         */
        public void bind(ImageButton imageButton, Button button, View.OnClickListener listener) {
            this.imageButton = imageButton;
            this.imageButton.setOnClickListener(listener);
            this.imageButton.setActivated(invalid);
            this.button = button;
            this.button.setOnClickListener(listener);
            // A null bitmap shows the camera cue and the take text; a bitmap shows the picture and
            // the retake text.
            if (bitmap == null) {
                showDrawable();
            } else {
                showBitmap();
            }
        }

        public void clearResources() {
            drawable = null;
            text = null;
            retakeText = null;
            bitmap = null;
        }

        /**
         * Unbinds from views that are unbound, e.g. when view of fragment destroyed.
         */
        public void unbind() {
            imageButton = null;
            button = null;
        }

        /**
         * Update UI to show bitmap where requested.
         *
         * @param bitmap to show. null shows the picture cue again.
         */
        public void setBitmap(Bitmap bitmap) {
            // Clearing a side that already has no bitmap leaves the views untouched.
            if (bitmap == null) {
                if (this.bitmap != null) {
                    if (imageButton != null) {
                        showDrawable();
                    }
                    this.bitmap = null;
                }
            } else {
                this.bitmap = bitmap;
                if (imageButton != null) {
                    showBitmap();
                }
            }
        }
    }

    /**
     * Selects the target account: a spinner for several accounts, a text for a single one.
     */
    public static class AccountSelector {
        // Accounts to be select from
        private DirectDebitAccount[] accounts;
        // Last chosen position.
        private int selectedPosition;
        // Account selector spinner.
        private Spinner spinner;
        // Single account shown when there is nothing to select.
        private DirectDebitAccount fixedAccount;

        /**
         * @param position of account
         * @return account in position.
         */
        public DirectDebitAccount getAccount(int position) {
            return accounts[position];
        }

        /**
         * With a single account there is no spinner, and the fixed account is returned instead.
         */
        public DirectDebitAccount getSelectedAccount() {
            return spinner != null ? (DirectDebitAccount) spinner.getSelectedItem() : fixedAccount;
        }

        public int getSelectedPosition() {
            return spinner != null ? spinner.getSelectedItemPosition() : selectedPosition;
        }

        /**
         * @param accounts     to be selected from.
         * @param fixedIndex   index to be selected by default.
         */
        public void setAccounts(DirectDebitAccount[] accounts,
                                int fixedIndex) {
            this.accounts = accounts;
            // Negative indexes, such as a missing saved value, are clamped to 0.
            selectedPosition = Math.max(fixedIndex, 0);
        }

        /**
         * @param viewSwitcher    to bind views to.
         *                        It should have two children: Spinner and TextView, first is default.
         * @param defaultAccount  holder with selector for default account.
         * @param depositLimitBtn holder with visibility of deposit limit.
         */
        public void bind(ViewSwitcher viewSwitcher, final DefaultAccountHolder defaultAccount,
                         final LimitButtonHolder depositLimitBtn) {
            // With two or more accounts a spinner is shown along with the default checkbox; with a
            // single account the checkbox is hidden because there is nothing to choose between.
            if (accounts.length > 1) {
                defaultAccount.show();
                fixedAccount = null;
                // select spinner view.
                viewSwitcher.setDisplayedChild(0);
                spinner = (Spinner) viewSwitcher.getChildAt(0);
                final AccountAdapter adapter = new AccountAdapter(viewSwitcher.getContext(), accounts);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectedPosition = position;
                        defaultAccount.updateSelection(position);
                        DirectDebitAccount selectedAccount = getAccount(position);
                        depositLimitBtn.updateVisibility(selectedAccount.getAccountName());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spinner.setAdapter(adapter);
                // Setting the adapter and selection fires onItemSelected, which syncs the checkbox
                // and limit button with the restored position.
                spinner.setSelection(selectedPosition);
            } else {
                defaultAccount.hide();
                // select text view (secondary), it has no listeners.
                spinner = null;
                viewSwitcher.setDisplayedChild(1);
                // The array must not be empty here, otherwise this index fails.
                fixedAccount = accounts[0];
                ((TextView) viewSwitcher.getChildAt(1)).setText(fixedAccount.getDisplayName());
            }
        }

        /**
         * Remove attachment to UI views.
         */
        public void release() {
            spinner = null;
        }
    }

    /**
     * Stores checkbox state of selection to be default.
     */
    public static class DefaultAccountHolder {
        // Checkbox for account selector.
        private CheckBox checkBox;
        // last selected account as default.
        private int defaultPosition = -1;
        // last selected account in selector.
        private int selectedPosition = 0;
        // Visibility state to apply to checkbox in view
        private int visibility = View.VISIBLE;

        /**
         * Show checkbox view.
         */
        public void show() {
            visibility = View.VISIBLE;
            if (checkBox != null) {
                checkBox.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hide checkbox view.
         */
        public void hide() {
            visibility = View.GONE;
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
        }

        public int getDefaultPosition() {
            return defaultPosition;
        }

        /**
         * Initializes default position and selected position.
         *
         * @param defaultPos  to be chosen as default.
         * @param selectedPos which is selected in selector.
         */
        public void init(int defaultPos, int selectedPos) {
            defaultPosition = defaultPos;
            selectedPosition = selectedPos;
        }

        /**
         * Bind to view, applies visibility and listens updates and reflects in UI.
         * Checked when the selected account is the default one.
         *
         * @param checkBox to apply.
         */
        public void bind(CheckBox checkBox) {
            this.checkBox = checkBox;
            checkBox.setVisibility(visibility);
            // The box is checked only when the shown account is the stored default.
            checkBox.setChecked(defaultPosition == selectedPosition);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking clears the default only if it points at the current selection;
                    // updateSelection re-checks programmatically, so this listener also runs for
                    // selection changes.
                    if (isChecked) {
                        defaultPosition = selectedPosition;
                    } else if (defaultPosition == selectedPosition) {
                        defaultPosition = -1;
                    }
                }
            });
        }

        /**
         * Unbind from view, when view destroyed.
         */
        public void unbind() {
            this.checkBox = null;
        }

        /**
         * Stores recently chosen selection and checks the checkbox if it is the default.
         *
         * @param position recently chosen.
         */
        public void updateSelection(int position) {
            selectedPosition = position;
            if (checkBox != null) {
                checkBox.setChecked(defaultPosition == position);
            }
        }
    }

    /**
     * Holds the button state.
     */
    public static class LimitButtonHolder {
        private int visibility = View.VISIBLE;
        private TextView textView;

        /**
         * Binds to textview, applies initial button visibility.
         *
         * @param limitButton to apply visibility.
         * @param listener    to fire when button is clicked.
         */
        public void bind(TextView limitButton, View.OnClickListener listener) {
            this.textView = limitButton;
            limitButton.setVisibility(visibility);
            this.textView.setOnClickListener(listener);
        }

        public void unbind() {
            this.textView = null;
        }

        /**
         * If accountName is null, then the button is hidden, otherwise visible.
         *
         * @param accountName to show limit of.
         */
        public void updateVisibility(String accountName) {
            // A null account name hides the limit button; the state is kept so a later bind can
            // apply it.
            this.visibility = accountName == null ? View.GONE : View.VISIBLE;
            if (textView != null) {
                this.textView.setVisibility(this.visibility);
            }
        }
    }
}
