package atws.shared.activity.combo;

import app.message.FixMessage;
import app.model.BaseRow;
import app.navigation.ColumnTitleProvider;

import atws.shared.columnchooser.ColumnFlag;


import chaindata.OptionContract;

import utils.CommonUtils2;

/**
 * Represents a row in the Option Chain
 */
public class OptionChainRow extends BaseRow implements ColumnTitleProvider {

    /**
     * Moves are made by setState, toggleReceivedState and resetRequested; nothing here enforces an
     * order between the states.
     */
    public static enum STATE {
        NOT_REQUESTED,
        REQUESTED,
        RECEIVED_PARTIALLY,
        RECEIVED
    }

    public final String strike;
    public final OptionContract callModel;
    public final OptionContract putModel;
    public final FixMessage callSide = new FixMessage("");
    public final FixMessage putSide = new FixMessage("");
    public STATE state = STATE.NOT_REQUESTED;

    public OptionChainRow(String strikeIn) {
        strike = strikeIn;
        callModel = new OptionContract(strikeIn);
        putModel = new OptionContract(strikeIn);
        // A row with empty strike text is marked RECEIVED at once instead of NOT_REQUESTED.
        if (CommonUtils2.isEmptyText(strike)) {
            state = STATE.RECEIVED;
        }
    }

    @Override
    public String getColumnShortTitle(int columnHeaderId, ColumnFlag params) {
        if (params == null) {
            CommonUtils2.logErrorMessage("OptionChainRow.getFixValue: params is undefined.");
        }
        return (params != null && params.isEnabled() ? callSide : putSide).getFieldValue(columnHeaderId);
    }

    public boolean isValidStrike() {
        return CommonUtils2.isEmptyText(strike);
    }


    public void setState(STATE stateIn) {
        state = stateIn;
    }

    /**
     * RECEIVED_PARTIALLY goes to RECEIVED; any other state, RECEIVED included, goes to
     * RECEIVED_PARTIALLY. Example: NOT_REQUESTED, toggle gives RECEIVED_PARTIALLY, toggle again
     * gives RECEIVED.
     */
    public void toggleReceivedState() {
        if (getState() == STATE.RECEIVED_PARTIALLY) {
            setState(STATE.RECEIVED);
            return;
        }
        setState(STATE.RECEIVED_PARTIALLY);
    }

    /**
     * Only REQUESTED falls back to NOT_REQUESTED; received states are kept.
     */
    public void resetRequested() {
        if (state == STATE.REQUESTED) {
            state = STATE.NOT_REQUESTED;
        }
    }

    public STATE getState() {
        return state;
    }

    public void addOrder(FixMessage order, boolean isCall) {
        if (isCall) {
            callSide.mergeFrom(order);
        } else {
            putSide.mergeFrom(order);
        }
    }

    public String getStrike() {
        return strike;
    }

    /**
     * These getters all read from the side's OptionContract chosen by getSideModel.
     */
    public String getChange(boolean isCall) {
        return getSideModel(isCall).change();
    }
    public String getClose(boolean isCall) {
        return getSideModel(isCall).close();
    }
    public String getLow(boolean isCall) {
        return getSideModel(isCall).low();
    }
    public String getHigh(boolean isCall) {
        return getSideModel(isCall).high();
    }
    public String getAsk(boolean isCall) {
        return getSideModel(isCall).ask();
    }
    public String getLast(boolean isCall) {
        return getSideModel(isCall).last();
    }
    public String getBid(boolean isCall) {
        return getSideModel(isCall).bid();
    }
    public String getVolume(boolean isCall) {
        return getSideModel(isCall).volume();
    }
    public String getOpenInterest(boolean isCall) {
        return getSideModel(isCall).openInterest();
    }
    public String getImpliedVol(boolean isCall) {
        return getSideModel(isCall).impliedVol();
    }
    public String getDelta(boolean isCall) {
        return getSideModel(isCall).delta();
    }
    public String getVega(boolean isCall) {
        return getSideModel(isCall).vega();
    }
    public Double getTheta(boolean isCall) {
        return getSideModel(isCall).theta();
    }

    /**
     * true selects callModel, false putModel.
     */
    public OptionContract getSideModel(boolean isCall) {
        return isCall ? callModel : putModel;
    }

    /**
     * These setters write into the same OptionContract; setNetChange stores into net.
     */
    public void setPercentChange(String val, boolean isCall) {
        getSideModel(isCall).percentChange(val);
    }
    public void setChange(String val, boolean isCall) {
        getSideModel(isCall).change(val);
    }
    public void setClose(String val, boolean isCall) {
        getSideModel(isCall).close(val);
    }
    public void setLow(String val, boolean isCall) {
        getSideModel(isCall).low(val);
    }
    public void setHigh(String val, boolean isCall) {
        getSideModel(isCall).high(val);
    }
    public void setAsk(String val, boolean isCall) {
        getSideModel(isCall).ask(val);
    }
    public void setLast(String val, boolean isCall) {
        getSideModel(isCall).last(val);
    }
    public void setBid(String bid, boolean isCall) {
        getSideModel(isCall).bid(bid);
    }
    public void setVolume(String bid, boolean isCall) {
        getSideModel(isCall).volume(bid);
    }
    public void setOpenInterest(String openIntr, boolean isCall) {
        getSideModel(isCall).openInterest(openIntr);
    }
    public void setImpliedVol(String impliedV, boolean isCall) {
        getSideModel(isCall).impliedVol(impliedV);
    }
    public void setDelta(String delta, boolean isCall) {
        getSideModel(isCall).delta(delta);
    }
    public void setVega(String vega, boolean isCall) {
        getSideModel(isCall).vega(vega);
    }
    public void setTheta(Double d, boolean isCall) {
        getSideModel(isCall).theta(d);
    }
    public void setNetChange(String netChange, boolean isCall) {
        getSideModel(isCall).net(netChange);
    }
    public String toString() {
        return "OptionChainRow[strike=" + strike + "]"
                + " [CALL:" + callSide + "]"
                + " [PUT:" + putSide + "]";
    }
}
