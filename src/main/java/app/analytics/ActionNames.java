/*
 * Maps action names to shorter codes; mapAction returns the input unchanged when no code or only
 * an empty one is stored, so "click" gives "c" while "scroll" stays "scroll".
 */
package app.analytics;

import java.util.HashMap;
import java.util.Map;

import app.text.CommonUtils2;

public class ActionNames {
    @Deprecated
    public static final Map<String, String> ACTIONS;

    static {
        HashMap map = new HashMap();
        ACTIONS = map;
        map.put("open", "open");
        map.put("close", "close");
        map.put("click", "c");
        map.put("type", "k");
        map.put("play", "play");
        map.put("pause", "pause");
    }

    public static String mapAction(String action) {
        String str = ACTIONS.get(action);
        return !CommonUtils2.isEmptyText(str) ? str : action;
    }
}
