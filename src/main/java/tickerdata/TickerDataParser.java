/*
 * Turns a FIX-style response into a list of link entries and a list of phone entries, and passes
 * both to a TickerListener; error text is forwarded unchanged. The parsed message holds parallel
 * lists keyed by tag id, and entry i of each list describes the same item. The CODE list decides
 * how many entries are read, and entries with neither a link id nor a phone are dropped.
 */
package tickerdata;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.links.Link;
import app.message.FixParser;
import app.message.MessageProxy;

import common.BaseUtils;
import app.text.tags.FixTags;

import request.RequestCallback;

import utils.StringList;

public class TickerDataParser extends RequestCallback {
    public final TickerListener listener;

    public TickerDataParser(TickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String error) {
        listener.onMessage(error);
    }

    @Override
    public void onResponse(MessageProxy message) {
        // Each tag id maps to a StringList of values, and a tag missing from the message gives
        // null.
        Hashtable<Integer, Object> parsed = FixParser.parseToMap(message.getMessage());
        StringList codes = (StringList) parsed.get(new Integer(FixTags.CODE.getId()));
        StringList linksIds = (StringList) parsed.get(new Integer(FixTags.LINK_ID.getId()));
        StringList phonesNumbers = (StringList) parsed.get(new Integer(FixTags.PHONE_NUMBER.getId()));
        StringList links = (StringList) parsed.get(new Integer(FixTags.LINK.getId()));
        StringList descriptions = (StringList) parsed.get(new Integer(FixTags.DESCRIPTION.getId()));
        List<Link> linksList = new ArrayList<>();
        List<Link> phonesList = new ArrayList<>();

        if (codes != null) {
            for (int i = 0; i < codes.size(); i++) {
                String code = (String) codes.get(i);
                if (i < codes.size()) {
                    // A shorter companion list gives null at a missing index instead of throwing,
                    // so lists of uneven length are tolerated.
                    String linkId = linksIds != null && linksIds.size() > i ? (String) linksIds.get(i) : null;
                    String link = links != null && links.size() > i ? (String) links.get(i) : null;
                    String description = descriptions != null && descriptions.size() > i ? descriptions.getString(i) : null;
                    // Entries with a link id become links; entries without one become phones, but
                    // only when their phone value has text.
                    if (BaseUtils.isNotEmpty(linkId)) {
                        // The descriptions list is read with the same null and length check as the
                        // other lists.
                        linksList.add(Link.ofLink(BaseUtils.notNull(link), code, linkId, description));
                    } else {
                        // The phone list is read only for entries that have no link id.
                        String phone = phonesNumbers != null && phonesNumbers.size() > i ? (String) phonesNumbers.get(i) : null;
                        if (BaseUtils.isNotEmpty(phone)) {
                            phonesList.add(Link.ofPhone(BaseUtils.notNull(link), code, phone, description));
                        }
                    }
                }
            }
        }

        // This also runs when the codes list is missing, in which case both lists are empty.
        listener.onDataLoaded(linksList, phonesList);
    }
}
