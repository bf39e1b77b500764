/*
 * A spinner that shows the allocation accounts supplied by an AllocationDialogController, but
 * opens that controller's dialog instead of the spinner popup. AccountChoicerListener observes the
 * controller, where it is registered in init, and the Control singleton, where it is registered in
 * onResume and removed in onPause. Account events lead to updateAdapter, which rebuilds the
 * adapter only when the account list changed and then syncs the selection. Selection changes reach
 * the spinner as ACCOUNT_CHANGED handler messages that carry the adapter position in arg1.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatSpinner;

import account.AccountCallback;
import account.AccountSelectionListener;
import account.AccountSelectionObserver;
import account.AllocationAccount;

import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;

import common.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.StyleableIds;
import app.ids.ViewIds;

import utils.CommonUtils2;

public class AccountChoicerView extends AppCompatSpinner {

    /**
     * Message code for the listener's handler; arg1 holds the adapter position to select.
     */
    public static final int ACCOUNT_CHANGED = 1;
    /**
     * Created in every constructor with this view passed as its view, before init registers the
     * listener on it.
     */
    private final AllocationDialogController m_chooserLogic;
    private AccountAdapter m_adapter;
    /**
     * When true, onTouchEvent returns false and never opens the dialog.
     */
    private boolean m_shouldDropTouchEvents;
    private int m_mainColor;
    private boolean m_boldAppearance;
    /**
     * Zero keeps the text size from the row layout; a positive value is applied in pixels by
     * AccountAdapter.getView.
     */
    private float m_customTextSize;
    /**
     * -1 means no drop-down icon is added to the row text.
     */
    private int m_customDropDownIconResId;

    /**
     * A single shared instance, so onDone can remove a pending delayed copy before posting again.
     */
    private final Runnable UPDATE_RUNNABLE = () -> {
        updateAdapter();
        AccountChoicerHolder.updateVisibility(AccountChoicerView.this);
    };
    private final AccountChoicerListener m_accountListener;

    public class AccountChoicerListener implements AccountSelectionObserver, AccountCallback {

        /**
         * Bound to the looper of the thread that constructs the view. A position outside the
         * adapter range is ignored, for example the -1 that getPosition returns for an account not
         * in the list.
         */
        public final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ACCOUNT_CHANGED) {
                    SpinnerAdapter adapter = getAdapter();
                    if (adapter != null && msg.arg1 >= 0 && msg.arg1 < adapter.getCount()) {
                        setSelection(msg.arg1);
                    }
                }
            }
        };

        public static Handler getHandler(AccountChoicerListener listener) {
            return listener.handler;
        }

        @Override
        public void onDone() {
            // Drops any delayed retry still queued on this handler, so repeated onDone calls do
            // not stack up.
            handler.removeCallbacks(UPDATE_RUNNABLE);
            // update right away if the global account is already listed, otherwise retry later
            if (m_chooserLogic.getAccounts().contains(control().getAccount())) {
                BaseTwsPlatform.post(UPDATE_RUNNABLE);
            } else {
                handler.postDelayed(UPDATE_RUNNABLE, 1500);
            }
        }

        @Override
        public void accountSelected(AllocationAccount acc) {
            SpinnerAdapter adapter = getAdapter();
            // Acts only when the account differs from the spinner's current item, which avoids
            // re-selecting the same entry.
            if (adapter != null && !BaseUtils.equalObjects(getSelectedItem(), acc)) {
                Message message = new Message();
                message.what = ACCOUNT_CHANGED;
                // The cast relies on the adapter being the AccountAdapter set by updateAdapter; an
                // absent account gives -1, which handleMessage ignores.
                message.arg1 = ((ArrayAdapter) adapter).getPosition(acc);
                handler.sendMessage(message);
                selectedAccount(acc);
            }
        }

        @Override
        public void onAccountChanged(AllocationAccount selectedAccount) {
            // Posted rather than run inline, so the adapter is rebuilt on the platform's posting
            // thread.
            BaseTwsPlatform.post(AccountChoicerView.this::updateAdapter);
        }
    }

    public AccountAdapter adapter() {
        return m_adapter;
    }

    public void addAccounListener(AccountSelectionListener l) {
        m_chooserLogic.addListener(l);
    }

    public void allocationDisplayMode(ExpandableAllocationDisplayMode mode) {
        m_chooserLogic.setDisplayMode(mode);
    }

    public void allowedAllocIds(List<String> ids) {
        m_chooserLogic.setSelectedIds(ids);
    }

    public void changeAccount(boolean isChangeAccount) {
        m_chooserLogic.setShowDisplayModes(isChangeAccount);
    }

    public AllocationDialogController chooserLogic() {
        return m_chooserLogic;
    }

    /**
     * The context argument is not used; only the view is passed to the controller.
     */
    public AllocationDialogController createAccountChooserLogic(Context context, View view) {
        return new AllocationDialogController(view);
    }

    public int customComboTextResid() {
        // Read only when the adapter is rebuilt, so a change made through respectPrivacyMode shows
        // up at the next rebuild.
        return m_chooserLogic.getShowAllocationSummary() ? LayoutIds2.ACCOUNT_COMBO_PRIVACY : LayoutIds2.ACCOUNT_COMBO;
    }

    public void dropTouchEvents(boolean flag) {
        m_shouldDropTouchEvents = flag;
    }

    public void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        setLongClickable(false);
        m_chooserLogic.addListener(m_accountListener);
    }

    /**
     * The existing adapter gets the colour, but rows only pick it up the next time getView binds
     * them.
     */
    public void mainColor(int mainColor) {
        m_mainColor = mainColor;
        if (adapter() != null) {
            adapter().setTextColor(m_mainColor);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the controller's dialog so it does not outlive the view.
        m_chooserLogic.dismissDialog();
    }

    public void onPause() {
        control().removeAccountListener(m_accountListener);
        // An invalid selection is reset to null, so the next updateAdapterSelection falls back to
        // the global account.
        if (!AllocationAccount.isValidAccount(m_chooserLogic.getSelectedAccount())) {
            m_chooserLogic.setSelectedAccount(null);
        }
    }

    public void onResume() {
        control().addAccountListener(m_accountListener);
        updateAdapter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // While dropping, every event is declined; otherwise every event is consumed, and only
        // ACTION_UP on an enabled view opens the dialog, so the spinner's own popup is never used.
        if (m_shouldDropTouchEvents) {
            result = false;
        } else {
            result = true;
            if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
                performClick();
            }

        }
        return result;
    }

    @Override
    public boolean performClick() {
        // Replaces the spinner popup with the controller's dialog and always reports the click as
        // handled.
        showAllocationDialog();
        return true;
    }

    public static class AccountAdapter extends ArrayAdapter<AllocationAccount> {

        /**
         * A copy of the account list, used by updateAdapter to decide whether the adapter must be
         * rebuilt.
         */
        public final List<AllocationAccount> accounts;
        public int textColor;
        public float textSize;
        public final int dropDownIconResId;
        public final AccountHighlighter viewHelper;
        public boolean boldAppearance;

        public AccountAdapter(Context context, int resource, int textViewResourceId, List<AllocationAccount> allAllocations,
                int mainColor, float aTextSize, boolean aBoldAppearance, int aDropDownIconResId) {
            super(context, resource, textViewResourceId, allAllocations);
            this.accounts = new ArrayList<>(allAllocations);
            this.textColor = mainColor;
            textSize = aTextSize;
            boldAppearance = aBoldAppearance;
            viewHelper = new AccountHighlighter(context);
            dropDownIconResId = aDropDownIconResId;
        }

        public List<AllocationAccount> getAccounts() {
            return accounts;
        }

        public void setBoldAppearance2(boolean aBoldAppearance) {
            this.boldAppearance = aBoldAppearance;
        }

        public void setTextSize(float aTextSize) {
            textSize = aTextSize;
        }

        public void setTextColor(int aTextColor) {
            textColor = aTextColor;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows are bound by AccountHighlighter on top of the default ArrayAdapter
            // view.
            View result = super.getDropDownView(position, convertView, parent);
            viewHelper.bind(result, getItem(position));
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = super.getView(position, convertView, parent);
            final AllocationAccount allocation = getItem(position);
            final TextView textView = result.findViewById(ViewIds.ACCOUNT_TEXT);
            // Hidden accounts show the privacy placeholder when account names are not allowed; a
            // null item shows empty text.
            if (!control().getAllowedFeatures().allowsAccountNames() && allocation != null && allocation.isHidden()) {
                textView.setText(StringIds.PRIVACY_ACCOUNT);
            } else {
                textView.setText(allocation != null ? allocation.getDisplayAlias() : "");
            }
            if (textView instanceof PrivacyModeTextView) {
                PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) textView, allocation);
            }
            textView.setTextColor(textColor);
            // Only a positive size is applied, in pixels; 0 keeps the layout's size.
            if (textSize > 0F) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            // Bold is only ever added here; false leaves the typeface as it is.
            if (boldAppearance) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }

            // The icon goes on the right of the text, tinted with the theme's textColorPrimary and
            // padded by 4 dp, and the text view is set to wrap its content.
            if (dropDownIconResId != -1) {
                Drawable drawable = AppCompatResources.getDrawable(textView.getContext(), dropDownIconResId);
                if (drawable != null) {
                    drawable.setTint(BaseUIUtil.getThemeColor(textView.getContext(), android.R.attr.textColorPrimary));
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    textView.setCompoundDrawablePadding(BaseUIUtil.dpToPx(4));
                    textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
            return result;
        }
    }

    public static Control control() {
        return Control.getInstance();
    }

    public static AllocationAccount getSelectedAccountOrGlobal(AllocationAccount selAccount) {
        // Null falls back to the application-wide account held by Control.
        return selAccount != null ? selAccount : control().getAccount();
    }

    public void readAttributes(Context ctx, AttributeSet attrs) {
        final TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, StyleableIds.ATTRS, 0, 0);
        try {
            m_mainColor = a.getColor(StyleableIds.MAIN_COLOR, m_mainColor);
            // Read as an int and stored as a float, which getView then applies in pixels.
            m_customTextSize = a.getInt(StyleableIds.TEXT_SIZE, 0);
            m_boldAppearance = a.getBoolean(StyleableIds.BOLD_APPEARANCE, false);
            m_customDropDownIconResId = a.getResourceId(StyleableIds.DROP_DOWN_ICON, -1);
        } catch (Exception e) {
            CommonUtils2.logException(e);
        } finally {
            // The typed array is recycled even when reading fails; any exception is only logged.
            a.recycle();
        }
    }

    public void removeAccounListener(AccountSelectionListener l) {
        m_chooserLogic.removeListener(l);
    }

    public boolean respectPrivacyMode() {
        return m_chooserLogic.getShowAllocationSummary();
    }

    public AllocationAccount selectedAccount() {
        return m_chooserLogic.getSelectedAccount();
    }

    public void selectedAccount(AllocationAccount acc) {
        m_chooserLogic.setSelectedAccount(acc);
    }

    public void sendRequest(boolean isSendRequest) {
        m_chooserLogic.setShowAccountDetails(isSendRequest);
    }

    public void setBoldAppearance(boolean aBoldAppearance) {
        m_boldAppearance = aBoldAppearance;
        if (adapter() != null) {
            adapter().setBoldAppearance2(m_boldAppearance);
        }
    }

    public void setCustomtextSize(float textSize) {
        m_customTextSize = textSize;
        if (adapter() != null) {
            adapter().setTextSize(m_customTextSize);
        }
    }

    public void showAllocationDialog() {
        m_chooserLogic.showDialog();
    }

    public void showAllocations(long duration) {
        m_chooserLogic.setShowAllocMode(duration);
    }

    public void updateAdapter() {
        final List<AllocationAccount> items = m_chooserLogic.getAccounts();
        // The adapter is rebuilt when there is none, it is empty, its size differs, or it lacks an
        // item. For example, [A,B] against a new [A,C] has the same size, but containsAll fails,
        // so it is rebuilt. An empty controller list causes a rebuild on every call.
        if (getAdapter() == null || m_adapter == null || m_adapter.getCount() == 0 || m_adapter.getCount() != items.size() || !m_adapter.getAccounts().containsAll(items)) {
            m_adapter = new AccountAdapter(getContext(), customComboTextResid(), ViewIds.ACCOUNT_TEXT, items,
                    m_mainColor, m_customTextSize, m_boldAppearance, m_customDropDownIconResId);
            m_adapter.setDropDownViewResource(LayoutIds2.DROP_DOWN);
            setAdapter(m_adapter);
        }
        // Queued ACCOUNT_CHANGED messages are dropped because their positions may refer to the old
        // adapter; the selection is then recomputed from the controller.
        AccountChoicerListener.getHandler(m_accountListener).removeMessages(ACCOUNT_CHANGED);
        updateAdapterSelection();
    }

    public void updateAdapterSelection() {
        AllocationAccount alreadySelectedAccount = getSelectedAccountOrGlobal(m_chooserLogic.getSelectedAccount());
        // This expects an adapter to be set, as updateAdapter does before calling it. If the
        // chosen account is null or not listed, the first item replaces it, either through
        // switchToAllocation when display modes are shown or by setting it on the controller.
        if (adapter().getCount() > 0 && (alreadySelectedAccount == null || adapter().getPosition(alreadySelectedAccount) < 0)) { // global selected account is not contained in the list
            AllocationAccount firstAccount = adapter().getItem(0);
            if (m_chooserLogic.getShowDisplayModes() && firstAccount != null) {
                AllocationDialogController.switchToAllocation(firstAccount, m_chooserLogic.getShowAccountDetails(), getContext());
            } else {
                m_chooserLogic.setSelectedAccount(firstAccount);
            }
            CommonUtils2.logMessageWithFlag(String.format("AccountChoicerView.updateAdapter: application global account %s is out of range for displaying screen, switching to %s", alreadySelectedAccount, firstAccount), true);
            alreadySelectedAccount = firstAccount;
        }
        // This may pass null when the adapter is empty and neither an explicit nor a global
        // account exists.
        m_chooserLogic.selectAccount(alreadySelectedAccount);
    }

    public void respectPrivacyMode(boolean showAllocationSummary) {
        m_chooserLogic.setShowAllocationSummary(showAllocationSummary);
    }

    /**
     * Every constructor runs the same steps. The theme colour is set before init so that
     * readAttributes can use it as the fallback for MAIN_COLOR.
     */
    public AccountChoicerView(Context context) {
        super(context);
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        m_shouldDropTouchEvents = false;
        m_mainColor = BaseUIUtil.getThemeColorForView(this, AttrIds.MAIN_COLOR);
        m_accountListener = new AccountChoicerListener();
        init(context, null);
    }

    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        m_shouldDropTouchEvents = false;
        m_mainColor = BaseUIUtil.getThemeColorForView(this, AttrIds.MAIN_COLOR);
        m_accountListener = new AccountChoicerListener();
        init(context, attrs);
    }

    public AccountChoicerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        m_shouldDropTouchEvents = false;
        m_mainColor = BaseUIUtil.getThemeColorForView(this, AttrIds.MAIN_COLOR);
        m_accountListener = new AccountChoicerListener();
        init(context, attrs);
    }
}
