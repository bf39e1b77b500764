/*
 * Lists positions related to the contract's underlying in a fixed-column table, inside a section
 * whose title shows a position counter. buildContent creates the PositionsAdapter from the
 * positions model held by the PositionsSectionSubscription and stores the adapter's model back
 * there. onContentInflated attaches that adapter to the recycler view, so buildContent must run
 * first. On each record update, the section hides when there is no underlying conid; otherwise the
 * model is refreshed for the current account and the counter shows its position count. With nested
 * scrolling off, the list height is set by hand to the summed height of its rows.
 */
package atws.activity.contractdetails2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.persistent.SectionDescriptor;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

import app.contract3.ComboContract;
import app.contract3.ContractDescription2;

import app.orders.Contract;

import control.ColumnDataSource;
import control.Record;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.navigation.AppPlatformHolder;

import contract.item.QuotePersistentItem;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public class RelatedPositionsSectionWrapper extends BaseCdSectionWrapper {

    public static SectionDescriptor persistentSettings = SectionDescriptor.RELATED_POSITIONS;
    /**
     * Returned by getSettings, so the section requests only the conid field.
     */
    public static final FlagSet sectionId = new FlagSet(MarketField.CONID);
    public static final int gap = AndroidResources.getDimensionPixels(R.dimen.general_gap);

    public PositionsAdapter adapter;
    public OneWayScrollPaceableRecyclerView positionsList;
    public TextView counter;
    /**
     * The item count the list was last sized for. A value of -1 means not sized yet and forces the
     * next resizeListToContent to measure.
     */
    public int lastItemCount = -1;

    public RelatedPositionsSectionWrapper(ViewGroup parent, SectionHost host, ContractDescription2 contractDetails) {
        super(persistentSettings.getId(), parent, host, contractDetails, R.layout.contract_details_section_related_positions,
                persistentSettings.getCaptionResId());
    }

    @Override
    public void onRecordUpdated(Record r) {
        // An empty underlying conid hides the section and skips the model update.
        String uconId = r.getUnderlyingConid();
        if (isEmptyAndHide(uconId))
            return;

        PositionsModel model = adapter.getPositionsModel();
        // Without a model, the counter is cleared rather than left with an old count.
        if (model != null) {
            model.update(uconId, getHost().getSubscription().currentAccount());
            String count = Integer.toString(model.getPositionCount());
            counter.setText(count);
        } else {
            counter.setText("");
        }
    }

    @Override
    public void setExpandedAndVisible(boolean isExpanded) {
        super.setExpandedAndVisible(isExpanded);
        // reset last counter, so the list will be resized
        lastItemCount = -1;
        resizeListToContent();
    }

    public PositionsAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sets the root to GONE for an empty conid and VISIBLE otherwise. It touches the view only
     * when the visibility actually changes, and returns whether the conid was empty.
     */
    public final boolean isEmptyAndHide(String uConId) {
        boolean res = CommonUtils2.isEmpty(uConId);
        int visibility = getSectionRoot().getVisibility();
        int actual = res ? View.GONE : View.VISIBLE;
        if (visibility != actual)
            getSectionRoot().setVisibility(actual);
        return res;
    }

    /**
     * Measures every row by creating a throwaway view holder of its type and summing the measured
     * heights, then fixes the list height to that sum. For example, rows of 40, 40 and 56 px give
     * a 136 px list. Width is capped at the list's current width. The method does nothing when the
     * list isn't inflated or the count is unchanged.
     */
    public void resizeListToContent() {
        if (positionsList == null)
            return;

        int count = adapter.getItemCount();
        if (count != lastItemCount) {
            lastItemCount = count;

            ViewGroup.LayoutParams params = positionsList.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int width = View.MeasureSpec.makeMeasureSpec(positionsList.getWidth(), View.MeasureSpec.AT_MOST);
            int height = 0;
            for (int i = 0; i < count; i++) {
                int type = adapter.getItemViewType(i);
                View card = adapter.onCreateViewHolder(null, type).itemView;
                // A height spec of 0 is UNSPECIFIED, so each card takes its natural height.
                card.measure(width, 0);
                height += card.getMeasuredHeight();
            }
            params.height = height;
            positionsList.setLayoutParams(params);
            positionsList.requestLayout();
        }
    }

    @Override
    public FlagSet getSettings() {
        return sectionId;
    }

    @Override
    public void buildContent(Object currentUi) {
        PositionsSectionSubscription pmHolder = (PositionsSectionSubscription) getSectionHandler();
        PositionsModel positionsModel = pmHolder.positionsModel;
        adapter = new PositionsAdapter(
                new ActivityHost.DirectActivityHost(getHost().activity()),
                this,
                positionsModel,
                R.layout.related_positions_row, gap, BaseLayoutManager.getRelatedPositionsLayout());
        // Reads the model back from the adapter and stores it in the subscription, so both refer
        // to the same model.
        positionsModel = adapter.getPositionsModel();
        pmHolder.setPositionsModel(positionsModel);
    }

    @Override
    public View initTitle(String caption) {
        View res = super.initTitle(caption);
        ViewGroup titleExtra = (ViewGroup) res.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(res.getContext()).inflate(R.layout.contract_details_section_related_positions_header, titleExtra);
        counter = (TextView) titleExtra.findViewById(R.id.counter);
        return res;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        positionsList = (OneWayScrollPaceableRecyclerView) getSectionRoot().findViewById(R.id.related_positions_list);

        FixedColumnTableLayoutManager manager = new FixedColumnTableLayoutManager(getSectionRoot().getContext(),
                AndroidResources.getDimensionPixels(R.dimen.max_scroll), gap);

        positionsList.setLayoutManager(manager);
        positionsList.setHasFixedSize(true);
        positionsList.setNestedScrollingEnabled(false);
        positionsList.setItemAnimator(null);
        positionsList.setAdapter(adapter);
        // A row click opens contract details for that row's conidEx and sec type. When this screen
        // was itself launched from contract details, CLEAR_TOP is added so an existing contract
        // details activity in the task is reused and the activities above it are cleared.
        positionsList.setOnRowClickListener(new BaseFixedColumnTableRowAdapter.RowClickListener() {
            @Override
            public void onRowClick(int rowNumber, RecyclerView.Adapter adapter) {
                ColumnDataSource row = adapterOf(RelatedPositionsSectionWrapper.this).getRow(rowNumber).record();

                QuotePersistentItem q = new QuotePersistentItem(new ComboContract(row.getConidEx()));
                q.setSecType(row.getSecType());
                Intent i = new Intent(getHost().activity(), AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());

                i.putExtra("atws.contractdetails.data", new Contract(q));

                if (getHost().launchedFromContractDetails())
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                getHost().activity().startActivity(i);
            }
        });

        // Deferred until after layout so the list has a real width to measure against. It is
        // skipped if the view has been detached in the meantime.
        positionsList.post(new Runnable() {
            @Override
            public void run() {
                if (positionsListOf(RelatedPositionsSectionWrapper.this).isAttachedToWindow()) {
                    resizeListToContent();
                }
            }
        });
    }

    public static OneWayScrollPaceableRecyclerView positionsListOf(RelatedPositionsSectionWrapper wrapper) {
        return wrapper.positionsList;
    }

    public static PositionsAdapter adapterOf(RelatedPositionsSectionWrapper section) {
        return section.adapter;
    }
}
