package atws.shared.intro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An intro (a hint shown to the user): its id, whether it is to be shown again and from when. The
 * state is kept as a JSON record under the id.
 */
public class IntroDescriptor {
    private final String m_introId;
    private boolean m_toBeShown = true;
    private long m_showAfter;

    public IntroDescriptor(String introId) {
        m_introId = introId;
    }

    public String getIntroId() {
        return m_introId;
    }

    /**
     * The intro was shown; toBeShown asks for it to be shown again.
     */
    public void markDone(boolean toBeShown) {
        m_toBeShown = toBeShown;
    }

    /**
     * The intro is to be shown again once sinceDate has passed.
     */
    public void resetToBeShownAfter(long sinceDate) {
        m_toBeShown = true;
        m_showAfter = sinceDate;
    }

    public void writeJson(JSONObject target) throws JSONException {
        target.put("ID", getIntroId());
        target.put("TO_BE_SHOWN", m_toBeShown);
        target.put("SHOW_AFTER", m_showAfter);
    }

    public void readJson(JSONObject source) throws JSONException {
        m_toBeShown = source.optBoolean("TO_BE_SHOWN", true);
        m_showAfter = source.optLong("SHOW_AFTER", 0);
    }

    /**
     * A descriptor without an id has no record: null.
     */
    public JSONObject toJson() throws JSONException {
        if (getIntroId() == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }
}
