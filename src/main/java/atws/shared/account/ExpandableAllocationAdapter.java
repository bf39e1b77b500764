/*
 * Binds the allocation tree to a RecyclerView with three row kinds. Group rows toggle their item's
 * expansion and redraw the list. Account rows report a click as the selection and show pending and
 * selected state. Fetch-data rows subscribe the refresh callback for an account's sub-accounts
 * each time they are bound. onCreateViewHolder reads the view type as an ordinal of the item type,
 * and onBindViewHolder casts the holder by the item's type, so the two must agree. reloadAccounts
 * drops those subscriptions.
 */
package atws.shared.account;

import account.AllocationAccount;
import account.AllocationDataRequestManager;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ids.DrawableIds;
import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;

/**
 * Account selection adapter, based on {@link ExpandableAllocationListAdapter}
 */
public class ExpandableAllocationAdapter extends ExpandableAllocationListAdapter {
    public ExpandableAllocationAdapter(List<AllocationDetailsItem> allocationDetailsItems, AllocationAccount selectedAccount,
            Runnable refreshCallback, List<String> accountFilter, boolean respectPrivacyMode) {
        super(allocationDetailsItems, selectedAccount, refreshCallback, accountFilter, respectPrivacyMode);
    }
    
    /**
     * Row for a placeholder that asks for an account's sub-accounts.
     */
    public class FetchDataViewHolder extends RecyclerView.ViewHolder {
    	public final View container;
    	public final TextView titleView;
    	public final int indentSize;
    	
    	public FetchDataViewHolder(View view) {
            super(view);
            container = view.findViewById(ViewIds.itemContainer);
            titleView = (TextView)view.findViewById(ViewIds.itemTitle);
            indentSize = view.getContext().getResources().getDimensionPixelSize(ResourceIds.indentSize);
        }
    	
        /**
         * Indents by indentSize times level, for example 16 px at level 2 gives a 32 px margin.
         * Every bind subscribes again for the sub-accounts with the adapter's refresh callback.
         * That callback is removed only by reloadAccounts.
         */
        public void bindFetchData(FetchDataItem item) {
        	((RelativeLayout.LayoutParams)container.getLayoutParams()).setMarginStart(indentSize * item.getLevel());
            titleView.setText(item.toString());
            Control.getInstance().getAllocationDataHolder().getRequestManager()
            	.subscribe(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, item.getAccount(), ExpandableAllocationAdapter.this.getRefreshCallback());
		}
	}
    
    public class ChildViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        /**
         * Looked up lazily, only once some account is pending.
         */
        public TextView statusView;
        public final PrivacyModeTextView titleView;
        public final View indentView;
        public final int indentSize;
        public final int highlightColor; 
        
        public ChildViewHolder(View view) {
            super(view);
            rootView = view;
            titleView = (PrivacyModeTextView)view.findViewById(ViewIds.itemTitle);
            indentView = view.findViewById(ViewIds.itemIndent);
            highlightColor = BaseUIUtil.getThemeColor(view.getContext(), AttrIds.pendingHighlightColor);
            view.setOnClickListener(v -> handleClick(v));
            indentSize = view.getContext().getResources().getDimensionPixelSize(ResourceIds.indentSize);
        }

        /**
         * Reads the item at this holder's position and hands it to selectAccount.
         */
        private void handleClick(final View view) {
            // The cast assumes only child rows use this holder; clicks during a layout change can
            // report no position and are ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ExpandableAccountItem account = (ExpandableAccountItem)getItemAt(position);
            selectAccount(view, account);
        }
        
        /**
         * Delegates to the adapter's onAccountClicked with the clicked item.
         */
        public void selectAccount(View view, final ExpandableAccountItem account) {
            onAccountClicked(account);
        }
        
		public void bindChild(ExpandableAccountItem item, boolean isSelected) {
            // The indent width is indentSize times level, for example 3 levels at 16 px give 48
            // px.
            indentView.getLayoutParams().width = indentSize * item.getLevel();
            titleView.setText(item.toString());
            // Privacy masking is adjusted per account only when expansion is preserved. Otherwise
            // onCreateViewHolder already fixed the title to NORMAL mode.
            if (isPreserveExpansion()) {
                PrivacyModeTextView.adjustPrivacyModeForAccount(titleView, item.getAccount());
            }
            // This block runs only while some account is pending. Otherwise the background and the
            // status keep whatever an earlier bind of this recycled holder set.
            if (Control.getInstance().hasPendingAccount()) {
                if (statusView == null) {
                    statusView = (TextView)rootView.findViewById(ViewIds.itemStatus);
                }
                boolean pending = item.getAccount().isPending();
                if (pending) {
                    rootView.setBackgroundColor(highlightColor);
                } else {
                    // Restores the normal background, because a recycled holder may still carry
                    // the pending highlight.
                    rootView.setBackground(AndroidResources.getDrawable(DrawableIds.itemBackground));
                }
                statusView.setText(pending ? AndroidResources.getString(StringIds.pending) : "");
            }
            rootView.setSelected(isSelected);
		}
    }
    
    /**
     * The only place onCreateViewHolder gets child holders from.
     */
    public ChildViewHolder createChildViewHolder(View view) {
        return new ChildViewHolder(view); 
    }

    public class ExpandableViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ChevronView chevron;
        public final float indentSize;
        
        public ExpandableViewHolder(View view) {
            super(view);
            titleView = (TextView)view.findViewById(ViewIds.groupTitle);
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Toggles expansion and then redraws the whole list, because expanding changes
                    // which items are visible and at which positions. A click during a layout
                    // change (NO_POSITION) is ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        ExpandableAllocationBaseItem item = getItemAt(position);
                        item.setExpanded(!item.isExpanded());
                        updateChevron(item.isExpanded());
                        notifyDataSetChanged();
                    }
                }
            });
            chevron = (ChevronView)view.findViewById(ViewIds.groupChevron);
            indentSize = AndroidResources.getDimension2(ResourceIds.indentSize);
        }
        
        public final void updateChevron(boolean expand) {
            chevron.setDirection(expand ? Chevron.Direction.DOWN : Chevron.Direction.END);
        }

        /**
         * The float indentSize is cast to int before multiplying, so 10.5 at level 2 gives a 20 px
         * margin.
         */
        public void bindExpandable(String title, boolean expanded, int indentLevel) {
			((ViewGroup.MarginLayoutParams)chevron.getLayoutParams()).setMargins((int)indentSize * indentLevel, 0, 0, 0);
    		titleView.setTypeface(null, indentLevel == 0 ? Typeface.BOLD : Typeface.NORMAL); // make it bolder for first level allocation
            titleView.setText(title);
            updateChevron(expanded);
		}
    }
    
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExpandableAllocationBaseItem item = getItemAt(position);
	    // Items of any other type are left unbound.
	    if (item.getItemType() == ExpandableAllocationBaseItem.ExpandableAllocationItemType.EXPANDABLE) {
	        ((ExpandableViewHolder)holder).bindExpandable(item.toString(), item.isExpanded(), item.getLevel());
	    } else if (item.getItemType() == ExpandableAllocationBaseItem.ExpandableAllocationItemType.CHILD) {
	        ExpandableAccountItem child = (ExpandableAccountItem) item;
	        ((ChildViewHolder)holder).bindChild(child, child.equals(getSelection()));
	    } else if (item.getItemType() == ExpandableAllocationBaseItem.ExpandableAllocationItemType.FETCH_DATA) {
	    	((FetchDataViewHolder)holder).bindFetchData((FetchDataItem) item);
	    }
    }
    
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder res;
        // viewType is taken as an ordinal of the item type. An out-of-range value throws
        // ArrayIndexOutOfBoundsException before the default branch is reached.
        switch(ExpandableAllocationBaseItem.ExpandableAllocationItemType.values()[viewType]) {
            case EXPANDABLE:
                View expandable = LayoutInflater.from(context).inflate(LayoutIds2.expandableGroupItem, parent, false);
                res = new ExpandableViewHolder(expandable);
                break;
            case FETCH_DATA:
            	View dataFetch = LayoutInflater.from(context).inflate(LayoutIds2.fetchDataItem, parent, false);
                res = new FetchDataViewHolder(dataFetch);
            	break;
            case CHILD:
                View child = LayoutInflater.from(context).inflate(LayoutIds2.expandableChildItem, parent, false);
                // Without preserved expansion, the title's privacy mode is fixed to NORMAL once at
                // creation, and bindChild then skips the per-account adjustment.
                if (!isPreserveExpansion()) {
                    TextView title = (TextView) child.findViewById(ViewIds.itemTitle); 
                    if (title instanceof PrivacyModeTextView) {
                        ((PrivacyModeTextView)title).initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
                    }
                }
                res = createChildViewHolder(child);
                break;
            default: throw new IllegalStateException("Unknown view type: " + viewType);
                
        }
        return res;
    }

    /**
     * Only unsubscribes the refresh callback that fetch-data rows registered. The dialog calls it
     * when dismissed.
     */
    public void reloadAccounts() {
        Control.getInstance().getAllocationDataHolder().getRequestManager().unSubscribe(getRefreshCallback());
    }
}
