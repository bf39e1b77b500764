/*
 * Fills the P&L part of a contract's position section from a record and its portfolio values. It
 * picks the amount by security type and leaves daily P&L blank when that feature is off.
 */
package atws.activity.contractdetails2;

import android.view.View;

import atws.activity.contractdetails.ContractPnlHolder;

import app.contract3.SecType;

import control.Control;
import control.Record;

import app.platform.ClientController;

import portfolio.AccountValues;

public class PositionPnlHolder extends ContractPnlHolder {

    public PositionPnlHolder(View view) {
        super(view);
    }

    /**
     * Left empty: this holder is filled only through updateValues, which needs the portfolio
     * values as well as the record.
     */
    @Override
    public void bindRecord(Record record, int statusColor) {
    }

    public void updateValues(Record record, AccountValues portfolio, int statusColor) {
        setRecord2(record);
        final SecType secType = SecType.fromCode(record.getSecType());
        // Bonds show the portfolio's getDefaultCode value, and every other type its getSma value.
        final String pnlValue = SecType.isBond(secType) ? portfolio.getDefaultCode() : portfolio.getSma();
        bindPnlAmount(pnlValue, record.isUpdatePending());
        final String dailyPnLValue;
        if (ClientController.getInstance().isDailyPnlEnabled()) {
            dailyPnLValue = portfolio.getDailyPnl();
        } else {
            dailyPnLValue = "";
        }
        bindPnlValue(dailyPnLValue, record.isSnapshotOnly() && !Control.getInstance().getAllowedFeatures().isLiveAllowed(), statusColor, record.isDelayed());
    }
}
