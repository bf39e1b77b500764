/*
 * Turns a close-currency preview reply into plain fields and a list of per-currency conversion
 * rows. The constructor reads the account, currency pair and exchange rate from FIX tags and
 * splits the pair. It then parses the preview JSON for the contracts, commission, total, order
 * type and routing. isValid reports whether all of those parts arrived, and the bottom sheet uses
 * it to decide between drawing the preview and failing.
 */
package atws.activity.fxconversion;

import java.util.ArrayList;
import java.util.List;

import app.message.FixFieldMap;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import flags.CurrencyFlagUtils;
import utils.CommonUtils2;
import utils.StringPair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloseCurrencyPreview {
    public final String account;
    /**
     * Filled in JSON order, one entry per contract; it stays empty if the JSON is absent or fails
     * before its contracts are read.
     */
    public final List<PreviewContract> contracts = new ArrayList<>();
    public String fromCurrency;
    public String toCurrency;
    public StringPair commission;
    public StringPair total;
    public String orderType;
    public String routing;
    public String currencyPairs;
    public String exchangeRate;
    public String alternateExchangeRate;

    public CloseCurrencyPreview(MessageProxy msg) {
        FixFieldMap parsedMessage = msg.getParsedMessage();
        account = FixTags.ACCOUNT.readFrom2(parsedMessage);
        // The pair comes as "FROM;TO"
        currencyPairs = FixTags.CURRENCY_PAIR.readFrom2(parsedMessage);
        exchangeRate = parsedMessage.getString(FixTags.EXCHANGE_RATE.getId());
        // "EUR;USD" gives EUR as the from currency and USD as the to currency. A null pair becomes
        // "", which splits into one element, so both stay null; any count other than two leaves
        // them null.
        String[] currencies = CommonUtils2.nullToEmpty(currencyPairs).split(";");
        if (currencies.length == 2) {
            fromCurrency = currencies[0];
            toCurrency = currencies[1];
        }

        // Only the first entry of account_contracts, commissions and total is read. A
        // JSONException partway keeps whatever was already parsed; for example, a missing
        // "routing" keeps the contracts and order type but leaves routing null, so isValid is
        // false.
        String json = FixTags.PREVIEW_JSON.readFrom2(parsedMessage);
        if (json != null) {
            try {
                JSONObject previewJson = new JSONObject(json);
                JSONArray accountContracts = previewJson.getJSONArray("account_contracts");
                JSONObject accountContract = (JSONObject) accountContracts.get(0);
                JSONArray accountContractList = accountContract.getJSONArray("contracts");
                for (int i = 0; i < accountContractList.length(); i++) {
                    JSONObject contractJson = (JSONObject) accountContractList.get(i);
                    PreviewContract contract = new PreviewContract(contractJson);
                    contracts.add(contract);
                }

                JSONArray commissions = previewJson.getJSONArray("commissions");
                JSONObject commissionJson = (JSONObject) commissions.get(0);
                // The pair holds the currency first and the value second; total is built the same
                // way.
                commission = new StringPair(commissionJson.getString("currency"), commissionJson.getString("value"));

                JSONArray totalArray = previewJson.getJSONArray("total");
                JSONObject totalJson = (JSONObject) totalArray.get(0);
                total = new StringPair(totalJson.getString("currency"), totalJson.getString("value"));

                orderType = previewJson.getString("order_type");
                routing = previewJson.getString("routing");
            } catch (JSONException e) {
                CommonUtils2.logErrorWithCause(e.getMessage(), e);
            }
        }
    }

    public String getCurrencyPairs() {
        return currencyPairs;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public String getAlternateExchangeRate() {
        return alternateExchangeRate;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    public StringPair getCommission() {
        return commission;
    }

    /**
     * Valid only with at least one contract, complete commission and total pairs, and non-empty
     * order type and routing.
     */
    public boolean isValid() {
        return !contracts.isEmpty() && StringPair.isCompletePair(commission) && StringPair.isCompletePair(total) &&
                CommonUtils2.isNotEmpty(orderType) && CommonUtils2.isNotEmpty(routing);
    }

    public String getOrderType() {
        return orderType;
    }

    public String getAccount() {
        return account;
    }

    public String getRouting() {
        return routing;
    }

    public List<PreviewContract> getContracts() {
        return contracts;
    }

    public String getFromCurrency() {
        return fromCurrency;
    }

    public StringPair getTotal() {
        return total;
    }

    /**
     * One conversion row of the preview; the bottom sheet inflates a row layout for each.
     */
    public static class PreviewContract {
        public final String amountFrom;
        public final String amountTo;
        public final String currencyFrom;
        public final String currencyTo;
        public final String fromFlag;
        public final String toFlag;

        /**
         * Every key is required, so a missing one throws and ends the outer JSON parse. The flag
         * keys are derived from the two currency codes.
         */
        public PreviewContract(JSONObject json) throws JSONException {
            amountFrom = json.getString("amount_from");
            amountTo = json.getString("amount_to");
            currencyFrom = json.getString("currency_from");
            currencyTo = json.getString("currency_to");
            fromFlag = CurrencyFlagUtils.flagKey(currencyFrom);
            toFlag = CurrencyFlagUtils.flagKey(currencyTo);
        }

        public String getAmountFrom() {
            return amountFrom;
        }

        public String getAmountTo() {
            return amountTo;
        }

        public String getCurrencyFrom() {
            return currencyFrom;
        }

        public String getCurrencyTo() {
            return currencyTo;
        }

        public String getFromFlag() {
            return fromFlag;
        }

        public String getToFlag() {
            return toFlag;
        }
    }
}
