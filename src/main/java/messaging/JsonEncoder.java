/*
 * Writes a value of type T into a given JSON object; each implementation chooses the members it
 * adds.
 */
package messaging;

import org.json.JSONObject;

public interface JsonEncoder<T> {
    void encode(JSONObject aJsonObject, T aValue);
}
