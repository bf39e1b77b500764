/*
 * Binds one table row into a column cell, choosing the main text, a description line, a detail
 * line and an icon's visibility by testing the row's runtime type in a fixed order. Rows that are
 * both ThemeUtil and ColumnTitleProvider, and rows that are only ColumnTitleProvider, read their
 * fields through the column's getValue with FIX tag ids. They combine security type, account,
 * price and exchange into styled text. AccountSummary rows draw on their target Position, and
 * TradeView rows draw on their Trade. Theme colours are resolved once in the constructor and
 * reused by colorForValue and bindDescription, and several paths hand the row to the superclass
 * bindRow for default rendering.
 */
package atws.shared.columnchooser;

import android.view.View;
import android.widget.TextView;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.DescriptionTextColumn;
import atws.shared.ui.table.ThemeUtil;
import atws.shared.util.BaseUIUtil;

import app.contract3.ComboContract;
import app.contract3.SecType;

import control.Record;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.ViewIds;

import app.model.BaseRow;
import app.model.DisplayItem;

import app.navigation.ColumnTitleProvider;

import portfolio.AccountSummary;
import portfolio.Position;

import app.resources.AndroidResources;

import common.StringUtil;

import app.text.tags.FixTags;

import trade.Trade;
import trade.TradeView;

import utils.CommonUtils2;

public class ColumnCellViewHolder extends DescriptionTextColumn.DescriptionTextHolder {

    /**
     * Supplies the gravity and the tag-based value and description lookups that every branch of
     * bindRow relies on.
     */
    public final WebAppColumn column;

    /**
     * Resolved from the item view's theme at construction; colorForValue picks between this and
     * secondaryTextColor.
     */
    public final int primaryTextColor;

    public final int secondaryTextColor;

    public final View iconView;

    public final TextView descriptionView;

    public final TextView detailView;

    /**
     * Read from resources when the holder is built; bindDescription falls back to it when no
     * security type is given.
     */
    public final int defaultTextColor = AndroidResources.getColor(ColorIds.defaultTextColor);

    public ColumnCellViewHolder(View itemView, WebAppColumn column) {
        super(itemView);
        this.column = column;
        // The icon view id depends on layout direction, so a right-to-left layout binds a
        // different view than a left-to-right one.
        iconView = itemView.findViewById(BaseUIUtil.isRtl() ? ViewIds.iconViewRtl : ViewIds.iconViewLtr);
        // Found through findViewInAncestors rather than itemView.findViewById and may be null,
        // which bindDescription checks before use.
        descriptionView = (TextView) BaseUIUtil.findViewInAncestors(itemView, ViewIds.descriptionView);
        this.primaryTextColor = BaseUIUtil.getThemeColorForView(itemView, AttrIds.primaryTextColor);
        this.secondaryTextColor = BaseUIUtil.getThemeColorForView(itemView, AttrIds.secondaryTextColor);
        detailView = (TextView) itemView.findViewById(ViewIds.detailView);
    }

    @Override
    public void bindRow(BaseRow row) {
        TextView tv = getTextView();
        if (tv != null && column.getGravity() != Integer.MAX_VALUE) {
            // Sets gravity only when the column has one; Integer.MAX_VALUE means none.
            tv.setGravity(column.getGravity());
        }
        // Starts empty so any path that never assigns it, such as a TradeView without a trade,
        // ends by clearing the cell through setText.
        CharSequence text = "";
        String descriptionText = null;
        if (row instanceof ThemeUtil) {
            if (row instanceof ColumnTitleProvider) {
                String detailText;
                // When the global flag is set, a fixed label replaces whatever the row carries
                // under TAG_LABEL in the detail line.
                if (Record.forcePaxosLabel) {
                    detailText = "PaXoS";
                } else {
                    detailText = this.column.getValue(row, FixTags.TAG_LABEL.getId(), null);
                }
                BaseUIUtil.setTextIfChanged(detailView, detailText);
                String secTypeText = this.column.getValue(row, FixTags.TAG_SEC_TYPE.getId(), null);
                // Forex rows fall back to the default rendering
                if (SecType.FOREX.getCode().equals(secTypeText)) {
                    super.bindRow(row);
                    return;
                }
                // Kept in a local so the emptiness check below can decide between this custom
                // rendering and the default one.
                descriptionText = this.column.getDescription(row, null);
                if (CommonUtils2.isNotEmpty(descriptionText)) {
                    setDescription(descriptionText);
                }
                String accountValue = this.column.getValue(row, FixTags.TAG_ACCOUNT.getId(), null);
                String contractValue = this.column.getValue(row, FixTags.TAG_CONTRACT.getId(), null);
                String exchange = column.getValue(row, FixTags.TAG_EXCHANGE.getId(), null);
                SecType secType = SecType.fromCode(secTypeText);
                // The account tag wins when present and is passed through extractAccount;
                // otherwise the raw contract value stands in, so accountValue null and
                // contractValue "X" gives account "X".
                String account = accountValue != null ? ComboContract.extractAccount(accountValue) : contractValue;
                String price = this.column.getValue(row, FixTags.TAG_PRICE.getId(), null);
                text = BaseUIUtil.buildStyledText(getContext(), secType, account, price, exchange);
            }
            // Reached with an empty description from the branch above, and also for ThemeUtil rows
            // that are not ColumnTitleProvider, whose descriptionText is still null; both render
            // by default and hide the detail line.
            if (StringUtil.isEmpty(descriptionText)) {
                super.bindRow(row);
                detailView.setVisibility(View.GONE);
                return;
            }
        } else if (row instanceof AccountSummary) {
            AccountSummary summary = (AccountSummary) row;
            Position position = summary.getTarget();
            // Without a target position the method returns before setText, so the cell keeps
            // whatever it showed from its previous binding.
            if (position == null) {
                CommonUtils2.logErrorMessage("no position for row: " + row);
                return;
            }
            setDescription(summary.getCode());
            setTextColor(getDefaultTextColor());
            SecType secType = summary.getSource();
            text = BaseUIUtil.getPortfolioText(getContext(), position);
            String description = summary.getDescription();
            String unitText = position.getUnit();
            // The position's unit is passed as the fallback name that bindDescription uses when
            // the summary has no description.
            bindDescription(description, unitText, secType);
            boolean isEnabled = summary.isEnabled();
            // The icon is visible only while the summary reports itself enabled.
            BaseUIUtil.setVisible(iconView, isEnabled);
            String tagText = summary.getTag();
            BaseUIUtil.setTextIfChanged(detailView, tagText);
        } else if (row instanceof TradeView) {
            TradeView tradeView = (TradeView) row;
            Trade trade = tradeView.getTrade();
            // With no trade, neither description nor text is set, so the text is cleared while the
            // trade view's name still goes to the detail line.
            if (trade != null) {
                setDescription(tradeView.getReference());
                text = BaseUIUtil.getPositionDisplayText(getContext(), trade);
            }
            String name = tradeView.getName();
            BaseUIUtil.setTextIfChanged(detailView, name);
        } else if (row instanceof ColumnTitleProvider) {
            String descriptionValue = this.column.getDescription(row, null);
            setDescription(descriptionValue);
            String secTypeValue = this.column.getValue(row, FixTags.TAG_SEC_TYPE.getId(), null);
            String accountValue = this.column.getValue(row, FixTags.TAG_ACCOUNT.getId(), null);
            String contractValue = this.column.getValue(row, FixTags.TAG_CONTRACT.getId(), null);
            String exchange = column.getValue(row, FixTags.TAG_EXCHANGE.getId(), null);
            SecType secType = SecType.fromCode(secTypeValue);
            String account = accountValue != null ? ComboContract.extractAccount(accountValue) : contractValue;
            String price = this.column.getValue(row, FixTags.TAG_PRICE.getId(), null);
            text = BaseUIUtil.buildStyledText(getContext(), secType, account, price, exchange);
        }

        setText(text);
    }

    /**
     * Internal tags are drawn in the secondary colour and every other value in the primary colour.
     */
    public final int colorForValue(String value) {
        return DisplayItem.isInternalTag(value) ? secondaryTextColor : primaryTextColor;
    }

    /**
     * Uses networkName only when the description is empty and the persisted show-company-name
     * setting is on; the view is hidden when both are empty. The colour comes from the security
     * type's code, or defaultTextColor when secType is null.
     */
    public final void bindDescription(String description, String networkName, SecType secType) {
        if (descriptionView == null) {
            return;
        }
        if (StringUtil.isEmpty(description) && TwsPersistentSettings.instance.isShowCompanyName()) {
            description = networkName;
        }
        if (CommonUtils2.isNotEmpty(description)) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        descriptionView.setTextColor(secType != null ? colorForValue(secType.getCode()) : defaultTextColor);
    }
}
