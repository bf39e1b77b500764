/*
 * Keeps a fixed static map from notice codes to NoticeItem entries, built once from string
 * resources when the class loads. find returns null when ClientFlags.suppressNotices is set or the
 * code is empty. Otherwise it returns the map's entry, which is null for an unknown code. Three
 * entries carry an action label and the other four have a null actionLabel.
 */
package app.dialog;

import java.util.HashMap;
import java.util.Map;

import common.BaseUtils;
import app.ids.StringIds;
import app.requests.ClientFlags;
import app.resources.AndroidResources;
import app.store.BaseItem;

public class NoticeRegistry {

    /**
     * Keyed by each item's getKey(), so an item with a repeated key would replace the earlier one.
     */
    public static final Map<String, NoticeItem> notices;

    static {
        // The resources are read at class load, so titles and labels keep the strings from that
        // moment.
        notices = new HashMap<>();

        NoticeItem n1 = new NoticeItem("o10151", AndroidResources.getString(StringIds.notice_o10151_title), AndroidResources.getString(StringIds.notice_o10151_action));
        notices.put(n1.getKey(), n1);

        NoticeItem n2 = new NoticeItem("o10152", AndroidResources.getString(StringIds.notice_o10152_title), AndroidResources.getString(StringIds.notice_o10152_action));
        notices.put(n2.getKey(), n2);

        // Unlike the others, this title is built by getJoinedString from the resource and the
        // literal token "${companyName}".
        NoticeItem n3 = new NoticeItem("o10153", AndroidResources.getJoinedString(StringIds.notice_o10153_title, "${companyName}"), AndroidResources.getString(StringIds.notice_o10153_action));
        notices.put(n3.getKey(), n3);

        NoticeItem n4 = new NoticeItem("a10160", AndroidResources.getString(StringIds.notice_a10160_title), null);
        notices.put(n4.getKey(), n4);

        NoticeItem n5 = new NoticeItem("a10161", AndroidResources.getString(StringIds.notice_a10161_title), null);
        notices.put(n5.getKey(), n5);

        NoticeItem n6 = new NoticeItem("a10162", AndroidResources.getString(StringIds.notice_a10162_title), null);
        notices.put(n6.getKey(), n6);

        NoticeItem n7 = new NoticeItem("a10163", AndroidResources.getString(StringIds.notice_a10163_title), null);
        notices.put(n7.getKey(), n7);
    }

    public static NoticeItem find(String nCode) {
        if (ClientFlags.suppressNotices || BaseUtils.isEmpty(nCode)) {
            return null;
        } else {
            return notices.get(nCode);
        }
    }

    /**
     * Hands the code and title to BaseItem; a null actionLabel means the notice has no action.
     */
    public static class NoticeItem extends BaseItem {

        public final String actionLabel;

        public NoticeItem(String nCode, String title, String actionLabel) {
            super(nCode, title);
            this.actionLabel = actionLabel;
        }

        public String getActionLabel() {
            return actionLabel;
        }
    }
}
