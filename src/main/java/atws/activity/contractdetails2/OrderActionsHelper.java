/*
 * Starts order-related screens for a contract: alert editing, copied or reversed orders, the exit
 * strategy tool, position closing and option rolls. Static helpers build intents from bundles,
 * records and trades and launch the order activity class supplied by the activity router. Instance
 * methods use the contract, position and portfolio type given to the constructor. The exit
 * strategy flow has two steps: showLorreVik starts the tool for a result under
 * RequestCodes.EXIT_STRATEGY, and onLorreVikResult, called from the parent's result handling,
 * reopens the order screen with the returned prices.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import account.AllocationAccount;

import alerts.AlertData;
import alerts.AlertCondition;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.base.BaseActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.orders.LorreVikActivity;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import combo2.ComboLeg;

import alert.AlertInfo;
import alert.ReportType;

import contract.ContractDescription;
import contract.ContractSpec;
import app.contract3.SecType;

import app.orders.Contract;

import control.Control;
import control.OrderSide;
import control.Record;
import control.Values;

import navigation.Navigator;
import app.navigation.AppPlatformHolder;


import orders.OrderData;
import trade.Trade;

import java.util.ArrayList;

import portfolio.Position;

import utils.CommonUtils2;

import uportfolio.UPortfolioType;


/**
 * Order, alert, exit strategy and option roll actions for a contract.
 */
public class OrderActionsHelper {

    public final BaseActivity activity;
    public final Contract contractDetails;
    /**
     * Null when the two-argument constructor is used. closePosition, rollOption and getDisplayName
     * read it, so they need the four-argument form.
     */
    public final Position position;
    public final UPortfolioType portfolioType;

    public OrderActionsHelper(BaseActivity activity, Contract cd) {
        this(activity, cd, null, null);
    }

    public OrderActionsHelper(BaseActivity activity, Contract cd, Position position, UPortfolioType portfolioType) {
        this.activity = activity;
        contractDetails = cd;
        this.position = position;
        this.portfolioType = portfolioType;
    }

    /**
     * Puts the contract under the contract details data key and the subscription key's counter
     * under the index key.
     */
    public static void addContractDetailsExtras(final Contract contractDetails, Intent intent, BaseSubscription.SubscriptionKey key) {
        intent.putExtra("atws.contractdetails.data", contractDetails);
        intent.putExtra("atws.contractdetails.index", key.getCounter());
    }

    /**
     * Prefills the alert editor with a single price condition of report type five. The last price
     * is the condition value, and the account number is added only when an allocation account is
     * given.
     */
    public static Intent createAlertIntent(final Activity activity, final Contract cd, final String lastPrice, final AllocationAccount position) {
        ContractDescription coreDescription = cd != null ? cd.getDescription() : null;
        ContractSpec secondLegDescription = coreDescription != null ? coreDescription.getSpec() : null;
        String secondLegConid = Values.orDefault(secondLegDescription != null ? secondLegDescription.getConid() : null, null);
        AlertInfo.AlertCondition quoteCondition = new AlertInfo.AlertCondition();
        quoteCondition.setType(ReportType.TYPE_FIVE.getId());
        // The contract id pair is the description's conid and its spec's conid, each replaced by
        // "*" when missing. For example, conid 123 with a spec that has no conid gives "123@*",
        // and a null contract gives "*@*".
        quoteCondition.setConidEx((coreDescription != null ? coreDescription.getConid() : "*") + "@" + (!CommonUtils2.isNotEmpty(secondLegConid) ? "*" : secondLegConid));
        quoteCondition.setValue(lastPrice);
        quoteCondition.setLogicBind("o");

        ArrayList<AlertCondition> selectedConditions = new ArrayList<>();
        selectedConditions.add(new AlertCondition(quoteCondition));

        AlertData alertData = new AlertData("", "", selectedConditions, false, null, false);
        final Intent i = new Intent(activity, AlertEditActivity.class);
        i.putExtra("atws.activity.alerts.AlertData", alertData);
        i.putExtra("atws.activity.transparent", true);
        if (position != null) {
            i.putExtra("atws.act.order.account", position.getAccountNumber());
        }
        return i;
    }

    /**
     * Opens the order screen prefilled with a copy of the given order: a duplicate on the same
     * side, or the opposite side when sameOppositeSide is set. Null or invalid order data only
     * logs an error. With clearStack, the calling activity is finished before the new one starts.
     */
    public static void placeOrderCopy(final Activity activity, Bundle optionDataBundle, OrderData order, boolean sameOppositeSide, final boolean clearStack) {
        if (order == null || !order.isValid()) {
            CommonUtils2.logErrorMessage("OrderActionsHelper.placeOrderCopy failed: no activity or order data is missing");
            return;
        }
        if (clearStack) {
            activity.finish();
        }
        OrderDataParcelable orderDataParcelable = OrderDataParcelable.fromOrderData(order);
        // Works on a copy, so the caller's bundle keeps its own order id and side.
        Bundle cloneOptionDataBundle = new Bundle(optionDataBundle);
        OrderSide orderSide = OrderSide.fromCode(CommonUtils2.firstChar(orderDataParcelable.getSide()));
        if (sameOppositeSide) {
            OrderSide moppSide = orderSide.opposite(); // get opposite side

            char moppSideChar;

            // If the side has no opposite, the order still opens. It defaults to the buy code, and
            // the rejected side is logged.
            if (moppSide == null) {
                CommonUtils2.logErrorMessage("orderSide=" + orderSide + " is invalid to get oppositeSide: order=" + order);
                moppSideChar = OrderSide.BUY.code();
            } else {
                moppSideChar = moppSide.code();
            }

            orderDataParcelable.side(String.valueOf(moppSideChar));
            cloneOptionDataBundle.putChar("atws.act.contractdetails.orderSide", moppSideChar);
        } else {
            cloneOptionDataBundle.putChar("atws.act.contractdetails.orderSide", orderSide.code());
        }
        // The copy drops the source order's id. The order data travel under the duplicate key
        // instead.
        cloneOptionDataBundle.remove("atws.act.order.orderId");
        cloneOptionDataBundle.putParcelable("atws.activity.order.data.duplicate", orderDataParcelable);
        // Records where the order came from: "moppside" for an opposite-side copy, "mduplicate"
        // for a plain duplicate.
        cloneOptionDataBundle.putString("atws.act.contractdetails.orderOrigin", sameOppositeSide ? "moppside" : "mduplicate");
        final Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getOrderActivityClass());
        intent.putExtras(cloneOptionDataBundle);
        activity.startActivity(intent);
    }

    /**
     * Copies a completed trade as a new order on the same record. The contract comes from the
     * record and the size from the trade's quantity. A null record or trade, an incomplete trade,
     * or a null quantity returns without opening anything. The caller is never finished, because
     * clearStack is passed as false.
     */
    public static void placeOrderOnRecord(Activity activity, Record record, Trade trade, boolean sameOppositeSide) {
        if (record == null || trade == null || !trade.isComplete()) {
            return;
        }

        Contract contractDetails2 = Contract.fromRecord(record);
        Bundle optionDataBundle = new Bundle();
        optionDataBundle.putParcelable("atws.contractdetails.data", contractDetails2);
        Number size = trade.getQuantity();
        if (size == null) {
            return;
        }
        optionDataBundle.putDouble("atws.act.contractdetails.orderSize", size.doubleValue());
        optionDataBundle.putBoolean("atws.activity.orders.sameRecord", true);

        OrderData.TradeOrder orderId = new OrderData.TradeOrder(trade, null);

        placeOrderCopy(activity, optionDataBundle, orderId, sameOppositeSide, false);
    }

    /**
     * Acts only on a successful exit-strategy result; any other request or result code is ignored.
     * The parent is finished, and its own intent extras are copied into a fresh order-screen
     * intent.
     */
    public static void onLorreVikResult(Activity parent, int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.EXIT_STRATEGY && resultCode == Activity.RESULT_OK) {
            parent.finish();

            final Bundle orderDataBundle = new Bundle(parent.getIntent().getExtras());

            final Intent intent = new Intent(parent, AppPlatformHolder.getActivityRouter().getOrderActivityClass());
            intent.putExtras(orderDataBundle);

            // Each price is forwarded only when the tool returned it. Because hasExtra is checked
            // first, the Double.MAX_VALUE default is never read.
            if (data.hasExtra("atws.activity.exit.strategy.stop.loss.price")) {
                double stopLossPrice = data.getDoubleExtra("atws.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE);
                intent.putExtra("atws.activity.exit.strategy.stop.loss.price", stopLossPrice);
            }
            if (data.hasExtra("atws.activity.exit.strategy.profit.taker.price")) {
                double profitTakerPrice = data.getDoubleExtra("atws.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE);
                intent.putExtra("atws.activity.exit.strategy.profit.taker.price", profitTakerPrice);
            }

            parent.startActivity(intent);
        }
    }

    /**
     * Does nothing beyond a warning log while the activity is paused, and the cast requires a
     * BaseActivity. Otherwise it starts the tool for a result under RequestCodes.EXIT_STRATEGY,
     * which onLorreVikResult handles.
     */
    public static void showLorreVik(Activity activity, BaseSubscription.SubscriptionKey subsKey, Contract contractDetails, Long orderId, OrderSide sideToClose) {
        BaseActivity baseActivity = (BaseActivity) activity;
        ActivityStateMask pState = baseActivity.states();
        CommonUtils2.logMessageWithFlag("PTE.showLorreVik(orderId=" + orderId + ") states: " + pState, true);
        if (pState.isPaused()) {
            CommonUtils2.logWarning("ignored showLorreVikTool: OrderEditActivity is paused");
            return;
        }
        try {
            if (false) {
                // createIntent does not declare this checked exception
                throw (PackageManager.NameNotFoundException) null;
            }
            // The tool gets the code of the side to close, followed by the order id and the
            // contract details extras.
            Intent intent = LorreVikActivity.createIntent(activity, sideToClose.code());
            intent.putExtra("atws.act.order.orderId", orderId);
            addContractDetailsExtras(contractDetails, intent, subsKey);
            activity.startActivityForResult(intent, RequestCodes.EXIT_STRATEGY);
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils2.logErrorWithCause("showLorreVikTool error: " + e, e);
        }
    }

    public static void showLorreVikForOrder(BaseActivity activity, Contract cd, Trade order, Long orderId) {
        // The side to close is the trade's own side as read by OrderSide.fromValue. Each call
        // creates a fresh subscription key.
        showLorreVik(activity, activity.createSubscriptionKey(), cd, orderId, OrderSide.fromValue(order.getSide()));
    }

    public void closePosition() {
        createClosePositionOrder(position.getQuantityText());
    }

    /**
     * Event-trading contracts open the event trader order for the spec's conid and skip the
     * regular order screen. Otherwise the quantity text is parsed, and its sign chooses the side
     * code passed as a char: a negative size gives one code, and zero or positive gives the other.
     * The intent goes through the read/write switch when Control requires it, and starts directly
     * otherwise.
     */
    public void createClosePositionOrder(String quantity) {
        if (contractDetails.getDescription().isEventTrading()) {
            ContractDetailsActUtils.openEventTraderOrder(activity, contractDetails.getSpec().getConId(), true);
            return;
        }

        CommonUtils2.logMessage("createClosePositionOrder()");
        final double sizeDbl = BaseUIUtil.parseNumber(quantity);
        final int orderType = (sizeDbl < 0) ? 66 : 83;

        final Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getOrderActivityClass());

        intent.putExtra("atws.contractdetails.data", contractDetails);
        // The parsed size is passed with its sign unchanged; only the side code depends on it.
        intent.putExtra("atws.act.contractdetails.orderSize", sizeDbl);
        intent.putExtra("atws.act.contractdetails.orderSide", (char) orderType);
        intent.putExtra("atws.act.contractdetails.orderClose", true);
        intent.putExtra("atws.activity.orders.sameRecord", true);

        if (Control.getInstance().needsReadWriteSwitch()) {
            activity.roRwSwitchLogic().startRoRwSwitch(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    public Contract getContractDetails() {
        return contractDetails;
    }

    public void showAlerts() {
        Navigator.alerts().show(activity, getContractDetails().getComboContract());
    }

    public String getDisplayName() {
        return resolveDisplayName(position);
    }

    /**
     * For sec types that use position names, the name comes from the position. For a phantom
     * position it comes from the portfolio position with the same conidEx instead. A non-empty
     * display name wins over the description. Other sec types use the contract spec's display
     * name.
     */
    public String resolveDisplayName(Position pos) {
        if (SecType.usesPositionName(SecType.fromCode(contractDetails.getSecTypeCode()))) {
            if (pos.isPhantom()) {
                final Position phantomPosition =
                        Control.getInstance().getPortfolio(portfolioType).findPosition(pos.getRecord().getConidEx());

                // The lookup result is used without a null check, so a phantom position needs a
                // match in the portfolio of portfolioType.
                if (!CommonUtils2.isEmpty(phantomPosition.getDisplayName()))
                    return phantomPosition.getDisplayName();
                else
                    return phantomPosition.getDescription();
            }

            if (!CommonUtils2.isEmpty(pos.getDisplayName()))
                return pos.getDisplayName();
            else
                return pos.getDescription();
        }
        return getContractDetails().getSpec().getDisplayName();
    }

    public void rollOption() {
        startOptionRoll(position.getQuantityText());
    }

    /**
     * Starts the web combo option roll with one leg: the contract spec sized by the parsed open
     * quantity. The value passed as secondLegConId is the contract's sec type code. The result
     * comes back under RequestCodes.OPTION_ROLL.
     */
    public void startOptionRoll(String openQuantity) {
        final String conid = contractDetails.getRecord().getConid();
        final ContractSpec secondLegContract = contractDetails.getSpec();
        final String secondLegConId = contractDetails.getSecTypeCode();
        final String displayName = this.getDisplayName();
        final double maxLegsQuantity = BaseUIUtil.parseNumber(openQuantity);

        ArrayList<ComboLeg> legsList = new ArrayList<>();
        legsList.add(new ComboLeg(secondLegContract, maxLegsQuantity));

        Intent i = WebAppComboActivity.getOptionRollStartActivityIntent(activity, displayName, conid, secondLegConId, null, legsList);
        activity.startActivityForResult(i, RequestCodes.OPTION_ROLL);
    }
}
