/*
 * Shows allocation accounts as a flat RecyclerView list of account rows whose look depends on an
 * operation mode. getTopLevelItems lifts the children of each group into the list,
 * onCreateViewHolder builds only child rows, and onBindViewHolder hands each item to
 * AllocationViewHolder.bind together with whether it equals the base selection. Row clicks go
 * through setSelection, which in set-default mode only reports the item and otherwise updates the
 * base selection. Changing the mode or selectedAccount rebinds every row through refreshAll,
 * because bind reads both fields directly.
 */
package account.sheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import account.AllocationAccount;

import atws.shared.account.AccountOperationMode;
import atws.shared.account.AllocationDetailsItem;
import atws.shared.account.ExpandableAccountItem;
import atws.shared.account.ExpandableAllocationBaseItem;
import atws.shared.account.ExpandableAllocationListAdapter;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import common.BaseUtils;

import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import app.resources.AndroidResources;

import account.sheet.AccountSelectorButton;

import utils.CommonUtils2;

public class AccountAllocationAdapter extends ExpandableAllocationListAdapter {

    /**
     * Account compared against each row in bind; it drives the row highlight and state icon in
     * set-default mode and the default badge in select mode.
     */
    @Nullable
    public AllocationAccount selectedAccount;
    /**
     * Starts in SELECT_ACCOUNT; change it through setOperationMode so that visible rows are
     * rebound.
     */
    public AccountOperationMode operationMode = AccountOperationMode.SELECT_ACCOUNT;

    /**
     * The base class receives the initial selection and the expansion settings, while
     * selectedAccount is kept here separately and may be null.
     */
    public AccountAllocationAdapter(final List<AllocationDetailsItem> allocations, final AllocationAccount initialSelection, final @Nullable AllocationAccount selectedAccount, Runnable runnable, final List<String> initialExpanded, final boolean preserveExpansion) {
        super(allocations, initialSelection, runnable, initialExpanded, preserveExpansion);
        this.selectedAccount = selectedAccount;
    }

    @Override
    public List<? extends ExpandableAllocationBaseItem> getTopLevelItems() {
        // Flattens one level: a group with children is replaced by those children in order, and an
        // item without children is kept. Example: [A with a1, a2; B] becomes [a1, a2, B].
        // Grandchildren are not lifted.
        final List<? extends ExpandableAllocationBaseItem> tl = super.getTopLevelItems();
        final List<ExpandableAllocationBaseItem> ret = new ArrayList<>();
        for (final ExpandableAllocationBaseItem item : tl) {
            if (!CommonUtils2.isEmptyCollection(item.getChildren())) {
                ret.addAll(item.getChildren());
            } else {
                ret.add(item);
            }
        }
        return ret;
    }

    public class AllocationViewHolder extends RecyclerView.ViewHolder {

        public final View rowView;
        public final PrivacyModeTextView titleView;
        public final PrivacyModeTextView subtitleView;
        public final ImageView selectedIcon;
        public final ImageView defaultBadge;
        public final ImageView stateIcon;
        public TextView headerView;

        public AllocationViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            titleView = (PrivacyModeTextView) rowView.findViewById(ViewIds.account_title);
            subtitleView = (PrivacyModeTextView) rowView.findViewById(ViewIds.account_subtitle);
            selectedIcon = (ImageView) rowView.findViewById(ViewIds.selected_icon);
            defaultBadge = (ImageView) rowView.findViewById(ViewIds.default_badge);
            stateIcon = (ImageView) rowView.findViewById(ViewIds.state_icon);
            // The listener is bound once per holder, and the row's item is looked up at click time
            // because recycling changes which item a holder shows.
            itemView.setOnClickListener(this::onRowClicked);
        }

        private void onRowClicked(final View view) {
            // The current adapter position is resolved through getItemAt, the same lookup that
            // onBindViewHolder uses.
            final ExpandableAccountItem item = (ExpandableAccountItem) getItemAt(getBindingAdapterPosition());
            setSelection(item);
        }

        public void bind(final ExpandableAccountItem item, final boolean isSelected) {

            final boolean isSelectMode = AccountAllocationAdapter.this.operationMode == AccountOperationMode.SELECT_ACCOUNT;
            final boolean isSetDefaultMode = AccountAllocationAdapter.this.operationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT;
            // Two separate notions meet here: isSelected is the base adapter's selection, while
            // isSelectedAccount compares the row with this adapter's selectedAccount field.
            final boolean isSelectedAccount = BaseUtils.equalObjects(item.getAccount(), selectedAccount);

            AccountSelectorButton.AccountTextBinder.applyAccountTexts(titleView, subtitleView, item.getAccount(), !isPreserveExpansion());

            // Select mode highlights the current selection, and set-default mode highlights the
            // row matching selectedAccount. Example: in set-default mode, a row that is the base
            // selection but not selectedAccount stays unhighlighted.
            rowView.setSelected((isSelectMode && isSelected) || (isSetDefaultMode && isSelectedAccount));
            BaseUIUtil.setVisible(selectedIcon, isSelectMode && isSelected);
            BaseUIUtil.setInvisible(defaultBadge, isSelectMode && isSelectedAccount);

            // The state icon comes from findViewById, so a layout without it leaves the field null
            // and this step is skipped.
            if (stateIcon != null) {
                stateIcon.setImageResource(isSelectedAccount ? DrawableIds.state_selected : DrawableIds.state_unselected);
                BaseUIUtil.setVisible(stateIcon, isSetDefaultMode);
            }

            final boolean isPending = item.getAccount().isPending();
            // The header is looked up lazily, the first time a pending account is bound to this
            // holder, and is then reused.
            if (isPending && headerView == null) {
                headerView = (TextView) rowView.findViewById(ViewIds.pending_header);
                headerView.setText(AndroidResources.getString(StringIds.pending_account));
            }
            // Because holders are recycled, a holder that once showed a pending account must hide
            // the header again for a non-pending one.
            if (headerView != null) {
                headerView.setVisibility(isPending ? View.VISIBLE : View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is used as an index into the item type enum. Only CHILD builds a row, any other
        // type throws, and an index outside the enum range fails in the array lookup.
        switch (ExpandableAllocationBaseItem.ExpandableAllocationItemType.values()[viewType]) {
            case CHILD:
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final View view = inflater.inflate(LayoutIds2.account_allocation_item, parent, false);
                // Without preserved expansion, the title is put into NORMAL privacy display mode,
                // and only if the inflated view really is a PrivacyModeTextView.
                if (!isPreserveExpansion()) {
                    final TextView tv = (TextView) view.findViewById(ViewIds.account_title);
                    if (tv instanceof PrivacyModeTextView) {
                        PrivacyModeTextView pmtv = (PrivacyModeTextView) tv;
                        pmtv.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
                    }
                }
                return new AllocationViewHolder(view);
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Selection is decided by equals against the base selection, so an equal but distinct item
        // instance also counts as selected.
        final ExpandableAccountItem item = (ExpandableAccountItem) getItemAt(position);
        ((AllocationViewHolder) holder).bind(item, item.equals(getSelection()));
    }

    @Override
    public void setSelection(ExpandableAccountItem item) {
        // In set-default mode a click only reports the item through notifySelected, and the base
        // selection stays as it was.
        if (operationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
            notifySelected(item);
        } else {
            super.setSelection(item);
        }
    }

    public void setOperationMode(AccountOperationMode mode) {
        operationMode = mode;
        refreshAll();
    }

    public AllocationAccount getSelectedAccount() {
        return selectedAccount;
    }

    public void setSelectedAccount(@Nullable AllocationAccount selectedAccount) {
        this.selectedAccount = selectedAccount;
        refreshAll();
    }

    public void selectAccount(final AllocationAccount account) {
        if (account != null) {
            // A null account is ignored. Otherwise the matching item is found with
            // findInitialSelection and passed through setSelection, so the current mode still
            // decides what happens.
            ExpandableAccountItem item = findInitialSelection(account);
            setSelection(item);
        }
    }

    public void refreshAll() {
        // Notifies each position from 0 to getItemCount() - 1 separately; with three items,
        // positions 0, 1 and 2 are rebound.
        IntStream.range(0, getItemCount()).forEach(this::notifyItemChanged);
    }
}
