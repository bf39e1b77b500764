/*
 * Wraps a Position with two values worked out when it is set: its security type, taken from the
 * conid, and a ComboContract parsed from its trading code. setPosition must come before the
 * getters that read the position, since they use the position field directly. The static
 * resolveSymbol chooses display text from the derived state, security type, short-name feature and
 * suspended text, and falls back to the trading code when the chosen text is empty.
 */
package portfolio;

import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.contract3.SecType;
import control.Control;
import control.Record;
import control.RecordBase;
import utils.CommonUtils2;

public class PositionData {
    public ComboContract conidEx;
    public Position position;
    /**
     * Stays UNKNOWN until setPosition runs.
     */
    public SecType secType = SecType.UNKNOWN;

    public Position getPosition() {
        return this.position;
    }

    public void setPosition(Position position) {
        this.position = position;
        this.secType = SecType.fromCode(position.getConid());
        // Null when the trading code is empty, so callers of getConidEx must check for null.
        this.conidEx = this.position.isUnknownCode() ? null : new ComboContract(this.position.getTradingCode());
    }

    public SecType getSecType() {
        return this.secType;
    }

    public String getSymbol() {
        // Bills get no symbol. Otherwise the description is used, and when it is empty the result
        // is whatever RecordBase.pickNonEmpty chooses from the label and the industry.
        return this.secType == SecType.BILL ? null : CommonUtils2.isEmptyText(this.position.getDescription()) ? RecordBase.pickNonEmpty(this.position.getLabel(), this.position.getIndustry()) : getPosition().getDescription();
    }

    public String getCurrency() {
        return this.position.getDescription();
    }

    public ComboContract getConidEx() {
        return this.conidEx;
    }

    public String getSecurityType() {
        return this.position.getSecurityType();
    }

    public String getLocalSymbol() {
        return this.position.getLocalSymbol();
    }

    public String getExchange() {
        return this.position.getPositionExchange();
    }

    public String getDisplaySymbol() {
        return resolveSymbol(this.position, this.secType);
    }

    @Override
    public String toString() {
        return "PositionData[conidEx=" + this.conidEx + "; secType=" + this.secType + "; position=" + this.position + "]";
    }

    public static String resolveSymbol(Position position, SecType secType) {
        String str;
        // Derived positions use the suspended text first, then the underlying from their record's
        // contract details; if there is no record or no details, the result is null and the
        // trading code is used.
        if (position.isDerivedValue()) {
            str = position.isSuspended();
            if (CommonUtils2.isEmptyText(str)) {
                Record record = position.getRecord();
                ContractDetails contractDetails;
                if (record != null) {
                    contractDetails = record.getContractDetails();
                } else {
                    contractDetails = null;
                }
                if (contractDetails != null) {
                    str = contractDetails.getUnderlying2();
                } else {
                    str = null;
                }
            }
        } else {
            boolean isShortNameEnabled = Control.getInstance().getAllowedFeatures().isShortNameEnabled();
            // Non-derived positions try the resolved symbol, then the short name, for futures with
            // short-name off, for forex, or whenever the suspended text is empty. Otherwise they
            // start from the short name, which the suspended text replaces when short-name is on,
            // or when short-name is off and the short name is empty. For example, a stock with
            // short-name on, short name "ABC" and suspended text "XYZ" shows "XYZ".
            if ((SecType.FUTURES == secType && !isShortNameEnabled) || SecType.FOREX == secType || CommonUtils2.isEmptyText(position.isSuspended())) {
                str = position.getResolvedSymbol();
                if (!CommonUtils2.isNotEmpty(str)) {
                    str = position.getShortName();
                }
            } else {
                str = position.getShortName();
                String isSuspended = position.isSuspended();
                if (isShortNameEnabled ? !CommonUtils2.isEmptyText(isSuspended) : CommonUtils2.isEmptyText(str)) {
                    str = isSuspended;
                }
            }
        }
        // Empty text from any branch ends with the trading code, which may itself be null.
        return CommonUtils2.isEmptyText(str) ? position.getTradingCode() : str;
    }
}
