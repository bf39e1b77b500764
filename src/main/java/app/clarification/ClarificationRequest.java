/*
 * Builds the outgoing clarification message of type "cc" with a new id. The symbol and the last
 * clarification timestamp are always included. Origin, side, order type, combo key and time in
 * force are added only when set, and the side, order type and combo use the same tests that
 * ClarificationCache applies when building its keys.
 */
package app.clarification;

import common.BaseUtils;

import app.contract3.ComboContract;

import control.OrderSide;

import crypto.BelreLiaOrigin;

import app.message.FixMessage;

import orders.OrderType;
import orders.TimeInForce;

import app.text.tags.FixTags;

public class ClarificationRequest extends FixMessage {

    public ClarificationRequest() {
        super("cc");
    }

    public static ClarificationRequest create(String underLeg,
                                              BelreLiaOrigin origin,
                                              long lastClarificationTimestamp,
                                              OrderSide side,
                                              OrderType orderType,
                                              ComboContract currentCombo,
                                              TimeInForce tif) {
        ClarificationRequest message = new ClarificationRequest();
        message.addNewId();
        message.addField(FixTags.CLARIFICATION_SYMBOL.create(underLeg))
                .addField(FixTags.CLARIFICATION_TIMESTAMP.create(lastClarificationTimestamp));
        // Unlike the cache key, which always appends the origin, the message leaves out an empty
        // origin.
        if (!BaseUtils.isEmptyObject(origin)) {
            message.addField(FixTags.CLARIFICATION_ORIGIN.create(origin.origin()));
        }
        if (OrderSide.isSpecified(side)) {
            message.addField(FixTags.ORDER_SIDE.create(String.valueOf(side.getCode())));
        }
        if (!OrderType.isDefault(orderType)) {
            message.addField(FixTags.ORDER_TYPE.create(orderType.getToken().getCode()));
        }
        if (!ComboContract.isNullOrUnset(currentCombo)) {
            message.addField(FixTags.COMBO_KEY.create(currentCombo.getUniqueKey()));
        }
        if (tif != null) {
            message.addField(FixTags.TIME_IN_FORCE.create(tif.getCode()));
        }
        return message;
    }
}
