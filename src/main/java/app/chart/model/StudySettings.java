/*
 * Groups the parameters of one chart study with its descriptive fields and an enabled flag, and
 * builds lookup keys and parameter strings from them. Values are filled either by resolveAll for a
 * security type or by applyValues from an id-to-value map, and the string builders then join each
 * parameter's output with "|". copy clones every parameter through its own copy method, so the new
 * settings get fresh parameter objects that still share the default maps.
 */
package app.chart.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class StudySettings {

    public final String id;
    public final String name;
    public final String description;
    public final String category;
    public final String tag;
    public boolean enabled;
    public final int order;
    public final StudyGroup schedule;
    /**
     * Created by the base constructor and returned directly by getParameters, so callers that add
     * to it change this settings object.
     */
    public final List<StudyParameter> studyParameters;

    public StudySettings(String id, String name, String description, String category, int order, StudyGroup schedule, String tag) {
        studyParameters = new ArrayList<StudyParameter>();
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        this.order = order;
        this.schedule = schedule;
        this.tag = tag;
    }

    public StudySettings(String id, String name, String description, String category, StudyParameter parameters[], int order, StudyGroup schedule, String tag) {
        this(id, name, description, category, new ArrayList<StudyParameter>(Arrays.asList(parameters)), order, schedule, tag);
    }

    public StudySettings(String id, String name, String description, String category, List<StudyParameter> parameters, int order, StudyGroup schedule, String tag) {
        this(id, name, description, category, order, schedule, tag);
        // Insertion order is kept, and it fixes the order of pairs in the parameter strings and
        // keys.
        studyParameters.addAll(parameters);
    }

    public void addParameter(StudyParameter parm) {
        studyParameters.add(parm);
    }

    public void resolveAll(String secType) {
        for (StudyParameter p : studyParameters) {
            p.resolveValue(secType);
        }
    }

    // parameters without an explicit value fall back to the STK defaults
    public void applyValues(Map<String, String> values) {
        for (StudyParameter p : studyParameters) {
            // An id that is missing from the map, or mapped to null, is treated as having no
            // explicit value.
            String value = values.get(p.getId());
            if (value != null) {
                p.setValue(value);
                continue;
            }
            p.resolveValue("STK");
        }

    }

    public StudySettings copy() {
        // The parameter copy methods here do not carry the current value, so the copy needs
        // resolveAll or applyValues before its strings are built.
        StudyParameter parms[] = new StudyParameter[studyParameters.size()];
        for (int i = 0; i < parms.length; i++) {
            parms[i] = studyParameters.get(i).copy();
        }
        return new StudySettings(id, name, description, category, parms, order, schedule, this.tag);
    }

    public String getDescription() {
        return description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getParamStrings() {
        // Uses toParamString, so there is no per-security-type validation; two parameters give for
        // example "len=14|src=close".
        StringBuffer ret = new StringBuffer();
        int len = studyParameters.size();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                ret.append("|");
            }
            ret.append(studyParameters.get(i).toParamString());
        }
        return ret.toString();
    }

    /**
     * Same layout as getParamStrings, but each parameter validates its value for secType and may
     * substitute its default.
     */
    public String getParamStringsFor(String secType) {
        StringBuffer ret = new StringBuffer();
        int len = studyParameters.size();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                ret.append("|");
            }
            ret.append(studyParameters.get(i).toParamStringFor(secType));
        }
        return ret.toString();
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        // With no parameters the key is just the id; otherwise it reads like
        // "id|len=14|src=close".
        String ret = "|" + getParamStrings();
        if (ret.length() == 1) {
            ret = "";
        }
        return id + ret;
    }

    public String keyFor(String secType) {
        // Always adds the "|", so with no parameters this gives "id|" and differs from getKey.
        return id + "|" + getParamStringsFor(secType);
    }

    public String getName() {
        return name;
    }

    /**
     * Joins the raw current values with "; ", without validation or parameter ids.
     */
    public String getValueSummary() {
        StringBuilder ret = new StringBuilder();
        for (StudyParameter parm : studyParameters) {
            if (ret.length() != 0) {
                ret.append("; ");
            }
            ret.append(parm.getValue());
        }
        return ret.toString();
    }

    public List<StudyParameter> getParameters() {
        return studyParameters;
    }

    public String getTag() {
        return tag;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "StudySettings[id=" + this.id + ", name=" + this.name + ", enabled=" + this.enabled + "]";
    }

}
