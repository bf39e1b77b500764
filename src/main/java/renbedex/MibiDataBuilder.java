/*
 * Assembles a JSON report. Device facts and the string setters write straight into data.
 * Parameter, changed-parameter, workflow and optional maps, together with a TimingLog, collect
 * further entries. toJsonString attaches these under fixed keys and then checks that the six
 * required keys are present. An instance initializer writes the defaults, which cover Platform and
 * Device, so callers must still set RenbeDexVersion, Document and Autocapture. attachTimings
 * supplies UXP. reset clears the maps and the timing log but leaves data as it is.
 */
package renbedex;

import android.os.Build;

import com.lanlazo.renbedex.mibidata.MibiDataException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MibiDataBuilder {
    /**
     * Created on the first getInstance call; being public, it can also be replaced directly.
     */
    public static MibiDataBuilder instance;

    public JSONObject changedParameters;
    public JSONObject data;
    public JSONObject optionalData;
    public JSONObject parameters;
    public Set<String> requiredFields;
    public TimingLog timingLog;
    public JSONObject workflowParameters;

    {
        // toJsonString throws MibiDataException unless data holds every one of these keys.
        requiredFields = new HashSet<String>(Arrays.asList(new String[]{"RenbeDexVersion", "Platform", "Device", "Document", "Autocapture", "UXP"}));
        data = new JSONObject();
        // The initializer block runs before the constructor body. The maps must exist before any
        // add call, because the add methods write into them without null checks.
        resetParameters();
        timingLog = new TimingLog();
        initDefaults();
    }

    public MibiDataBuilder(){}

    /**
     * Method to get a builder singleton
     *
     * @return a singleton
     */
    public static MibiDataBuilder getInstance() {
        if (instance == null) {
            instance = new MibiDataBuilder();
        }
        return instance;
    }

    // -- setters -----------------------------------------------------------------------

    public MibiDataBuilder setManufacturer(String str) throws JSONException {
        this.data.put("Manufacturer", str);
        return this;
    }

    public MibiDataBuilder setRenbeDexResultCode(String str) throws JSONException {
        this.data.put("RenbeDexResultCode", str);
        return this;
    }

    public MibiDataBuilder setRenbeDexVersion(String str) throws JSONException {
        this.data.put("RenbeDexVersion", str);
        return this;
    }

    public MibiDataBuilder setModel(String str) throws JSONException {
        this.data.put("Model", str);
        return this;
    }

    public MibiDataBuilder setOs(String str) throws JSONException {
        this.data.put("OS", str);
        return this;
    }

    public MibiDataBuilder setOrientation(String str) throws JSONException {
        this.data.put("Orientation", str);
        return this;
    }

    public MibiDataBuilder setPlatform(String str) throws JSONException {
        this.data.put("Platform", str);
        return this;
    }

    public MibiDataBuilder setResolution1080p(boolean z) throws JSONException {
        // Booleans are stored as the strings "true" or "false".
        this.data.put("1080p", String.valueOf(z));
        return this;
    }

    public MibiDataBuilder setResolution720p(boolean z) throws JSONException {
        this.data.put("720p", String.valueOf(z));
        return this;
    }

    public MibiDataBuilder setSdkVersion(String str) throws JSONException {
        this.data.put("SDKVersion", str);
        return this;
    }

    public MibiDataBuilder setServerVersion(String str) throws JSONException {
        this.data.put("ServerVersion", str);
        return this;
    }

    public MibiDataBuilder setTorch(String str) throws JSONException {
        this.data.put("Torch", str);
        return this;
    }

    public MibiDataBuilder setWarnings(JSONArray jSONArray) throws JSONException {
        // Stored as the array's JSON text, not as a nested array.
        this.data.put("Warnings", jSONArray.toString());
        return this;
    }

    public MibiDataBuilder setAppVersion(String str) throws JSONException {
        this.data.put("AppVersion", str);
        return this;
    }

    public MibiDataBuilder setAutocapture(String str) throws JSONException {
        this.data.put("Autocapture", str);
        return this;
    }

    public MibiDataBuilder setAutoFocus(boolean z) throws JSONException {
        this.data.put("AutoFocus", String.valueOf(z));
        return this;
    }

    public MibiDataBuilder setContPictureFocus(boolean z) throws JSONException {
        this.data.put("ContPictureFocus", String.valueOf(z));
        return this;
    }

    public MibiDataBuilder setContVideoFocus(boolean z) throws JSONException {
        this.data.put("ContVideoFocus", String.valueOf(z));
        return this;
    }

    public MibiDataBuilder setDevice(String str) throws JSONException {
        this.data.put("Device", str);
        return this;
    }

    public MibiDataBuilder setDocument(String str) throws JSONException {
        this.data.put("Document", str);
        return this;
    }

    public MibiDataBuilder setImageHeight(String str) throws JSONException {
        this.data.put("ImageHeight", str);
        return this;
    }

    public MibiDataBuilder setImageWidth(String str) throws JSONException {
        this.data.put("ImageWidth", str);
        return this;
    }

    // -- Default settings -----------------------------------------------------------------------

    public final void initDefaults() {
        try {
            // MibiVersion has no setter and is written only here.
            this.data.put("MibiVersion", "1.7");
            setDevice(Build.DEVICE);
            setManufacturer(Build.MANUFACTURER);
            setModel(Build.MODEL);
            setOs(Build.VERSION.RELEASE);
            setPlatform("Android");
        } catch (JSONException e) {
            // The exception is only printed, and the defaults after the failing put are skipped.
            e.printStackTrace();
        }
    }

    public final void validateRequiredFields(JSONObject jSONObject) throws MibiDataException {
        Set<String> hashSet = new HashSet<String>();
        Set<String> hashSet2 = new HashSet<String>(this.requiredFields);
        Iterator<String> keys = jSONObject.keys();
        while (keys.hasNext()) {
            hashSet.add(keys.next());
        }
        // Leaves the required keys that are absent. If data lacks only Document and UXP, the
        // message lists those two, in whatever order the HashSet iterates.
        hashSet2.removeAll(hashSet);
        if (hashSet2.size() > 0) {
            StringBuilder sb = new StringBuilder("Error, Mibi missing required fields: ");
            for (String append : hashSet2) {
                sb.append(append + ", ");
            }
            String sb2 = sb.toString();
            // Cuts the trailing ", " left by the loop.
            throw new MibiDataException(sb2.substring(0, sb2.length() - 2));
        }
    }

    public final void copyKeys(JSONObject jSONObject, JSONObject jSONObject2) throws JSONException {
        Iterator<String> keys = jSONObject2.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            // Keys of the second object are put into the first, replacing same-named keys. Other
            // keys of the target stay.
            jSONObject.put(next, jSONObject2.getString(next));
        }
    }

    public MibiDataBuilder addChangedParameters(JSONObject jSONObject) throws JSONException {
        // Relies on resetParameters having created changedParameters; the same holds for
        // parameters below.
        copyKeys(this.changedParameters, jSONObject);
        return this;
    }

    public MibiDataBuilder addParameters(JSONObject jSONObject) throws JSONException {
        copyKeys(this.parameters, jSONObject);
        return this;
    }

    public MibiDataBuilder addTimestamp(String str) {
        this.timingLog.addMark(str);
        return this;
    }

    public MibiDataBuilder addIntervalValue(String str, int i) {
        this.timingLog.addValuedEntry(str, i);
        return this;
    }

    public MibiDataBuilder addStringValue(String str, String str2) {
        this.timingLog.addTextEntry(str, str2);
        return this;
    }

    public MibiDataBuilder addWorkflowParameter(String str, String str2) throws JSONException {
        // Puts a single pair directly, unlike addParameters, which copies a whole object.
        this.workflowParameters.put(str, str2);
        return this;
    }

    public final void attachTimings() {
        try {
            // Runs on every toJsonString call, so these keys are rewritten each time from the
            // current maps.
            this.data.put("Parameters", this.parameters);
            this.data.put("Changed Parameters", this.changedParameters);
            this.data.put("Workflow Parameters", this.workflowParameters);
            this.data.put("OptionalData", this.optionalData);
            if (this.timingLog != null) {
                // UXP is a required key, so skipping this put makes validation fail.
                this.data.put("UXP", this.timingLog.toJsonArray());
            }
        } catch (JSONException e) {
            // A failure is only printed; validation then reports whichever keys are still missing.
            e.printStackTrace();
        }
    }

    public final void resetParameters() {
        // Replaces all four maps with new empty objects. Keys already in data stay until the next
        // attachTimings.
        this.parameters = new JSONObject();
        this.changedParameters = new JSONObject();
        this.workflowParameters = new JSONObject();
        this.optionalData = new JSONObject();
    }

    public String toJsonString() throws MibiDataException {
        // Attaching comes first so that UXP exists before validation. A validation failure throws,
        // and no string is returned.
        attachTimings();
        validateRequiredFields(this.data);
        return data.toString();
    }

    public MibiDataBuilder removeParameter(String str) {
        // Removes the key only from parameters, not from changed or workflow parameters.
        this.parameters.remove(str);
        return this;
    }

    public void reset() {
        resetParameters();
        // Also restarts the log's clock, so later offsets count from this reset.
        this.timingLog.clear();
    }
}
