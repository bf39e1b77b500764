/*
 * Binds a record's position values to labelled cells: market value, average price, cost basis,
 * unrealized, realized and optional daily P&L. bindRecord reads the raw strings, and bindPosition
 * sets each text and picks its colour. A halted record, when halted display is not allowed, takes
 * the halted colours; otherwise pickTextColor chooses from the value text. The create*Row and
 * get*Text methods are hooks that subclasses can override to change cells or displayed text.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.view.View;

import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.PrecisionProvider;
import atws.shared.util.BaseUIUtil;

import app.colors.ArgbColor;
import control.Control;
import control.Record;
import app.platform.ClientController;
import app.snapshot.IconTextCell;
import utils.CommonUtils2;

public class PositionDetailsSection extends ContractPnlHolder {
    
    public final IconTextCell mktValRow;
    public final IconTextCell avgPxRow;
    
    public final IconTextCell cstBasRow;
    public final IconTextCell unrlPnlRow;
    public IconTextCell dailyPnlRow;
    public IconTextCell rrlPnlRow;
    /**
     * Theme colours read once in the constructor. The halted pair and defaultColor come from theme
     * attributes, and typeOneColor copies the inherited highlightColor.
     */
    public final int haltedColor;
    public final int haltedFallbackColor;
    public final int typeOneColor;
    public final int defaultColor;
    
    public PositionDetailsSection(View rootView) {
        super(rootView);
        Context context = rootView.getContext();
        haltedColor = BaseUIUtil.getThemeColor(context, R.attr.halted_fg);
        haltedFallbackColor = BaseUIUtil.getThemeColor(context, R.attr.haltedTextColor);
        typeOneColor = highlightColor;
        defaultColor = BaseUIUtil.getThemeColor(context, R.attr.primary_text);
        
        mktValRow = createMktValRow(rootView);
        avgPxRow = createAvgPxRow(rootView);
        
        cstBasRow = createCstBasRow(rootView);
        
        // The daily P&L row exists only when the feature is on and the layout has the
        // getDailyPnlId view; otherwise it stays null, and callers check for that.
        if (ClientController.getInstance().isDailyPnlEnabled() && rootView.findViewById(getDailyPnlId()) != null) {
            dailyPnlRow = createDailyPnlRow(rootView);
        }
        unrlPnlRow = createUnrlPnlRow(rootView);
        rrlPnlRow = createRrlPnlRow(rootView);
    }
    
    /**
     * Halted always wins. Otherwise pickTextColor decides from the value text and the is6 flag.
     */
    public int resolveColor(final String text, boolean isHalted, boolean is6) {
        return isHalted ? haltedColor : pickTextColor(is6, text);
    }
    
    public int resolveSecondaryColor(final String text, boolean isHalted, boolean is6) {
        return isHalted ? haltedColor : pickTextColor(is6, text);
    }
    
    public IconTextCell getMktValRow() {
        return mktValRow;
    }
    
    public IconTextCell getDailyPnlRow() {
        return dailyPnlRow;
    }
    
    public IconTextCell getRrlPnlRow() {
        return rrlPnlRow;
    }
    
    /**
     * A null holder is skipped, and a null value is shown as "".
     */
    public final void bindValue(IconTextCell holder, String value, int defaultColor, int rowColor) {
        if (holder != null) {
            holder.setColors(rowColor, defaultColor);
            holder.setText(CommonUtils2.nullToEmpty(value));
        }
    }
    
    public void bindPosition(Record r, int rowSelectedId, String name, String avgPx, String mktValue, String dailyPnl,
            String unrlPnl, String costBasis, String rrlPnl) {
        mktValRow.setText(getMktValText(r, mktValue));
        bindPnlAmount(name, Boolean.TRUE.equals(r.getPositionFlag()));
        
        if (avgPxRow != null) {
            ColumnDecorations.setPips(getRecordSupplier(r), avgPxRow.getTextView(), avgPx);
            avgPxRow.setText(getAvgPxText(r, avgPx));
        }
        
        cstBasRow.setText(getCstBasText(r, costBasis));
        
        // Halted styling applies only when the record is halted and the allowed features do not
        // permit halted display.
        boolean isHalted = r.isHalted() && !Control.getInstance().getAllowedFeatures().isAllowHalted();
        // Only selection ids 6 and 1 change colouring: 6 is passed to pickTextColor, and 1 makes
        // the secondary colour typeOneColor.
        boolean is6 = rowSelectedId == 6;
        boolean isRowSelected = rowSelectedId == 1;
        int mtkColor = resolveColor(mktValue, isHalted, is6);
        // The secondary colour is transparent only when isPnlVisible is false, which is never the
        // case in this class. Otherwise halted gives haltedFallbackColor, selection id 1 gives
        // typeOneColor, and any other id gives defaultColor.
        int textColor = isPnlVisible() ? isHalted ? haltedFallbackColor : (isRowSelected ? typeOneColor : defaultColor)
                : ArgbColor.TRANSPARENT;
        mktValRow.setColors(mtkColor, textColor);
        
        // Skipped when the value is null or the row was not created. bindRecord passes "" when
        // daily P&L is off, so in that case only the null row stops the binding.
        if (dailyPnl != null && dailyPnlRow != null) {
            dailyPnlRow.setText(getDailyPnlText(r, CommonUtils2.nullToEmpty(dailyPnl)));
            dailyPnlRow.setColors(isHalted ? haltedColor : pickTextColor(is6, dailyPnl), textColor);
        }
        
        // The colour is picked from the text returned by the hook, not from the raw value.
        unrlPnl = getUnrlPnlText(r, unrlPnl);
        bindValue(unrlPnlRow, unrlPnl, textColor, isHalted ? haltedColor : pickTextColor(is6, unrlPnl));
        
        rrlPnl = getRrlPnlText(r, rrlPnl);
        bindValue(rrlPnlRow, rrlPnl, textColor, resolveSecondaryColor(rrlPnl, isHalted, is6));
    }
    
    public IconTextCell getUnrlPnlRow() {
        return unrlPnlRow;
    }
    
    @Override
    public void bindRecord(Record r, int rowSelectedId) {
        String name = getDisplayName(r);
        String avgPx = r.getAveragePrice();
        String mktValue = r.getMarketValue();
        String costBasis = r.getCostBasis();
        String unrlPnl = r.getUnrealizedPnl();
        String rrlPnl = r.getRealizedPnl();
        // Daily P&L is read only when the feature is enabled.
        String dailyPnl = ClientController.getInstance().isDailyPnlEnabled() ? r.getDailyPnl() : "";
        bindPosition(r, rowSelectedId, name, avgPx, mktValue, dailyPnl, unrlPnl, costBasis, rrlPnl);
    }
    
    /**
     * Hook that lets subclasses blank the secondary colour by returning false.
     */
    public boolean isPnlVisible() {
        return true;
    }
    
    public IconTextCell getAvgPxRow() {
        return avgPxRow;
    }
    
    /**
     * Each factory binds a cell to a layout id and a label string, with privacy mode HIDE and "-"
     * as the final argument; subclasses override them to change a row.
     */
    public IconTextCell createAvgPxRow(View rootView) {
        return new IconTextCell(rootView, R.id.avg_px, R.string.AVG_PX_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }
    
    public IconTextCell createCstBasRow(View rootView) {
        return new IconTextCell(rootView, R.id.cst_bas, R.string.CST_BAS_LABEL_SHORT, PrivacyDisplayMode.HIDE, "-");
    }
    
    public IconTextCell createMktValRow(View rootView) {
        return new IconTextCell(rootView, R.id.mkt_val, R.string.MKT_VALUE, PrivacyDisplayMode.HIDE, "-");
    }
    
    public IconTextCell createDailyPnlRow(View rootView) {
        return new IconTextCell(rootView, R.id.daily_pnl, R.string.PnL, PrivacyDisplayMode.HIDE, "-");
    }
    
    public IconTextCell createRrlPnlRow(View rootView) {
        return new IconTextCell(rootView, R.id.rrl_pnl, R.string.RL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }
    
    public IconTextCell createUnrlPnlRow(View rootView) {
        return new IconTextCell(rootView, R.id.unrl_pnl, R.string.UNRL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }
    
    public IconTextCell getCstBasRow() {
        return cstBasRow;
    }
    
    public PrecisionProvider recordValueSupplier;
    
    /**
     * The supplier is created on the first call and keeps the record from that call; later calls
     * return the same supplier, whatever record they pass.
     */
    public final PrecisionProvider getRecordSupplier(Record record) {
        if (recordValueSupplier == null) {
            recordValueSupplier = () -> getRecordValue(record);
        }
        
        return recordValueSupplier;
    }
    
    /**
     * The snapshot flag is converted to an int, with 0 as the fallback.
     */
    public static int getRecordValue(Record record) {
        return CommonUtils2.toInt(record.getSnapshotFlag(), 0);
    }
    
    public String getAvgPxText(Record record, String avgPx) {
        return avgPx;
    }
    
    public String getCstBasText(Record record, String costBasis) {
        return costBasis;
    }
    
    public String getMktValText(Record record, String mktValue) {
        return mktValue;
    }
    
    public String getDailyPnlText(Record record, String dailyPnl) {
        return dailyPnl;
    }
    
    /**
     * Used in the constructor to test whether the layout has a daily P&L view before that row is
     * created.
     */
    public int getDailyPnlId() {
        return R.id.daily_pnl;
    }
    
    public String getRrlPnlText(Record record, String rrlPnl) {
        return rrlPnl;
    }
    
    public String getUnrlPnlText(Record record, String unrlPnl) {
        return unrlPnl;
    }
}
