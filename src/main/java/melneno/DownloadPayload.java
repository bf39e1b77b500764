/*
 * Builds the JSON text of a download request. The result has a "T" of "DL", an optional "V"
 * version and a "P" object. That object holds the flag groups joined into one "FG" string and an
 * "FL" array with one entry per file: name "FN" and optional version "FV". The three fields are
 * set once by the constructor and read only by toString, which returns null instead of text if
 * building the JSON fails.
 */
package melneno;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class DownloadPayload {
    public final String version;
    public final List<DownloadFileInfo> files;
    public final List<String> flagGroups;

    public DownloadPayload(String version, List<DownloadFileInfo> files,
                           List<String> flagGroups) {
        this.version = version;
        this.files = files;
        this.flagGroups = flagGroups;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("T", "DL");
            if (version != null) {
                obj.put("V", version);
            }
            JSONObject options = new JSONObject();

            // "FG" is left out entirely when there are no flag groups, rather than sent as an
            // empty string.
            if (!CommonUtils2.isEmptyCollection(flagGroups)) {
                // concatenate flag groups first into a comma separated string
                StringBuilder sb = new StringBuilder();
                for (String flagGrp : flagGroups) {
                    sb.append(flagGrp).append(",");
                }
                // Cuts the trailing comma left by the loop, e.g. ["W", "NOCDS"] becomes "W,NOCDS,"
                // and then "W,NOCDS".
                String flagGroupParam = sb.substring(0, sb.length() - 1);

                options.put("FG", flagGroupParam);
            }
            // A null list omits "FL", while an empty list still sends an empty array.
            if (files != null) {
                JSONArray array = new JSONArray();
                for (DownloadFileInfo d : files) {
                    JSONObject file = new JSONObject();
                    file.put("FN", d.getFileName());
                    if (d.getVersion() != null) {
                        file.put("FV", d.getVersion());
                    }
                    array.put(file);
                }
                options.put("FL", array);
            }

            obj.put("P", options);
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag("Error creating download payload: " + e.getMessage(), true);
            // Callers get null rather than partial JSON, so they must handle a null payload.
            return null;
        }
        return obj.toString();
    }
}
