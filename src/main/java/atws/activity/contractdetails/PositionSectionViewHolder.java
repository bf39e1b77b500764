/*
 * Adds interaction to the position details section. A chevron and header toggle the section body,
 * and a two-column grid holds the buttons registered in ButtonAdapter. An inflated exit-strategy
 * button forwards to the abstract onLorreVik. When the debug-PnL feature is on, clicks on the P&L
 * cells open a computation bottom sheet. bindPosition first runs the base binding, then hides the
 * holder for a zero position, applies text style 2 to crossed records and adds a crypto
 * clarification when the record has a flag; stopClarification ends that clarification's
 * subscription.
 */
package atws.activity.contractdetails;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.contractdetails2.GuardedClickListener;
import atws.activity.contractdetails2.PnLComputationBottomSheetFragment;
import atws.activity.contractdetails2.SectionHost;
import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;

import app.belrelia.BelreLiaUi;
import control.Control;
import control.Record;

import crypto.BelreLiaOrigin;

import portfolio.AccountValues;
import portfolio.PositionList;
import portfolio.PositionUtils;

import utils.CommonUtils2;

/**
 * Position section with a collapsible body, a two-column button grid, an exit-strategy button and
 * crypto clarification. Subclasses supply onLorreVik.
 */
public abstract class PositionSectionViewHolder extends PositionDetailsSection {
    public final SectionHost host;
    
    /**
     * Starts true, matching the initial UP chevron state assumed by the toggle.
     */
    public boolean expanded = true;
    public final View rootView;
    public RecyclerView buttonRecycler;
    public final ChevronView expandButton;
    public final ButtonAdapter buttonAdapter;
    public final View positionHolder;
    public final Button lorreVikButton;
    public final BelreLiaUi clarificationHelper;
    
    /**
     * The wrapper is looked up on each click. If it is missing, the click does nothing and the
     * expanded flag stays as it was. Collapsing hides the wrapper and points the chevron DOWN, and
     * expanding does the reverse.
     */
    public final View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View positionSection = getRootView(PositionSectionViewHolder.this).findViewById(R.id.position_section_wrapper);
            if (positionSection != null) {
                if (isExpanded(PositionSectionViewHolder.this)) {
                    setExpanded(PositionSectionViewHolder.this, false);
                    positionSection.setVisibility(View.GONE);
                    getExpandButton(PositionSectionViewHolder.this).setDirection(Chevron.Direction.DOWN);
                } else {
                    setExpanded(PositionSectionViewHolder.this, true);
                    positionSection.setVisibility(View.VISIBLE);
                    getExpandButton(PositionSectionViewHolder.this).setDirection(Chevron.Direction.UP);
                }
            }
        }
    };
    
    public PositionSectionViewHolder(View view, SectionHost _host) {
        super(view);
        rootView = view;
        host = _host;
        expandButton = (ChevronView) view.findViewById(R.id.position_expand_button);
        positionHolder = view.findViewById(R.id.position_holder);
        
        // In debug-PnL mode the average price, unrealized and (if present) daily P&L cells get
        // their drawables and share one click listener that opens the computation sheet.
        if (Control.getInstance().getAllowedFeatures().isDebugPnl()) {
            final View.OnClickListener pnlClickListener = view1 -> onZigzagClick(view1);
            getAvgPxRow().applyDrawables();
            getUnrlPnlRow().applyDrawables();
            getAvgPxRow().getRootView().setOnClickListener(pnlClickListener);
            getUnrlPnlRow().getRootView().setOnClickListener(pnlClickListener);
            if (getDailyPnlRow() != null) {
                getDailyPnlRow().applyDrawables();
                getDailyPnlRow().getRootView().setOnClickListener(pnlClickListener);
            }
        }
        
        // The header area gets the same toggle only when the chevron exists, so a layout without
        // the chevron has no toggle at all.
        if (expandButton != null) {
            expandButton.setOnClickListener(toggleListener);
            View clickableArea = view.findViewById(R.id.position_section_header);
            if (clickableArea != null) {
                clickableArea.setOnClickListener(toggleListener);
            }
        }
        
        // The layout must contain button_holder, because the layout manager is set without a null
        // check. The adapter starts empty until setButton is called.
        buttonRecycler = (RecyclerView) view.findViewById(R.id.button_holder);
        buttonRecycler.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
        buttonAdapter = new ButtonAdapter();
        buttonRecycler.setAdapter(buttonAdapter);
        
        // Inflated with no parent, so the layout's root layout parameters are not applied until
        // the button is added to a parent.
        lorreVikButton =
                (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
        lorreVikButton.setText(R.string.EXIT_STRATEGY);
        lorreVikButton.setOnClickListener(new GuardedClickListener(view1 -> onLorreVikClicked(view1)));
        clarificationHelper = new BelreLiaUi(view, -1);
    }
    
    public static View getRootView(PositionSectionViewHolder holder) {
        return holder.rootView;
    }
    
    public static boolean isExpanded(PositionSectionViewHolder holder) {
        return holder.expanded;
    }
    
    /**
     * Returns the value it stored, so the toggle can use it inline.
     */
    public static boolean setExpanded(PositionSectionViewHolder holder, boolean expanded) {
        holder.expanded = expanded;
        return expanded;
    }
    
    public static ChevronView getExpandButton(PositionSectionViewHolder holder) {
        return holder.expandButton;
    }
    
    private void onLorreVikClicked(View v) {
        onLorreVik();
    }
    
    /**
     * With a conid, the symbol comes from the portfolio entry with that id: its SMA text, or its
     * default code if that is empty. A missing portfolio or entry gives null. Without a conid, the
     * record's identifier is used.
     */
    public static String resolveSymbolText(Record r, String conid) {
        String symbolText;
        if (CommonUtils2.isNotEmpty(conid)) {
            PositionList pl = r.getPortfolio();
            AccountValues av = pl != null ? pl.findById(conid) : null;
            if (av != null) {
                symbolText = av.getSma();
                if (CommonUtils2.isEmptyText(symbolText)) {
                    symbolText = av.getDefaultCode();
                }
            } else {
                symbolText = null;
            }
            
        } else {
            symbolText = r.getIdentifier();
        }
        return symbolText;
    }
    
    /**
     * Maps the clicked cell's view id to a one-letter field code: avg_px gives "A", unrl_pnl gives
     * "U" and daily_pnl gives "D". Any other id throws. With a null inherited record nothing is
     * shown.
     */
    private void onZigzagClick(View v) {
        String field;
        
        int id = v.getId();
        if (id == R.id.avg_px) {
            field = "A";
        } else if (id == R.id.unrl_pnl) {
            field = "U";
        } else if (id == R.id.daily_pnl) {
            field = "D";
        } else {
            throw new IllegalArgumentException("No field id exist to this view.");
        }
        
        if (record != null) {
            String conid = record.getConidEx();
            createPnlFragment(field, conid).show(host.getSupportFragmentManager(), "");
        }
        
    }
    
    @Override
    public void bindPosition(Record r, int rowSelectedId, String name, String avgPx, String mktValue, String dailyPnl,
            String unrlPnl, String costBasis, String rrlPnl) {
        
        // setRecord2 runs before the base binding, so the record is stored first.
        setRecord2(r);
        super.bindPosition(r, rowSelectedId, name, avgPx, mktValue, dailyPnl, unrlPnl, costBasis, rrlPnl);
        if (positionHolder != null) {
            // The holder shows only when PositionUtils reports the name as non-zero.
            if (!PositionUtils.isNonZero(name)) {
                positionHolder.setVisibility(View.GONE);
            } else {
                positionHolder.setVisibility(View.VISIBLE);
            }
        }
        
        // Style 2 is applied only to crossed records; nothing here resets the style when a record
        // stops being crossed.
        if (r.isCrossed()) {
            getMktValRow().setTextStyle(2);
            getUnrlPnlRow().setTextStyle(2);
            getCstBasRow().setTextStyle(2);
            if (getRrlPnlRow() != null) {
                getRrlPnlRow().setTextStyle(2);
            }
            if (getDailyPnlRow() != null) {
                getDailyPnlRow().setTextStyle(2);
            }
        }
        
        // A clarification is added on every bind that has a non-empty flag.
        String paxosFlag = r.getPaxosFlag();
        if (CommonUtils2.isNotEmpty(paxosFlag)) {
            clarificationHelper.addClarification(paxosFlag, BelreLiaOrigin.POSITION);
        }
    }
    
    public abstract void onLorreVik();
    
    public ButtonAdapter getButtonAdapter() {
        return buttonAdapter;
    }
    
    /**
     * Hook for the sheet shown on debug P&L clicks; this version passes null as the third
     * argument.
     */
    public TwsBottomSheetDialogFragment createPnlFragment(String fieldId, String conid) {
        return PnLComputationBottomSheetFragment.newInstance(fieldId, conid, null);
    }
    
    public void stopClarification() {
        clarificationHelper.unsubscribe();
    }
}
