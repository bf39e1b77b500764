/*
 * Shows a watchlist's rows in an editable list. fillAdapter matches each given row id against the
 * stored watchlists and wraps each match in a WatchlistItem for EditAdapter. Tapping a row's
 * delete button slides the row out, then removes it and shows a snackbar whose undo puts it back.
 * The edited flag is carried through the saved state bundle and combined with the base class's
 * reorder check in isChanged. Before saving, every row is deselected and the base class finishes
 * the save.
 */
package atws.impact.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.quotes.edit.BasePageEditActivity2;
import atws.activity.quotes.edit.BaseEditAdapter;
import atws.activity.quotes.edit.ItemTouchCallback;
import atws.app.R;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.util.QuoteFormatUtil;

import com.google.android.material.snackbar.Snackbar;

import contract.item.QuotePersistentItem;

import java.util.ArrayList;

import app.model.DisplayItem;

import app.text.CommonUtils2;

import app.watchlist.WatchlistItem;

public class ImpactQuotesPageEditActivity extends BasePageEditActivity2<WatchlistItem> {
    /**
     * Read from the saved state or the launching intent, and combined with isOrderChanged in
     * isChanged, so an edit made before the activity was recreated still counts.
     */
    private boolean m_dataEdited;
    private EditAdapter m_adapter;
    private CoordinatorLayout m_coordinatorLayout;
    /**
     * Weight handed to each row's DescriptionHolder as its second argument.
     */
    private static final int CONTRACT_DETAILS_COLUMN_WEIGHT = 75;

    @Override
    public ItemTouchCallback itemMoveCallback() {
        return new ItemTouchCallback(adapter(), true);
    }

    @Override
    public int contentRes() {
        return R.layout.impact_quote_page_edit;
    }

    @Override
    public String loggerName() {
        return "ImpactQuotesPageEditActivity";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_coordinatorLayout = findViewById(R.id.coordinator_layout);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Saved state wins over the launch extras, so the flag written by
        // onSaveInstanceStateGuarded replaces the one passed at launch; if neither bundle exists
        // the flag stays false.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            m_dataEdited = bundle.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle bundle) {
        super.onSaveInstanceStateGuarded(bundle);
        // Stores isChanged() rather than m_dataEdited, so the flag restored in onCreateGuarded
        // also covers a reorder made before recreation.
        bundle.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
    }

    @Override
    public void onSaveAndExit(Intent resultIntent) {
        // The base class always receives a non-null intent.
        if (resultIntent == null) {
            resultIntent = new Intent();
        }

        // Clears the check state each row got in fillAdapter before the base class saves the rows.
        for(int row = 0, cnt = adapter().rowCount();  row < cnt;  row++){
            getRow(row).setSelected(false);
        }
        super.onSaveAndExit(resultIntent);
    }

    @Override
    public void notifyActivity() {
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public BaseEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public void fillAdapter(Bundle savedState, String watchlistId, String[] itemIds, boolean[] check) {
        ArrayList<WatchlistItem> wlItems;
        if (itemIds != null) {
            wlItems = new ArrayList<>(itemIds.length);
            for (int i = 0; i < itemIds.length; i++) {
                String id = itemIds[i];
                if (id != null) {
                    QuotePersistentItem item = constructFromQuoteItemId(id, watchlistId);
                    if (item != null) {
                        wlItems.add(new WatchlistItem(item, check == null ? false : check[i]));
                    } else {
                        logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", id, watchlistId));
                    }
                }
            }
        } else {
            wlItems = new ArrayList<>();
        }

        m_adapter = new EditAdapter(wlItems);
    }

    /**
     * Scans every stored watchlist returned for watchlistId, and each of its entries, and returns
     * the first entry whose generated id equals itemId; returns null when none matches.
     */
    private static QuotePersistentItem constructFromQuoteItemId(String itemId, String watchlistId) {
        for (QuotePagePersistentItem entity : WatchlistToCcpStorageMgr.findWatchlistsById(watchlistId)) {
            for (QuotePersistentItem entity1 : entity.getEntries()) {
                if (CommonUtils2.equalStrings(entity1.getGeneratedId(), itemId)) {
                    return entity1;
                }
            }
        }

        return null;
    }

    @Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    /**
     * Rows whose item is hidden or empty are drawn as blank passive rows, and all others as
     * editable rows. removedItem and removedPosition hold only the latest removal, so undo
     * restores that one row.
     */
    public class EditAdapter extends BaseEditAdapter<WatchlistItem> {
        public final int rowViewType = 0;
        public final int blankViewType = 1;
        public int removedPosition;
        public WatchlistItem removedItem;

        public class EditRowHolder extends RowViewHolder {
            public Animation swipeAnimation;
            /**
             * When hasMarketDataRestriction reports a restriction for the row's source, the plain
             * description is replaced by buildChangeText, which combines it with the source's
             * display text.
             */
            public final DescriptionColumn.DescriptionHolder cellRenderer = new DescriptionColumn.DescriptionHolder(itemView, CONTRACT_DETAILS_COLUMN_WEIGHT, false) {
                @Override
                public CharSequence buildDescription(DisplayItem displayItem) {
                    CharSequence output = super.buildDescription(displayItem);
                    if (QuoteFormatUtil.hasMarketDataRestriction(Boolean.TRUE, displayItem.getSource().getSecTypeLabel(), displayItem.getSource().getSecType(), null, displayItem.getSource().getTag(),  displayItem.getSource().getSessionLabel(), displayItem.isRestricted())) {
                        return QuoteFormatUtil.buildChangeText(itemView.getContext(), output , displayItem.getSource().getDisplayText(itemView.getContext()));
                    }
                    return output;
                }
            };

            public EditRowHolder(View itemView, AdapterHost host) {
                super(itemView, host);

                View viewDelete = itemView.findViewById(R.id.delete_btn);
                // The listener returns false, so the touch is not consumed and the view still gets
                // its normal handling.
                viewDelete.setOnTouchListener((v, event) -> this.onDeleteTouch(itemView, v, event));
            }

            private boolean onDeleteTouch(View executor, View v, MotionEvent event) {
                // Only the press starts the slide-out, and only while no animation is pending, so
                // repeated taps cannot start a second removal.
                if (event.getAction() == MotionEvent.ACTION_DOWN && swipeAnimation == null) {
                    swipeAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.slide_out_right);
                    swipeAnimation.setDuration(300);
                    swipeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation m_animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation m_animation) {
                            // The position is checked again after the 300 ms animation because the
                            // holder may have been detached or rebound meanwhile. The view is
                            // hidden before removal because a view animation does not keep its end
                            // state, and the row would otherwise snap back into place before it
                            // disappears.
                            final int position = getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                executor.setVisibility(View.INVISIBLE);
                                onRowSwiped(position, EditRowHolder.this);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation m_animation) {

                        }
                    });
                    executor.startAnimation(swipeAnimation);
                }
                return false;
            }

            @Override
            public void bindRow(WatchlistItem row) {
                super.bindRow(row);
                // Holders are recycled, so any leftover swipe is stopped and the visibility is
                // restored after an earlier delete left the view invisible.
                cancelSwipeAnimation();
                itemView.setVisibility(View.VISIBLE);
                cellRenderer.bindRow(row);
            }

            @Override
            public boolean isClickable(WatchlistItem row) {
                return false;
            }

            public void cancelSwipeAnimation() {
                // The listener is detached before cancel, because Animation.cancel reports the end
                // to its listener, and that end callback would remove the row. Setting the field
                // to null lets the delete button start a new animation.
                if (swipeAnimation != null && swipeAnimation.hasStarted()) {
                    swipeAnimation.setAnimationListener(null);
                    swipeAnimation.cancel();
                }
                swipeAnimation = null;
            }
        }


        public EditAdapter(ArrayList<WatchlistItem> rows) {
            super(rows, ImpactQuotesPageEditActivity.this);
        }

        @Override
        public void onBindViewHolder(BaseEditAdapter.RowViewHolder rowViewHolder, int position) {
            WatchlistItem row = getRow2(position);
            rowViewHolder.bindRow(row);
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RowViewHolder viewHolder;
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == rowViewType) {
                View itemView = inflater.inflate(R.layout.impact_quote_edit_row_layout, parent, false);
                viewHolder = new EditRowHolder(itemView, getHost());
            } else {
                View itemView = inflater.inflate(R.layout.quote_blank_row_layout, parent, false);
                viewHolder = new PassiveRowViewHolder(itemView, getHost());
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            if (!((WatchlistItem)getRow2(position)).isHiddenOrEmpty()) {
                return rowViewType;
            }
            return blankViewType;
        }

        @Override
        public void onRowSwiped(int position, BaseEditAdapter.RowViewHolder holderStable) {
            // stop animation first
            if (holderStable instanceof EditRowHolder) {
                ((EditRowHolder)holderStable).cancelSwipeAnimation();
            }

            removedItem = getRows().get(position);
            removedPosition = position;
            getRows().remove(position);
            notifyItemRemoved(position);
            showUndoSnackbar();

        }

        public void restoreRemovedItem() {
            // Inserts at the recorded index and notifies the view, which undoes the last
            // onRowSwiped.
            getRows().add(removedPosition, removedItem);
            notifyItemInserted(removedPosition);
        }
    }

    private void showUndoSnackbar() {
        final int duration = Snackbar.LENGTH_LONG;
        // Anchored to the coordinator layout from the content view; the undo action calls
        // restoreRemovedItem on the current adapter.
        Snackbar snackbar = Snackbar
                .make(m_coordinatorLayout, R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST, duration);
        snackbar.setAction(R.string.UNDO, view -> m_adapter.restoreRemovedItem());
        snackbar.show();
    }
}
