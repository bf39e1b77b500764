/*
 * Turns a JSON document listing services into a set of descriptors. Each descriptor holds a
 * service name, endpoint, display name, description and the names of its required parameters.
 * fromJson parses the text and delegates to fromJsonObject, which walks the services array and
 * builds one descriptor per entry.
 */
package app.remote;

import java.util.HashSet;
import java.util.Set;

import utils.CommonUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service descriptor: for generation of front-end UI and validating of inputs.
 */
public class ServiceInfo {
    // CQE service name.
    public final String name;

    // User-friendly name.
    public final String friendlyName;

    // Service description.
    public final String description;

    // Service endpoint.
    public final String endpoint;

    // Required parameters.
    public final Set<String> requiredParams;

    // Creates an instance with required fields.
    public ServiceInfo(String name, String endpoint, String friendlyName, String description, Set<String> requiredParams) {
        this.name = name;
        this.endpoint = endpoint;
        this.friendlyName = friendlyName;
        this.description = description;
        this.requiredParams = requiredParams;
    }

    public static Set<ServiceInfo> fromJson(String value) throws JSONException {
        return fromJsonObject(new JSONObject(value));
    }

    public static Set<ServiceInfo> fromJsonObject(JSONObject jsonObject) throws JSONException {
        // A missing or non-array services key throws JSONException, so one malformed document
        // yields no partial result.
        JSONArray services = jsonObject.getJSONArray("services");
        Set<ServiceInfo> list = new HashSet<>();

        for (int i = 0; i < services.length(); i++) {
            JSONObject m = services.getJSONObject(i);

            // optJSONArray returns null when the key is missing or is not an array. Entries are
            // copied only when isEmptyObject does not report the array empty; otherwise the set
            // stays empty.
            JSONArray reqParams = m.optJSONArray("required_params");
            Set<String> requiredParams = new HashSet<>();

            if (!CommonUtils2.isEmptyObject(reqParams)) {
                for (int j = 0; j < reqParams.length(); j++) {
                    requiredParams.add(reqParams.getString(j));
                }
            }

            // Each of these four keys is required, and getString throws JSONException if any is
            // missing. ServiceInfo does not override equals or hashCode, so two entries with
            // identical content are both kept in the set.
            list.add(new ServiceInfo(
                    m.getString("name"),
                    m.getString("endpoint"),
                    m.getString("friendly_name"),
                    m.getString("description"),
                    requiredParams));
        }
        // A HashSet keeps no order, so callers cannot rely on the order of the services array.
        return list;
    }

    public String getDescription() {
        return description;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getName() {
        return name;
    }

    public Set<String> getRequiredParams() {
        return requiredParams;
    }
}
