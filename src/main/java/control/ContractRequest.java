/*
 * Builds contract search requests of message type "v", each with a new id. A request is built
 * either from search text or from scanner details. Both kinds end with the same tail: a period
 * field and a base64-encoded bitset of three market fields.
 */
package control;

import app.columnids.FieldBitSet;
import app.columnids.MarketField;
import app.message.FixMessage;
import app.store.PairListUtils;
import app.store.ScannerDetails;
import app.text.tags.FixTags;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contract search request sent to the server.
 */
public class ContractRequest extends FixMessage {
    /**
     * addCommonFields encodes these ids into the FIELDS tag, so adding an id here widens the
     * fields every request asks for.
     */
    public static final List<Integer> FIELD_IDS = new ArrayList<Integer>(
    		Arrays.<Integer>asList(
    				MarketField.DESCRIPTION,
    				MarketField.COMPANY, 
    				MarketField.EXCHANGES));

    public ContractRequest() {
        super("v");
    }

    /**
     * Called last by both factories, so the shared fields follow the search-specific ones.
     */
    public static void addCommonFields(ContractRequest req) {

        req.addField(FixTags.PERIOD.create(14));

        FieldBitSet fbSet = FieldBitSet.fromIds(FIELD_IDS);
        String fbString = FieldBitSet.toBase64(fbSet);

        // fields set.
        req.addField(FixTags.FIELDS.create(fbString));
    }

    public static ContractRequest forSymbol(String symbol) {
        ContractRequest req = new ContractRequest();
        req.addNewId();
        req.addField(FixTags.SEARCH_TYPE.create("B"));
        req.addField(FixTags.SEARCH_TEXT.create(symbol));
        addCommonFields(req);
        return req;
    }

    public static ContractRequest forContract(ScannerDetails cd) {
        ContractRequest req = new ContractRequest();
        req.addNewId();

        req.addField(FixTags.INSTRUMENT.create(cd.getInstrumentCode()));
        req.addField(FixTags.LOCATION_CODE.create(cd.getLocationCode()));
        String idsString;
        // The filter pairs are serialized first, and the FILTERS tag is added only when the result
        // is non-empty; a scanner with no filters leaves the tag out.
        if (CommonUtils2.isNotEmpty(
                idsString = PairListUtils.serializePairs(cd.getFilters(), new StringBuffer()).toString())) {
            req.addField(FixTags.FILTERS.create(idsString));
        }
        req.addField(FixTags.SCAN_CODE.create(cd.getScannerTypeCode()));

        addCommonFields(req);

        return req;
    }

    /**
     * Creates a request that carries only a new id.
     */
    public static ContractRequest createEmpty() {
        ContractRequest req = new ContractRequest();
        req.addNewId();
        return req;
    }
}
