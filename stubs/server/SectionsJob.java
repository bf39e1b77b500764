// A plain stand-in for the broker's server (not the real one): the contract details' web sections.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The contract details' web sections (ContractDetailsActivity4's fundamentals sections "main", on
 * the Quote tab, and "company", and their editor ContractDetails4WebSectionEditActivity, which the
 * page menu's Customize quote and Customize company open): the "qd_sections" descriptor file that
 * the login's download hands out (LoginJob.onDownload; WebAppDescriptorsMetaData.QD_SECTIONS, read
 * by loadTabWidgets: "tabs", each its "id" and "widgets", each widget a "caption" and a "tag"; its
 * "qd_sections" list of web pages, read by CdSection, is empty: the stand-in serves none), and a
 * quote's sections (7872 CONTRACT_DETAILS4_SECTIONS, Record.supportedSections: per section its id,
 * RS and the comma list of the widgets the contract has, the sections split by FS), sent when the
 * quote asks for the contract details (MarketField.CONTRACT_DETAILS, as the details' record does:
 * ContractDetailsLauncher.buildAttributes) and computed from the contract's security type. The widgets' tags and captions are the
 * stand-in's own (placeholders until the server's are known).
 */
public final class SectionsJob {
    /** The file's name, as WebAppDescriptorsMetaData.QD_SECTIONS asks for it. */
    static final String FILE_NAME = "qd_sections";
    /** The section ids (ContractDetails4SectionDescriptor.iServerCodeName) in the file's order. */
    private static final String[] SECTIONS = {"main", "company"};
    /** Each widget: its section, its tag, its caption and the security types that have it. */
    private static final String[][] WIDGETS = {
        {"main", "key_stats", "Key statistics", "STK,FUT"},
        {"main", "dividends", "Dividends", "STK"},
        {"main", "analyst_ratings", "Analyst ratings", "STK"},
        {"main", "short_interest", "Short interest", "STK"},
        {"company", "profile", "Profile", "STK"},
        {"company", "financials", "Financials", "STK"},
        {"company", "ownership", "Ownership", "STK"},
    };

    private SectionsJob() {
    }

    /** The body of the "qd_sections" file; for any other file the body it was given. */
    static String descriptor(String fileName, String body) throws org.json.JSONException {
        if (!FILE_NAME.equals(fileName)) {
            return body;
        }
        org.json.JSONArray tabs = new org.json.JSONArray();
        for (String section : SECTIONS) {
            org.json.JSONArray widgets = new org.json.JSONArray();
            for (String[] widget : WIDGETS) {
                if (widget[0].equals(section)) {
                    widgets.put(new org.json.JSONObject().put("caption", widget[2]).put("tag", widget[1]));
                }
            }
            tabs.put(new org.json.JSONObject().put("id", section).put("widgets", widgets));
        }
        return new org.json.JSONObject().put("qd_sections", new org.json.JSONArray()).put("tabs", tabs).toString();
    }

    /** Puts the contract's sections (7872) in the quote when it asks for the contract details and the contract has any. */
    static void sections(Contract contract, java.math.BigInteger fields, Fix message) {
        if (!fields.testBit(app.columnids.MarketField.CONTRACT_DETAILS)) {
            return;
        }
        List<String> sections = new ArrayList<>();
        for (String section : SECTIONS) {
            List<String> tags = new ArrayList<>();
            for (String[] widget : WIDGETS) {
                if (widget[0].equals(section) && List.of(widget[3].split(",")).contains(contract.getSecType())) {
                    tags.add(widget[1]);
                }
            }
            if (!tags.isEmpty()) {
                sections.add(section + FixUtils.RS_STRING + String.join(",", tags));
            }
        }
        if (!sections.isEmpty()) {
            message.put(FixTags.CONTRACT_DETAILS4_SECTIONS.getId(), String.join(FixUtils.FS_STRING, sections));
        }
    }
}
