/*
 * Holds the parameters of one market data request and writes them as tagged fields into a
 * StringBuffer through FixTags. Symbol and market are always written, and the other fields only
 * when set, in a fixed order. writeAll appends a list of requests one after another into the same
 * buffer.
 */
package mktdata;

import app.columnids.FieldBitSet;

import common.BaseUtils;

import control.Control;

import java.util.List;

import app.text.tags.FixTags;

import utils.CommonUtils2;

public class MarketRequest {

    public enum Type {
        REGULAR,
        LEG_DETAILS
    }

    public final String symbol;
    public final String routeCode;
    public final FieldBitSet legs;
    public final Integer contractId;
    public final String market;
    public String requestId;
    public boolean snapshot = false;
    public boolean delayed = false;
    public String extraInfo;
    /** The parent combo's unique key, on the request of a combo leg's record. */
    public String uniqueKey;
    /** Marks a mirror record's request; no tag carries it yet. */
    public boolean mirror;

    public MarketRequest(String symbol, String routeCode, FieldBitSet legs, Integer contractId, String market, String extraInfo) {
        this.symbol = symbol;
        this.routeCode = routeCode;
        this.legs = legs;
        this.contractId = contractId;
        this.market = market;
        this.extraInfo = extraInfo;
    }

    public static void writeAll(List<MarketRequest> mdRequests, StringBuffer sb) {
        int size = mdRequests.size();
        // A NullPointerException is logged and rethrown, so the caller still fails and the buffer
        // keeps whatever the earlier requests wrote.
        for (int i = 0; i < size; i ++) {
            try {
                mdRequests.get(i).write(sb);
            } catch (NullPointerException ex) {
                CommonUtils2.logException(ex);
                throw ex;
            }
        }
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public final void write(StringBuffer sb) {
        if (routeCode != null) {
            FixTags.ROUTE_CODE.write(sb, routeCode);
        }
        FixTags.SYMBOL.write(sb, symbol);
        // Legs are sent Base64-encoded, and only when FieldBitSet.isValid accepts them.
        if (FieldBitSet.isValid(legs)) {
            FixTags.LEGS.write(sb, FieldBitSet.toBase64(legs));
        }
        FixTags.MARKET.write(sb, market);
        if (contractId != null) {
            FixTags.CONTRACT_ID.write(sb, contractId);
        }
        if (requestId != null) {
            FixTags.REQUEST_ID.write(sb, requestId);
        }
        if (uniqueKey != null) {
            FixTags.UNIQUE_KEY.write(sb, uniqueKey);
        }
        // The snapshot and delayed tags appear only when true, and delayed is written as "D".
        if (snapshot) {
            FixTags.SNAPSHOT.write(sb, snapshot);
        }
        // Extra info needs both the feature switch from Control and a non-blank value.
        if (Control.getInstance().getAllowedFeatures().isExtraInfoAllowed() && BaseUtils.isNotBlank(extraInfo)) {
            FixTags.EXTRA_INFO.write(sb, extraInfo);
        }
        if (delayed) {
            FixTags.DELAYED.write(sb, "D");
        }
    }
}
