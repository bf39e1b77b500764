/*
 * Builds and fills the position rows shown under a record. update counts the record's open
 * positions and rebuilds the row views in container only when the needed row count changes. It
 * then writes a header row, a combined row when there are two or more positions, and one row per
 * position. Rows sit in container and in the rows list in the same order, so list indexes match
 * child indexes. RowHolder inflates each row and styles it by type, and the static setters write
 * text into its AdjustableTextView cells.
 */
package app.portfolio.rows;

import utils.CommonUtils2;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

import app.navigation.AppPlatformHolder;

import portfolio.AccountValues;
import portfolio.PositionList;

import app.resources.AndroidResources;


public class PortfolioRowBinder {
    /**
     * Looked up lazily from root in update the first time rows are needed; RowHolder inflates
     * against it, so it must be set before addRow runs.
     */
    public LinearLayout container;
    /**
     * Start margin applied to the value cell of header and combined rows.
     */
    public int marginPx;
    /**
     * Parallel to container's children: index 0 is the header, index 1 is the combined row when
     * present, then one row per position follows.
     */
    public ArrayList<RowHolder> rows;
    public View root;
    public LayoutInflater inflater = null;

    public PortfolioRowBinder(LayoutInflater inflater, View root) {
        this.inflater = inflater;
        this.root = root;
        // Converts 13 sp (unit 2 is COMPLEX_UNIT_SP) to pixels using the current display metrics.
        this.marginPx = (int) TypedValue.applyDimension(2, 13.0f, root.getContext().getResources().getDisplayMetrics());
        this.rows = new ArrayList<>();
    }

    public final void addRow(int rowType) {
        RowHolder row = new RowHolder(rowType);
        this.container.addView(row.getRootView());
        this.rows.add(row);
    }

    public static boolean isColumnEnabled() {
        // True only when the allowed-feature check and the platform's enabled flag both pass.
        return Control.getInstance().getAllowedFeatures().isAllowed() && AppPlatformHolder.platform.isEnabled();
    }

    public void update(Record item) {
        PositionList portfolio = null;
        List<AccountValues> positions = null;
        // With no record, or with the portfolio feature turned off, positions stay null and
        // rowsCount is zero.
        if (item != null && Control.getInstance().getAllowedFeatures().isPortfolioEnabled()) {
            portfolio = item.getPortfolio();
        }
        if (portfolio != null) {
            positions = portfolio.getOpenPositions();
        }
        int rowsCount = positions == null ? 0 : positions.size();
        // One position needs only the header plus its own row; more positions add a combined row.
        // For example, 0 positions give 0 rows, 1 gives 2 and 3 give 5.
        int totalRows = rowsCount == 0 ? 0 : rowsCount == 1 ? 2 : rowsCount + 2;
        // Views are rebuilt only when the child count differs, so a refresh with the same count
        // reuses the existing rows and just rewrites their text.
        if ((this.container == null ? 0 : this.container.getChildCount()) != totalRows) {
            if (this.container == null) {
                this.container = (LinearLayout) this.root.findViewById(ViewIds.position_rows);
            }
            if (this.container != null) {
                this.container.removeAllViews();
            }
            this.rows.clear();
            // Row types: 0 is the header, 1 the combined row and 2 a position row.
            if (rowsCount > 0) {
                addRow(0);
                if (rowsCount > 1) {
                    addRow(1);
                }
                for (int i = 0; i < rowsCount; i++) {
                    addRow(2);
                }
            }
        }
        // With zero positions nothing is written, and any old rows were already removed above
        // because the count changed to 0.
        if (rowsCount > 0) {
            updateHeader(item);
            if (rowsCount > 1) {
                updateComboRow(portfolio, item.isHighlighted());
            }
            updateOrderRows(positions, item.isHighlighted());
        }
    }

    public final void updateHeader(Record item) {
        if (this.rows.size() > 0) {
            RowHolder row = this.rows.get(0);
            String code = item.getDisplayName();
            // The record's display name is formatted into the account header string.
            String accountNumber = AndroidResources.getFormattedString(StringIds.account_header_format, code);
            setRawText(row.getLabelView(), accountNumber);
        }
    }

    public final void updateOrderRows(List<AccountValues> positions, boolean isHighlighted) {
        int count = positions.size();
        int rowsCount = this.rows.size();
        // Position rows start at index 1 for a single position and at index 2 when the combined
        // row sits at index 1. With 3 positions they fill rows 2, 3 and 4.
        int idx = 1;
        if (count > 1) {
            idx = 2;
        }
        for (int i = 0; i < count; i++) {
            int rowIdx = i + idx;
            // Skips positions that have no built row.
            if (rowsCount > rowIdx) {
                RowHolder row = this.rows.get(rowIdx);
                AccountValues position = positions.get(i);
                // The integer is used directly as the divider's background color.
                int color = position.getBalanceCount();
                row.getDividerView().setBackgroundColor(color);
                setRowBold(row, isHighlighted);
                setRawText(row.getLabelView(), position.getMarketCode());
                String description = getDescription(position);
                setColoredText(row.getValueView(), description, this.root.getContext());
                setNameText(row.getQuantityView(), position.getDefaultCode());
                setCellText(row.getPriceView(), position.getNetLiquidation());
            }
        }
    }

    public final void updateComboRow(PositionList positionsObj, boolean isHighlighted) {
        // When no entry is found, row 1 keeps whatever text it last showed.
        AccountValues combined = positionsObj.findFirstPending();
        if (combined != null && this.rows.size() > 1) {
            RowHolder row = this.rows.get(1);
            // With isHighlighted false this sets the value and price cells to normal style,
            // replacing the bold that bindBold gave them; the label and quantity cells stay bold.
            setRowBold(row, isHighlighted);
            String description = getDescription(combined);
            setColoredText(row.getValueView(), description, this.root.getContext());
            setNameText(row.getQuantityView(), combined.getDefaultCode());
            setCellText(row.getPriceView(), combined.getNetLiquidation());
        }
    }

    public final String getDescription(AccountValues position) {
        // Daily P&L is shown when the client controller has it enabled, and unrealized P&L
        // otherwise.
        if (app.platform.ClientController.getInstance().isDailyPnlEnabled()) {
            return position.getDailyPnl();
        }
        return position.getUnrealizedPnl();
    }

    public static void setRowBold(RowHolder row, boolean isHighlighted) {
        setBold(row.getPriceView(), isHighlighted);
        setBold(row.getValueView(), isHighlighted);
    }

    public static void setBold(TextView textView, boolean boldText) {
        // Highlighted rows use Typeface.BOLD, and other rows use the normal style.
        textView.setTypeface(null, boldText ? Typeface.BOLD : 0);
    }

    public static void setPriceText(AdjustableTextView price, String text) {
        setNameText(price, text);
    }

    public static void setQuantityText(AdjustableTextView quantity, String text) {
        setCellText(quantity, text);
    }

    public static void setRawText(AdjustableTextView pTextView, String title) {
        pTextView.setText(title);
    }

    public static void setColoredText(AdjustableTextView pTextView, String value, Context ctx) {
        // Null becomes an empty string before both the text and its sign-based color are set.
        String escapedValue = CommonUtils2.nullToEmpty(value);
        setAmountText(pTextView, escapedValue);
        pTextView.setTextColor(BaseUIUtil.getSignColor(escapedValue, ctx));
    }

    public static void setCellText(AdjustableTextView pTextView, String text) {
        pTextView.setText(text);
    }

    public static void setSymbolText(AdjustableTextView value, String text) {
        setAmountText(value, text);
    }

    public static void setLabelText(AdjustableTextView label, String text) {
        setRawText(label, text);
    }

    public static void setAmountText(AdjustableTextView text, String value) {
        text.setText(value);
    }

    public static void setNameText(AdjustableTextView text, String value) {
        text.setText(value);
    }

    /**
     * Inflates one position_row without attaching it, so the container supplies layout params and
     * addRow adds the view. The constructor then styles the row by rowType and ignores unknown
     * types.
     */
    public class RowHolder {
        public View dividerView;
        public AdjustableTextView labelView;
        public AdjustableTextView priceView;
        public AdjustableTextView quantityView;
        public View rootView;
        public AdjustableTextView valueView;

        public RowHolder(int rowType) {
            this.rootView = PortfolioRowBinder.this.inflater.inflate(LayoutIds2.position_row, (ViewGroup) PortfolioRowBinder.this.container, false);
            this.labelView = (AdjustableTextView) this.rootView.findViewById(ViewIds.position_label);
            this.valueView = (AdjustableTextView) this.rootView.findViewById(ViewIds.position_value);
            this.quantityView = (AdjustableTextView) this.rootView.findViewById(ViewIds.position_quantity);
            this.priceView = (AdjustableTextView) this.rootView.findViewById(ViewIds.position_price);
            this.dividerView = this.rootView.findViewById(ViewIds.position_divider);
            switch (rowType) {
                case 0:
                    bindNormal();
                    applyDefaultTypeface();
                    return;
                case 1:
                    bindBold();
                    return;
                case 2:
                    applyDefaultTypeface();
                    return;
                default:
                    return;
            }
        }

        /**
         * Header row: the divider is hidden, the margin applied, column titles written into the
         * value, quantity and price cells, and those cells set to NORMAL privacy mode.
         */
        public final void bindNormal() {
            this.dividerView.setVisibility(8);
            applyMargin();
            PortfolioRowBinder.setSymbolText(this.valueView, PartitionTable.getColumnTitle(false));
            // Despite the helper names, the quantity title goes into quantityView and the price
            // title into priceView.
            PortfolioRowBinder.setPriceText(this.quantityView, AndroidResources.getString(StringIds.quantity_header));
            PortfolioRowBinder.setQuantityText(this.priceView, AndroidResources.getString(StringIds.price_header));
            this.valueView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            this.quantityView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            this.priceView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        }

        public final void applyMargin() {
            // Assumes the value view's layout params are MarginLayoutParams; setting them back
            // makes the new margin take effect.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.valueView.getLayoutParams();
            layoutParams.setMarginStart(PortfolioRowBinder.this.marginPx);
            this.valueView.setLayoutParams(layoutParams);
        }

        public final void applyDefaultTypeface() {
            this.labelView.setTypeface(Typeface.DEFAULT);
            this.valueView.setTypeface(Typeface.DEFAULT);
            this.quantityView.setTypeface(Typeface.DEFAULT);
            this.priceView.setTypeface(Typeface.DEFAULT);
        }

        /**
         * Combined row: the divider is hidden, the margin applied, the title placed in the label
         * and all four cells made bold.
         */
        public final void bindBold() {
            String title = AndroidResources.getString(StringIds.combined_row_title);
            this.dividerView.setVisibility(8);
            applyMargin();
            PortfolioRowBinder.setLabelText(this.labelView, title);
            this.labelView.setTypeface(Typeface.DEFAULT_BOLD);
            this.valueView.setTypeface(Typeface.DEFAULT_BOLD);
            this.quantityView.setTypeface(Typeface.DEFAULT_BOLD);
            this.priceView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        public View getRootView() {
            return this.rootView;
        }

        public AdjustableTextView getLabelView() {
            return this.labelView;
        }

        public AdjustableTextView getValueView() {
            return this.valueView;
        }

        public AdjustableTextView getQuantityView() {
            return this.quantityView;
        }

        public AdjustableTextView getPriceView() {
            return this.priceView;
        }

        public View getDividerView() {
            return this.dividerView;
        }
    }
}
