/*
 * Helpers for opening the future spreads screen from a contract record. canShowSpreads checks the
 * feature flag and the record fields the screen needs. createArgs packs the conid, the split
 * exchange list and the symbol into a Bundle under fixed keys, and getExchangeList reads the list
 * back from such a Bundle. createIntent opens an inline contract search that excludes BAG
 * contracts.
 */
package app.caltelor;

import utils.Logger;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.shared.util.SelectContractIntents;

import utils.CommonUtils2;

import app.contract3.SecType;
import app.contract3.SecurityType;

import control.AllowedFeatures;
import control.Record;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CalteLorUtils {

    public static final Logger LOG = new Logger("CalteLorUtils");

    public static Bundle createArgs(Record record) {
        Bundle result = new Bundle();
        String futExchanges = record.getFuturesExchanges();
        SecType secType = SecType.fromCode(record.getSecType());
        String symbol = record.getSymbol();
        if (CommonUtils2.isNotBlank(futExchanges)) {
            // Future records supply their future conidEx, all others the plain conidEx;
            // canShowSpreads applies the same choice, so keep both in step.
            String conid = (SecType.isFuture(secType)) ? record.getFutureConidEx() : record.getConidEx();
            // Exchanges come as one semicolon-separated string, for example "A;B" becomes ["A",
            // "B"].
            String[] exchangeList = futExchanges.split(";");
            if (!CommonUtils2.isNotBlank(conid) || !CommonUtils2.isNotBlank(symbol) || exchangeList.length <= 0) {
                LOG.err(String.format("Future spread args could not be created. Conid: %s. Symbol: %s. Exch list %s",
                        conid, symbol, futExchanges));
                // On missing fields the Bundle goes back empty, so readers find none of the keys
                // below; getExchangeList then gives an empty list.
                return result;
            }

            result.putString("atws.activity.conidExchange", conid);
            result.putStringArray("atws.activity.exchangelist", exchangeList);
            result.putString("atws.activity.symbol", symbol);
        } else {
            LOG.err(String.format("Future spread args could not be created for [%s]. Futures exchanges is null", record));
        }
        return result;
    }

    public static List<String> getExchangeList(Bundle bundle) {
        // Never returns null: a missing Bundle or missing key gives an empty list.
        ArrayList<String> exchangeList = new ArrayList<>();
        if (bundle == null) {
            return exchangeList;
        }
        String[] excStr = bundle.getStringArray("atws.activity.exchangelist");
        if (excStr == null) {
            return exchangeList;
        }
        // Copied into an ArrayList because Arrays.asList has a fixed size, so callers can add to
        // or remove from the result.
        exchangeList = new ArrayList<>(Arrays.asList(excStr));
        return exchangeList;
    }

    public static Intent createIntent(Context context) {
        List<SecType> excluded = Collections.singletonList(SecType.BAG);

        return SelectContractIntents.createInlineSearchIntent(context, SecType.toCodes(excluded), new String[]{SecurityType.DEFAULT.toString()},
                SecType.FUTURES.toString());
    }

    public static boolean canShowSpreads(Record record) {
        // With the feature flag off no record qualifies, whatever its fields.
        if (!AllowedFeatures.isQd4FutSpreads()) {
            return false;
        }
        String futExchanges = record.getFuturesExchanges();
        SecType secType = SecType.fromCode(record.getSecType());
        String symbol = record.getSymbol();
        if (CommonUtils2.isNotBlank(futExchanges) && CommonUtils2.isNotBlank(symbol)) {
            return (SecType.isFuture(secType)) ? CommonUtils2.isNotBlank(record.getFutureConidEx()) : CommonUtils2.isNotBlank(record.getConidEx());
        }
        return false;
    }
}
