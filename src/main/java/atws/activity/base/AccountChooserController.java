/*
 * Builds the account chooser inside a fragment's container and passes the user's picks to a
 * selector helper and to the fragment's watermark. attachView must run first: it finds the
 * container, creates the item listener and the selector helper, shows the chooser, and, when
 * allocations are supported, subscribes a listener that posts showChooser again each time
 * allocation data changes. showChooser creates the choicer holder once, reconfigures it on every
 * call, and ends with syncSelectedAccount, which moves the spinner to the current account.
 * detachView destroys the helper and unsubscribes, while onPause and onResume forward to the
 * holder only once it exists.
 */
package atws.activity.base;

import account.AllocationAccount;
import account.AllocationDataHolder;
import account.AllocationDataListener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.BaseUIUtil;

import compliance.AccountChooserView;

import control.Control;

import app.ids.AttrIds;
import app.ids.ViewIds;

import java.util.Collections;
import java.util.List;

/**
 * Renders the account choicer and responds to the user selecting/changing account.
 */
public class AccountChooserController {
    /**
     * Created in attachView; the item listener calls setAccount on it for each resolved pick.
     */
    public AccountChooserView _selectorHelper;
    public SharedBaseFragment _fragment;
    public LinearLayout _chooserContainer;
    /**
     * Null until showChooser first finds the chooser can be shown. onPause and onResume check for
     * null, but syncSelectedAccount reads it without a check, so it must only run after the holder
     * has been created.
     */
    public AccountChoicerHolder _accountChoicer;
    /**
     * Allocation data subscription. It is null when allocations are not supported, and detachView
     * checks for that before unsubscribing.
     */
    public AllocationDataListener _chooserLogic;
    /**
     * Handed to the choicer on every showChooser call.
     */
    public final boolean _respectPrivacyMode;
    /**
     * Kept in a field so syncSelectedAccount can detach and reattach this same listener.
     */
    public AdapterView.OnItemSelectedListener _itemSelectedListener;

    public AccountChooserController(SharedBaseFragment fragment, boolean respectPrivacyMode) {
        _fragment = fragment;
        _respectPrivacyMode = respectPrivacyMode;
    }

    /**
     * Creates the choicer on first use and refreshes its state.
     */
    public void showChooser() {
        // The same empty list goes to canExpandAccountsFor and to the choicer's allowed ids, so
        // both apply the same restriction.
        List<String> allowedAllocIds = Collections.emptyList();
        // When accounts can't be expanded for the primary chooser, nothing is created or updated,
        // and an existing choicer keeps its last state.
        boolean showWrapper = Control.getInstance().getAllocationDataHolder().canExpandAccountsFor(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER, allowedAllocIds);
        if (showWrapper) {
            // Created and attached only once; later calls reuse it, so _chooserContainer must
            // already have been set by attachView.
            if (_accountChoicer == null) {
                final FragmentActivity activity = _fragment.getActivity();
                _accountChoicer = AccountChoicerHolder.createWithTrailing(activity, _fragment.accountSelectorLayout(), false, true, BaseUIUtil.getThemeColor(activity, AttrIds.accountChooserColor), true);
                _accountChoicer.attachTo(_chooserContainer);
            }
            AccountChoicerView accountChoicer = _accountChoicer.getAccountChoicer();
            // The same 130L flags are passed to getAccountsByFlags below, so the shown allocations
            // and the count check use one filter.
            accountChoicer.showAllocations(130L);
            accountChoicer.changeAccount(true);
            accountChoicer.respectPrivacyMode(_respectPrivacyMode);
            // A selection is set here only when more than one account matches those flags; with
            // one or none, no explicit selection is made before the sync.
            if (AllocationDataHolder.getAccountsByFlags(130L).size() > 1) {
                // fall back to all accounts when the current account is not an allocation account
                AllocationAccount selected = Control.getInstance().getAccount();
                // Example: no current account, or a current account that is not an allocation
                // type, both lead to allAccount being selected.
                if (selected == null || !selected.isAccountAllocationType()) {
                    selected = AllocationAccount.allAccount;
                }
                accountChoicer.selectedAccount(selected);
            }
            accountChoicer.allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
            accountChoicer.allowedAllocIds(allowedAllocIds);
            accountChoicer.setOnItemSelectedListener(_itemSelectedListener);
            // Runs on every refresh, so the shown selection follows Control's current account
            // after data changes too.
            syncSelectedAccount();
        }
    }

    /**
     * Sets the container and listener that showChooser and syncSelectedAccount depend on, so it
     * must run before either of them.
     */
    public void attachView(View parentView) {
        _chooserContainer = (LinearLayout) parentView.findViewById(ViewIds.accountChooserContainer);

        _itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View v, int position, long id) {
                // The listener is installed only after the holder exists, so the holder read
                // through the static accessor is present here.
                AccountChoicerView accountChoicer = getChoicer(AccountChooserController.this).getAccountChoicer();
                final Object obj = accountChoicer.getItemAtPosition(position);
                // Items can be AllocationAccount objects or other values. Other values are looked
                // up by their toString as an account name, and when the lookup gives null,
                // setAccount is skipped.
                AllocationAccount sAccount = obj instanceof AllocationAccount ? (AllocationAccount) obj : AllocationDataHolder.findAccountByName(obj.toString());
                if (sAccount != null) {
                    getSelectorHelper(AccountChooserController.this).setAccount(sAccount);
                }
                // Runs even when no account was resolved.
                getFragment(AccountChooserController.this).setWatermark();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        };
        // The container, listener and selector helper must be assigned before this call, because
        // showChooser attaches to the container and installs the listener, which the selection it
        // syncs may call at once.
        _selectorHelper = new AccountChooserView(parentView, null);
        showChooser();
        // Without allocation support, no data listener exists and the chooser is shown only by the
        // call above.
        if (Control.getInstance().getAllowedFeatures().supportsAllocations()) {
            _chooserLogic = new AllocationDataListener("AccountChooserLogic") {
                private void refreshChooser() {
                    showChooser();
                }

                @Override
                public void onAllocationDataChanged() {
                    // The refresh is posted through the platform instead of running inside the
                    // data callback.
                    BaseTwsPlatform.post(this::refreshChooser);
                }
            };

            _chooserLogic.subscribe();
        } else {
            _chooserLogic = null;
        }
    }

    /**
     * Releases only the helper and the data subscription; the choicer holder and the fields are
     * left as they are.
     */
    public void detachView() {
        if (_selectorHelper != null) {
            _selectorHelper.destroy();
        }
        if (_chooserLogic != null) {
            _chooserLogic.unsubscribe();
        }
    }

    public void onPause() {
        if (_accountChoicer != null) {
            _accountChoicer.pause();
        }
    }

    public void onResume() {
        if (_accountChoicer != null) {
            _accountChoicer.resume();
        }
    }

    public final void syncSelectedAccount() {
        final AccountChoicerView chooser = _accountChoicer.getAccountChoicer();
        final AllocationAccount selected = Control.getInstance().getAccount();

        // The adapter is refreshed first so the count and items below reflect the current
        // accounts.
        chooser.updateAdapter();

        if (selected != null) {
            // The listener is off while the selection is reset to position 0, so that reset is not
            // reported to the selector helper as a pick.
            chooser.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) null);
            chooser.setSelected(false);
            chooser.setSelection(0, false);
            chooser.setOnItemSelectedListener(_itemSelectedListener);

            // Linear scan using equals. Example: items [A, B, C] with current account B calls
            // setSelection(1) while the listener is attached. If the current account is not in the
            // list, the selection stays at 0.
            final int cnt = chooser.getCount();
            for (int i = 0; i < cnt; i++) {
                if (chooser.getItemAtPosition(i).equals(selected)) {
                    chooser.setSelection(i);
                    break;
                }
            }
        }
        // Runs whether or not there is a current account.
        chooser.updateAdapterSelection();
    }

    /**
     * Static accessors used by the anonymous item listener to reach the controller's fields.
     */
    public static AccountChoicerHolder getChoicer(AccountChooserController accountChooserController) {
        return accountChooserController._accountChoicer;
    }

    public static AccountChooserView getSelectorHelper(AccountChooserController accountChooserController) {
        return accountChooserController._selectorHelper;
    }

    public static SharedBaseFragment getFragment(AccountChooserController accountChooserController) {
        return accountChooserController._fragment;
    }
}
