package pdf.strategy;

import java.util.ArrayList;
import java.util.List;

import app.message.FixFieldMap;
import app.text.DelimitedTokenizer;
import app.text.tags.FixTags;
import common.BaseUtils;
import utils.CommonUtils2;

/**
 * The reply to the choice of an underlying: the symbol and contract the server found, the
 * expiries it offers and whether the user's own forecast may be used.
 */
public class PdfSymbolReply extends PdfReply {

    public final String m_symbol;
    public final String m_contract;
    public final AlertData[] m_contractList;
    public final boolean m_probabilityEnabled;

    public PdfSymbolReply(FixFieldMap map) {
        super(map);
        m_symbol = FixTags.SYMBOL_ENTERED.readFrom2(map);
        m_contract = FixTags.UNDERLYING_CONID_EX.readFrom2(map);
        m_probabilityEnabled = CommonUtils2.isNotEmpty(FixTags.PDF_UI_CAPABILITIES.readFrom2(map));
        List<AlertData> expiries = new ArrayList<AlertData>();
        String text = FixTags.PDF_EXPIRIES.readFrom2(map);
        if (CommonUtils2.isNotEmpty(text)) {
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(text, ";");
            while (tokenizer.hasMoreTokens()) {
                String expiry = tokenizer.nextToken();
                expiries.add(new AlertData(expiry, BaseUtils.equalStrings(expiry, getReplyExpiry())));
            }
        }
        m_contractList = expiries.toArray(new AlertData[0]);
    }

    public String getSymbol() {
        return m_symbol;
    }

    public String getContract() {
        return m_contract;
    }

    public AlertData[] getContractList() {
        return m_contractList;
    }

    public boolean isProbabilityEnabled() {
        return m_probabilityEnabled;
    }
}
