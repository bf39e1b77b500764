/*
 * Turns the server's group and study configuration strings into StudyGroup objects that hold
 * StudySettings and their typed parameters. Both strings are '|'-separated token streams split
 * into sections by marker tokens: #G for groups, #T for custom types, and #S for one study
 * followed by its parameters. parse walks each stream through parseMarkerToken, which handles one
 * section and then chains to the marker that ended it. Groups and custom value tables build up in
 * instance fields during the walk. linkCustomValues runs last, so mapped parameters get their
 * choice tables wherever the #T section appeared. The collections are never cleared, so a second
 * parse on the same instance adds to the first result.
 */
package app.chart.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.text.DelimitedTokenizer;
import control.Control;
import utils.CommonUtils2;
import utils.StringList;
import utils.StringUtils;

public final class StudiesConfigParser {
    
    /**
     * When set, parseStudy rewrites two known short-description patterns into their bracketed form
     * and gives the study named Accumulation Swing Index a fixed service id list; being static, it
     * affects every parser instance.
     */
    public static boolean legacyFormat;

    /**
     * Static switch read by applyConfigPatch on every parse; when true the study config text is
     * rewritten before it is tokenized.
     */
    public static boolean injectConfigPatch;


    /**
     * Custom value tables from #T sections, keyed first by custom type name and then by value,
     * each giving its list of choices; linkCustomValues looks up the outer key by a mapped
     * parameter's default value.
     */
    public Hashtable<String, Hashtable<String, StringList>> customValues =
            new Hashtable<>();

    /**
     * Groups in the order their first study was parsed; within this class a group enters only
     * through parseStudy or the primary-group check in parse, so groups without studies never
     * appear. This same list object is returned by parse.
     */
    public List<StudyGroup> studyGroups = new ArrayList<>();

    /**
     * Every group declared in a #G section, by id, plus the primary group under the empty id,
     * which parseStudy uses as the fallback for unknown group ids.
     */
    public Map<String, StudyGroup> groupsById = new HashMap<>();



    /**
     * Parses a bracketed double type such as D[0;100;#0.0;0.5]: splitting on ';' gives D[0, 100,
     * #0.0 and 0.5], so min=0, max=100, format #0.0, step 0.5. Returns null when there are fewer
     * than four pieces, which addStudyParameter then reports as an error.
     */
    public static StudyParameter parseDoubleStudyParameter(String code, String name, String type,
            Hashtable<String, String> defaults) {
        if (Control.isDebugEnabled())
            CommonUtils2.logDebug(" DOUBLE_TOKEN [] type=" + type);
        StudyParameter.StudyParameterDouble result = null;
        StringList st = StringUtils.splitLegacy(type, ";");
        if (st.size() >= 4) {
            String minStr;
            String maxStr;
            String format;
            String stepStr;
            double min;
            double max;
            double step;
            try {
                // Drops the two-character prefix, the type letter and the opening bracket, from
                // the first piece; an empty remainder means no lower bound.
                minStr = st.getString(0).substring(2);
                maxStr = st.getString(1);
                format = st.getString(2);
                stepStr = st.getString(3);
                // The step is the last piece, so its trailing ']' is cut off here; an empty step
                // fails parseDouble below and is reported through the RuntimeException.
                stepStr = stepStr.substring(0, stepStr.length() - 1);

                min = minStr.length() == 0 ? -Double.MAX_VALUE : Double.parseDouble(minStr);
                max = maxStr.length() == 0 ? Double.MAX_VALUE : Double.parseDouble(maxStr);
                step = Double.parseDouble(stepStr);
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logDebug("  minStr=" + minStr
                            + "; maxStr=" + maxStr
                            + "; format=" + format
                            + "; stepStr=" + stepStr
                            + "; stepStr'=" + stepStr
                            + "; min=" + min
                            + "; max=" + max
                            + "; step=" + step);
                }
                result = new StudyParameter.StudyParameterDouble(code, name, defaults, min, max, format, step);
            } catch (NumberFormatException e) {
                // A non-numeric bound or step aborts the whole parse: nothing in this class
                // catches this exception, so it reaches the caller of parse.
                throw new RuntimeException("Invalid study parameter type '" + type + "': " + e);
            }
        }
        return result;
    }

    /**
     * Parses a bracketed integer type such as I[5;1000]: the pieces I[5 and 1000] give min=5 and
     * max=1000 once the prefix and the closing bracket are removed. An empty bound falls back to
     * the full int range, and fewer than two pieces returns null.
     */
    public static StudyParameter parseIntegerStudyParameter(String code, String name, String type,
            Hashtable<String, String> defaults) {
        if (Control.isDebugEnabled())
            CommonUtils2.logDebug(" INTEGER_TOKEN [] type=" + type);
        StudyParameter.StudyParameterInteger result = null;
        StringList st = StringUtils.splitLegacy(type, ";");
        if (st.size() >= 2) {
            String minStr;
            String maxStr;
            int min;
            int max;
            try {
                minStr = st.getString(0).substring(2);
                maxStr = st.getString(1);
                maxStr = maxStr.substring(0, maxStr.length() - 1);
                min = minStr.length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(minStr);
                max = maxStr.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(maxStr);

                if (Control.isDebugEnabled())
                    CommonUtils2.logDebug("  minStr=" + minStr
                            + "; maxStr=" + maxStr
                            + "; maxStr'=" + maxStr
                            + "; min=" + min
                            + "; max=" + max);

                result = new StudyParameter.StudyParameterInteger(code, name, defaults, min, max);
            } catch (NumberFormatException e) {
                // As with doubles, a bad number is rethrown unchecked and ends the parsing of the
                // whole configuration.
                throw new RuntimeException("Invalid study parameter type '" + type + "'" + e);
            }
        }
        return result;
    }

    /**
     * Chooses the parameter kind from the type string and attaches it to the study. For each
     * letter the bracketed form is tested before the bare letter. Any type that is not one of the
     * four integer or double forms, such as Ix or Foo, becomes a mapped parameter carrying the raw
     * type string.
     */
    public static void addStudyParameter(String code, String name, String type,
            Hashtable<String, String> defaults, StudySettings study) {
        final boolean debug = Control.isDebugEnabled();
        if (debug)
            CommonUtils2.logDebug("addStudyParameter()"
                    + " code=" + code
                    + "; name=" + name
                    + "; type=" + type
            );
        StudyParameter parameter = null;
        if (type.startsWith("I") && type.endsWith("]")) {
            parameter = parseIntegerStudyParameter(code, name, type, defaults);
        } else if (type.equals("I")) {
            if (debug)
                CommonUtils2.logDebug(" INTEGER_TOKEN");
            parameter = new StudyParameter.StudyParameterInteger(code, name, defaults, Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else if (type.startsWith("D") && type.endsWith("]")) {
            parameter = parseDoubleStudyParameter(code, name, type, defaults);
        } else if (type.equals("D")) {
            if (debug)
                CommonUtils2.logDebug(" DOUBLE_TOKEN");
            // A bare D gets an unbounded range, the format #0.0# and a step of 0.1.
            parameter = new StudyParameter.StudyParameterDouble(code, name, defaults, -Double.MAX_VALUE, Double.MAX_VALUE, "#0.0#", 0.1d);
        } else {
            parameter = new StudyParameter.StudyParameterMapped(code, name, defaults, type);
        }

        // parameter is null only when a bracketed type had too few ';'-separated pieces; that
        // parameter is logged and skipped, and the study keeps its other parameters.
        if (parameter != null) {
            study.addParameter(parameter);
        } else {
            CommonUtils2.logErrorMessage("unexpected StudyParameter definition:"
                    + " code=" + code
                    + ", name=" + name
                    + ", type=" + type
                    + ", defaults=" + defaults
            );
        }
    }

    /**
     * Rewrites the whole study config text before tokenizing: the Period parameter definition with
     * range 1 to 1000 becomes range 5 to 1000. Only that exact text is matched, and any other
     * spelling passes through unchanged.
     */
    public static String applyConfigPatch(String studyConfig) {
        if (injectConfigPatch) {
            CommonUtils2.logErrorMessage("studyConfig injected");
            studyConfig = studyConfig.replace("PRD/Period/I[1;1000]/*:9", "PRD/Period/I[5;1000]/*:9");
        }
        return studyConfig;
    }

    public static void parseStudyParameter(String config, StudySettings study) {
        if (Control.isDebugEnabled())
            CommonUtils2.logDebug("parseStudyParameter() config: " + config);
        StringList st = StringUtils.splitLegacy(config, "/");
        if (st.size() >= 4) {
            String code = st.getString(0);
            String name = st.getString(1);
            String type = st.getString(2);
            String defaultsStr = st.getString(3);
            if (Control.isDebugEnabled())
                CommonUtils2.logDebug("  code: " + code + "; name: " + name + "; type: " + type + "; defaultsStr: " + defaultsStr);
            Hashtable<String, String> defaults = parseDefaults(defaultsStr);
            addStudyParameter(code, name, type, defaults, study);
        } else {
            CommonUtils2.logErrorMessage("unexpected Parameter definition: '" + config + "'");
        }
    }

    public static Hashtable<String, String> parseDefaults(String defaults) {
        return toDefaultsMap(StringUtils.splitLegacy(defaults, ";"));
    }

    /**
     * Builds the defaults table from key:value pieces, splitting each at its first colon, so a
     * value may itself contain colons. Pieces without a colon are skipped, and a repeated key
     * keeps the last value.
     */
    public static Hashtable<String, String> toDefaultsMap(StringList sl) {
        Hashtable<String, String> defaults = new Hashtable<>();
        for (int i = 0; i < sl.size(); i++) {
            String s = sl.getString(i);
            int j = s.indexOf(":");
            if (j != -1)
                defaults.put(s.substring(0, j), s.substring(j + 1));
        }
        return defaults;
    }


    /**
     * Registers one custom value list under a name and value, creating the inner table on first
     * use; a repeated name and value pair replaces the earlier list.
     */
    public final void addCustomValues(String name, String value, StringList values) {
        Hashtable<String, StringList> type2values = customValues.get(name);
        if (type2values == null) {
            type2values = new Hashtable<>();
            customValues.put(name, type2values);
        }
        type2values.put(value, values);
    }


    // ------------------ parsing methods ---------------------------
    public List<StudyGroup> parse(String groupConfig, String studyConfig) {
        // Parses the group config first so groupsById is filled before any study looks up its
        // group, then the possibly patched study config, then links the mapped parameters. Each
        // config must start with a marker token; any other first token is logged as unsupported
        // and the rest of that config is ignored.
        if (Control.isDebugEnabled()) {
            CommonUtils2.logDebug("StudiesConfigParser.parse()");
            CommonUtils2.logDebug(" groupConfig=" + groupConfig);
            CommonUtils2.logDebug(" studyConfig=" + studyConfig);
        }

        // The primary group has the empty id and collects the studies that have no group field or
        // an unknown one.
        StudyGroup primaryGroup = new StudyGroup("", "");
        groupsById.put("", primaryGroup);

        // An empty group config is allowed: all studies then fall back to the primary group, with
        // a warning for any study that names a group.
        if (CommonUtils2.isNotEmpty(groupConfig)) {
            DelimitedTokenizer tokens = new DelimitedTokenizer(groupConfig, "|");
            if (tokens.hasMoreTokens()) {
                parseMarkerToken(tokens, tokens.nextToken());
            }
        }

        String patchedConfig = applyConfigPatch(studyConfig);
        DelimitedTokenizer tokens = new DelimitedTokenizer(patchedConfig, "|");
        if (tokens.hasMoreTokens()) {
            parseMarkerToken(tokens, tokens.nextToken());
        }

        // parseStudy already adds a group when its first study arrives, so the contains check
        // keeps the primary group from being listed twice; an empty primary group is left out.
        if (!primaryGroup.getStudies().isEmpty() && !studyGroups.contains(primaryGroup)) {
            studyGroups.add(primaryGroup);
        }

        // Runs after both configs, so custom types are available whether their section came before
        // or after the studies.
        linkCustomValues();
        return studyGroups;
    }

    /**
     * Parses a custom type token of the form name/value/choices, where choices is a ';'-separated
     * list; for example X/Y/a;b;c stores [a, b, c] under name X and value Y. A token with fewer
     * than three pieces is logged and skipped.
     */
    public final void parseCustomType(String token) {
        if (Control.isDebugEnabled())
            CommonUtils2.logDebug("parseCustomType()"
                    + " token=" + token
            );
        StringList st = StringUtils.splitLegacy(token, "/");
        if (st.size() >= 3) {
            String name = st.getString(0);
            String value = st.getString(1);
            String valuesStr = st.getString(2);
            if (Control.isDebugEnabled()) {
                CommonUtils2.logDebug(" code=" + name //
                        + "; secType=" + value //
                        + "; valuesStr=" + valuesStr);
            }
            StringList values = StringUtils.splitLegacy(valuesStr, ";");
            addCustomValues(name, value, values);
        } else {
            CommonUtils2.logErrorMessage("unexpected Custom Type definition: '" + token + "'");
        }
    }


    /**
     * Consumes custom type tokens until the next marker, which is handed back to parseMarkerToken
     * for dispatch; returns null when the stream ends.
     */
    public final String parseCustomTypes(DelimitedTokenizer tokens) {
        final boolean debug = Control.isDebugEnabled();
        if (debug)
            CommonUtils2.logDebug("parseCustomTypes()");
        while (tokens.hasMoreTokens()) {
            String parameter = tokens.nextToken();
            if (debug)
                CommonUtils2.logDebug(" token=" + parameter);
            if (parameter.startsWith("#"))
                return parameter;
            parseCustomType(parameter);
        }
        return null;
    }

    /**
     * Reads id and name tokens in pairs until the end of the stream and registers a group for each
     * pair. It does not stop at marker tokens and returns nothing, so a #G section ends its
     * config: any later token, markers included, is read as a group id or name. An id left without
     * a name is dropped.
     */
    public final void parseGroups(DelimitedTokenizer tokens) {
        final boolean debug = Control.isDebugEnabled();
        if (debug)
            CommonUtils2.logDebug(" parseGroups()");
        while (tokens.hasMoreTokens()) {
            String groupId = tokens.nextToken();
            if (debug)
                CommonUtils2.logDebug(" groupId=" + groupId);
            if (tokens.hasMoreTokens()) {
                String groupName = tokens.nextToken();
                if (debug)
                    CommonUtils2.logDebug("  groupName=" + groupName);
                StudyGroup group = new StudyGroup(groupId, groupName);
                groupsById.put(groupId, group);
            }
        }
    }

    /**
     * Handles one section by its marker, then recurses on the marker that ended it, so a config
     * with n sections nests n calls. An unknown marker is logged and stops the walk.
     */
    public final void parseMarkerToken(DelimitedTokenizer tokens, String s) {
        boolean debug = Control.isDebugEnabled();
        String next = null;
        if (s.equals("#S")) {
            if (debug)
                CommonUtils2.logDebug("STUDY_TOKEN");
            next = parseStudyAndParameters(tokens);
        } else if (s.equals("#T")) {
            if (debug)
                CommonUtils2.logDebug("CUSTOM_TYPE_TOKEN");
            next = parseCustomTypes(tokens);
        } else if (s.equals("#G")) {
            if (debug)
                CommonUtils2.logDebug("GROUP_TOKEN");
            parseGroups(tokens);
        } else {
            CommonUtils2.logErrorMessage("unsupported MarkerToken='" + s + "'");
        }
        if (next != null) {
            parseMarkerToken(tokens, next);
        }
    }

    /**
     * Parses a study token of the form code/name/description/shortDescription, followed by an
     * optional worst-line base, group id and service ids in that order; each optional field
     * requires all the earlier ones. The new study is attached to its group, and the group is
     * listed on first use. Returns null for fewer than four pieces.
     */
    public final StudySettings parseStudy(String token) {
        if (Control.isDebugEnabled())
            CommonUtils2.logDebug("parseStudy()"
                    + " token=" + token
            );
        StudySettings result = null;
        StringList st = StringUtils.splitLegacy(token, "/");
        int wlBase = 0;
        int tokensCount = st.size();
        if (tokensCount >= 4) {
            String code = st.getString(0); // <study's code>
            String name = st.getString(1); // <study's name>
            String description = st.getString(2); // <descr>
            String shortDescription = st.getString(3); // <shortDescr>

            if (Control.isDebugEnabled())
                CommonUtils2.logDebug(" code=" + code
                        + "; name=" + name
                        + "; description=" + description
                        + "; shortDescription=" + shortDescription);

            // In legacy mode the short description is rewritten so that the second ChiOsc argument
            // and the CMF argument appear in square brackets.
            if (legacyFormat) {
                if (shortDescription.contains("ChiOsc(%PSA%,%PFA%)")) {
                    shortDescription = shortDescription.replace("ChiOsc(%PSA%,%PFA%)", "ChiOsc(%PSA%[,%PFA%])");
                }
                if (shortDescription.contains("CMF(%PRD%)")) {
                    shortDescription = shortDescription.replace("CMF(%PRD%)", "CMF([%PRD%])");
                }
            }

            String groupId = "";
            String serviceIds = null;
            if (tokensCount > 4) {
                String worstLineAttributeStr = st.getString(4); // <worstLineAttribute>
                if (Control.isDebugEnabled())
                    CommonUtils2.logDebug(" worstLineAttributeStr=" + worstLineAttributeStr);
                // A non-integer fifth field throws NumberFormatException; nothing in this class
                // catches it, so it ends the parse.
                wlBase = Integer.parseInt(worstLineAttributeStr);

                if (tokensCount > 5) {
                    groupId = st.getString(5);
                    if (Control.isDebugEnabled())
                        CommonUtils2.logDebug(" group=" + groupId);

                    if (tokensCount > 6) {
                        serviceIds = st.getString(6);
                        if (Control.isDebugEnabled())
                            CommonUtils2.logDebug(" serviceIds=" + serviceIds);
                    }
                }
            }

            String sids = serviceIds;
            // The name is compared before hex unescaping, and only in legacy mode does this fixed
            // service id list replace any value from the token.
            if (legacyFormat && name.equals("Accumulation Swing Index")) {
                sids = "123;234";
            }

            // An unknown group id falls back to the primary group with a warning, so a study is
            // never left without a group.
            StudyGroup group = groupsById.get(groupId);
            if (group == null) {
                CommonUtils2.logWarning("study group '" + groupId + "' not found");
                group = groupsById.get("");
            }
            // The name and both descriptions are hex-unescaped, while the code is kept as written.
            result = new StudySettings(code,
                    StringUtils.unescapeHex(name),
                    StringUtils.unescapeHex(description),
                    StringUtils.unescapeHex(shortDescription),
                    wlBase,
                    group,
                    sids
            );
            group.addStudy(result);
            if (!studyGroups.contains(group))
                studyGroups.add(group);
        } else {
            CommonUtils2.logErrorMessage("unexpected Custom Type definition: '" + token + "'");
        }
        return result;
    }

    /**
     * Handles one #S section: the first token is the study, and every following token up to the
     * next marker is one of its parameters, so each study needs its own #S marker. If the study
     * token is malformed, null is returned and the walk stops, leaving the rest of that config
     * unparsed.
     */
    public final String parseStudyAndParameters(DelimitedTokenizer tokens) {
        final boolean debug = Control.isDebugEnabled();
        if (debug)
            CommonUtils2.logDebug("parseSupportedStudyAndParameters()");
        if (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (debug)
                CommonUtils2.logDebug(" token=" + token);
            StudySettings study = parseStudy(token);
            if (study != null) {
                while (tokens.hasMoreTokens()) {
                    String parameter = tokens.nextToken();
                    if (debug)
                        CommonUtils2.logDebug(" config=" + parameter);
                    if (parameter.startsWith("#")) {
                        if (debug)
                            CommonUtils2.logDebug("  TOKEN_START");
                        return parameter;
                    } else {
                        parseStudyParameter(parameter, study);
                    }
                }
            }
        }
        return null;
    }

    // this method resolves parameters for mapped type
    public final void linkCustomValues() {
        // Gives every parameter that reports type 4, cast to StudyParameterMapped, the custom
        // value table whose name equals the parameter's default value; when no #T entry has that
        // name the parameter receives null.
        for (StudyGroup group : studyGroups) {
            for (StudySettings studySettings : group.getStudies()) {
                for (StudyParameter sp : studySettings.getParameters()) {
                    if (sp.getType() == 4) {
                        StudyParameter.StudyParameterMapped mapped = (StudyParameter.StudyParameterMapped) sp;
                        String defaultValue = mapped.getDefaultValue();
                        Hashtable<String, StringList> type2values = customValues.get(defaultValue);
                        mapped.setChoicesByKey(type2values);
                    }
                }
            }
        }
    }
}
