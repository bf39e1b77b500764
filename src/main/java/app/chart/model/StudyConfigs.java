package app.chart.model;

import history.StudyLineData;
import app.contract3.SecType;

import app.custom.CustomString;
import app.custom.DisclaimerListListener;
import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;
import utils.StringList;
import utils.StringUtils;

/**
 * Holds the loaded study configuration and the user's selected studies as shared static state.
 * selectedStudies is guarded by its own monitor; studyGroups is replaced wholesale on load.
 */
public class StudyConfigs {
    
    public static boolean loaded;
    public static String lastStudyConfig;
    public static String lastGroupConfig;
    
    public static final int defaultPlacement = StudyLineData.StudyLinePlacement.SEPARATE_CHART.id();

    public static List<StudyGroup> studyGroups = new ArrayList<>();
    public static final List<StudySettings> selectedStudies =  new ArrayList<>();

    public static boolean setLoaded(boolean value) {
        loaded = value;
        return value;
    }

    public static void addSelectedStudy(StudySettings study) {
        synchronized (selectedStudies) {
            selectedStudies.add(study);
        }
    }

    
    public static void loadConfig(String groupConfig, String studyConfig) {
        // A null or empty study config leaves the current groups unchanged.
        if (!CommonUtils2.isNotEmpty(studyConfig)) {
            return;
        }
        StudiesConfigParser parser = new StudiesConfigParser();
        try {
            // Assignment happens only after a successful parse, so a failing config keeps the
            // previous groups and last-config strings.
            studyGroups = parser.parse(groupConfig, studyConfig);
            StudyConfigs.lastStudyConfig = studyConfig;
            StudyConfigs.lastGroupConfig = groupConfig;
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("error parsing studies config: " + e
                    + ".config: '" + studyConfig + "' :", e);
        }
    }

    public static void applyUserConfig(String userConfig) {
        CommonUtils2.logMessageWithFlag("apply last user selected config: '" + userConfig + "'", true);
        if (userConfig == null) {
            return;
        }
        List<StudySettings> synchronizedList = new ArrayList<>();
        // Entries are separated by "||" and fields by "|": enabled flag, study id, then key=value
        // pairs. "true|PRD|Period=14" selects study PRD enabled with Period 14.
        StringList entries = StringUtils.splitLegacy(userConfig, "||");
        List<String> list = Arrays.asList(entries.toStringArray());
        for (String entry : list) {
            List<String> tokens = Arrays.asList(StringUtils.splitLegacy(entry, "|").toStringArray());
            int count = tokens.size();
            if (count < 2) {
                continue;
            }
            boolean enabled = CommonUtils2.equalStrings("true", tokens.get(0));
            String lookupKey = tokens.get(1);
            StudySettings found = findStudy(lookupKey);
            if (found != null) {
                Map<String, String> values = new HashMap<>();
                for (int i = 2; i < count; i++) {
                    String token = tokens.get(i);
                    int idx = token.indexOf("=");
                    if (idx != -1) {
                        String key = token.substring(0, idx);
                        String value = token.substring(idx + 1);
                        values.put(key, value);
                    }
                }
                // A copy is stored so that user values do not change the shared template in
                // studyGroups.
                StudySettings capy = found.copy();
                capy.setEnabled(enabled);
                capy.applyValues(values);
                synchronizedList.add(capy);
            } else {
                CommonUtils2.logErrorMessage("user study config entry '" + entry
                        + "' ignored - no such study");
            }
        }
        // The new list is built outside the lock and swapped in as a whole, so readers never see a
        // partly applied config.
        synchronized (selectedStudies) {
            selectedStudies.clear();
            selectedStudies.addAll(synchronizedList);
        }
    }
    
    public static boolean isLoaded() {
        return loaded;
    }
    
    public static StudySettings firstStudy() {
        for (StudyGroup group : studyGroups) {
            List<StudySettings> studies = group.getStudies();
            for (StudySettings setting : studies) {
                return setting;
            }
        }
        return null;
    }

    public static StudySettings findStudy(String defaultKey) {
        for (StudyGroup group : studyGroups) {
            for (StudySettings setting : group.getStudies()) {
                if (setting.getId().equals(defaultKey)) {
                    return setting;
                }
            }
        }
        return null;
    }

    public static boolean hasSelectedStudies() {
        synchronized (selectedStudies) {
            return !selectedStudies.isEmpty();
        }
    }

    public static StudySettings[] getSelectedStudies() {
        synchronized (selectedStudies) {
            return selectedStudies.toArray(new StudySettings[selectedStudies.size()]);
        }
    }

    /**
     * Writes only the enabled flag and key per study, each entry ending in "||"; parameter values
     * are not written here.
     */
    public static String serializeSelectedStudies() {
        StringBuilder builder = new StringBuilder();
        synchronized (selectedStudies) {
            for (StudySettings studySettings : selectedStudies) {
                builder.append(studySettings.isEnabled());
                builder.append("|");
                builder.append(studySettings.getKey());
                builder.append("||");
            }
        }
        return builder.toString();
    }


    public static boolean ensureDefaultSelected() {
        boolean fired = false;
        synchronized (selectedStudies) {
            // Only seeds a default when nothing is selected and groups exist; the first study is
            // copied and resolved for the stock security type.
            if (selectedStudies.isEmpty() && studyGroups.size() > 0) {
                StudySettings studySettings = firstStudy();
                if (studySettings != null) {
                    studySettings = studySettings.copy();
                    studySettings.resolveAll(SecType.STOCK.getCode());
                    selectedStudies.add(studySettings);
                    fired = true;
                }
            }
        }
        return fired;
    }


    
    public static void runWhenLoaded(Runnable task) {
        if (loaded) {
            task.run();
        } else {
            CommonUtils2.logMessageWithFlag("requesting STUDY_CONFIG & GROUP_CONFIG from server...", true);
            List<CustomString> customStringList = new ArrayList<>();
            customStringList.add(new CustomString("STUDY_CONFIG"));
            customStringList.add(new CustomString("GROUP_CONFIG"));
            Control.getInstance().requestDisclaimerList(customStringList, new DisclaimerListListener() {
                @Override
                public void onDisclaimerList(List<CustomString> list) {
                    // Marked loaded before checking the reply, so a failed request is not retried;
                    // the task runs either way.
                    setLoaded(true);
                    if (list != null) {
                        String studyConfig = null;
                        String groupConfig = null;
                        for (CustomString data : list) {
                            if (CommonUtils2.isEmptyText(data.getError())) {
                                String value = data.getValue();
                                String key = data.getKey();
                                if (key.equals("STUDY_CONFIG")) {
                                    studyConfig = value;
                                } else if (key.equals("GROUP_CONFIG")) {
                                    groupConfig = value;
                                }
                            }
                        }
                        // Both strings must arrive without error; otherwise nothing is loaded.
                        if ((studyConfig != null) && (groupConfig != null)) {
                            loadConfig(groupConfig, studyConfig);
                        }
                    }
                    task.run();
                }
            });
        }
    }

    public static void removeSelectedStudy(StudySettings service) {
        synchronized (selectedStudies) {
            int i = selectedStudies.indexOf(service);
            if (i != -1) {
                selectedStudies.remove(i);
            }
        }
    }

    public static void reset() {
        loaded = false;
        lastStudyConfig = null;
        lastGroupConfig = null;
    }

    public static List<String> getStudyLabels(String exchange) {
        List<String> labels = new ArrayList<>();
        synchronized (selectedStudies) {
            int hdtIndex = 0;
            for (StudySettings studySettings : selectedStudies) {
                if (studySettings.isEnabled()) {
                    String s = studySettings.keyFor(exchange);
                    if (Control.getInstance().getStatus().getConnection()) {
                        // While connected, each label is prefixed with its position among enabled
                        // studies, counting from 0.
                        s = hdtIndex + "/" + s;
                    }
                    labels.add(s);
                    hdtIndex++;
                }
            }
        }
        // An empty result is returned as null rather than an empty list.
        return labels.isEmpty() ? null : labels;
    }


}
