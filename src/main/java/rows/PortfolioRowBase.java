/*
 * Shared behaviour for portfolio rows, built on abstract accessors that subclasses such as
 * PortfolioRow supply: the target position, the security type and the header flag. It decides
 * whether a row is unavailable or enabled from the position's flags and the combo feature switch
 * in Control. It also builds the row's description text and resolves per-column titles from the
 * position, using the position's record as a fallback.
 */
package rows;

import android.content.Context;

import atws.shared.columnchooser.ColumnFlag;
import atws.shared.util.BaseUIUtil;

import app.model.BaseRow;
import app.model.DisplayItem;
import app.navigation.ColumnTitleProvider;
import app.text.CommonUtils2;
import app.contract3.SecType;

import control.Control;
import control.ColumnDataSource;
import control.RecordBase;

import portfolio.AccountSummary;
import portfolio.Position;

public abstract class PortfolioRowBase
        extends BaseRow
        implements AccountSummary,
ColumnTitleProvider {
    /**
     * Caches the composed description once getDescription builds one; while it is non-empty, later
     * calls return it as is.
     */
    public String _description;

    /**
     * Checks run in order and the first match wins: a null row, a combo header while combos are
     * off, a position flagged T or restricted, a flagged header, and finally a non-header whose
     * position's conid is an unknown code.
     */
    public static boolean isUnavailable(PortfolioRowBase portfolioRowBase) {
        if (portfolioRowBase == null) {
            return true;
        }
        if (!Control.getInstance().getAllowedFeatures().isComboSupported() && portfolioRowBase.isHeader()) {
            return true;
        }
        if (portfolioRowBase.getTarget() != null && (portfolioRowBase.getTarget().hasFlagT() || portfolioRowBase.getTarget().isRestricted())) {
            return true;
        }
        if (portfolioRowBase.isHeader() && portfolioRowBase.isFlagged()) {
            return true;
        }
        return !portfolioRowBase.isHeader() && portfolioRowBase.getTarget() != null && SecType.isUnknownCode(portfolioRowBase.getTarget().getConid());
    }

    @Override
    public boolean isEnabled2() {
        // A row is enabled only when the base class allows it, it is neither a fund nor a header,
        // and its position is absent or neither flagged T nor restricted; headers end up false on
        // every path.
        if (super.isEnabled2() && !SecType.isFund(this.getSource())) {
            if (Control.getInstance().getAllowedFeatures().isComboSupported() || !this.isHeader()) {
                Position position = this.getTarget();
                if (position == null || !position.hasFlagT() && !position.isRestricted()) {
                    if (this.isHeader()) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    @Override
    public CharSequence describe(Context context) {
        Position position = this.getTarget();
        if (position != null) {
            return BaseUIUtil.getPortfolioText(context, position);
        }
        return BaseUIUtil.buildStyledText(context, null, null, null, null);
    }

    @Override
    public String getDescription() {
        if (!CommonUtils2.isEmptyText(this._description)) {
            return this._description;
        }
        SecType secType = this.getSource();
        Position position = this.getTarget();
        // The extended form applies only when the feature is on and the security type is known and
        // not internal; otherwise the min tick alone is returned.
        if (Control.getInstance().getAllowedFeatures().showsExtendedDescription() && secType != null && !DisplayItem.isInternalTag(secType.getCode())) {
            String name = position.getMinTick();
            if (CommonUtils2.isEmptyText(name)) {
                name = position.getShortName();
            }
            if (CommonUtils2.isEmptyText(name)) {
                return name;
            }
            // Forex gets no suffix; other types prefer the position's description, then the first
            // non-empty value of label and industry.
            String suffix = secType == SecType.FOREX ? "" : (CommonUtils2.isEmptyText(position.getDescription()) ? RecordBase.pickNonEmpty(position.getLabel(), position.getIndustry()) : position.getDescription());
            if (CommonUtils2.isEmptyText(suffix)) {
                return name;
            }
            // Example: name ABC and suffix Industry give ABC@Industry, which is cached. The
            // earlier returns cache nothing, so they are rebuilt on each call.
            this._description = name + "@" + suffix;
            return this._description;
        }
        return position.getMinTick();
    }

    @Override
    public String getColumnShortTitle(int column, ColumnFlag columnFlag) {
        Position position = this.getTarget();
        String title = null;
        if (position != null) {
            title = position.getFieldValue(column);
        }
        // Falls back to the position's record when the position has no value for the column;
        // without a position the title stays null.
        if (CommonUtils2.isEmptyText(title) && position != null) {
            ColumnDataSource columnDataSource = position.getRecord();
            if (columnDataSource != null) {
                title = columnDataSource.getFieldValue(column);
            }
        }
        return title;
    }
}
