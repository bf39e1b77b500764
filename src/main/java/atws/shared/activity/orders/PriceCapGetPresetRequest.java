package atws.shared.activity.orders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Builds a get_preset JSON request for the primary price cap field, sent as a single JSON_PAYLOAD
 * tag.
 */
public class PriceCapGetPresetRequest extends AbstractOrderPanel {
    /**
     Example request:
     {
         "action":"get_preset",
         "data":{
             "order_side":"B",
             "product_id":756733,
             "group_id":"primary",
             "fields":[
                 "price_cap_primary"]
                 }
     }
     */
    public PriceCapGetPresetRequest(int productId, char orderSide) throws JSONException {
        addNewId();

        JSONObject json = new JSONObject();
        json.put("action", "get_preset");

        JSONObject data = new JSONObject();
        data.put("order_side", String.valueOf(orderSide));


        // product_id is added only when isZeroOrMaxInt returns false for the given id.
        if (!CommonUtils2.isZeroOrMaxInt(productId)) {
            data.put("product_id", productId);
        }
        data.put("group_id", "primary");

        JSONArray fieldsArray = new JSONArray();
        fieldsArray.put("price_cap_primary");

        data.put("fields", fieldsArray);
        json.put("data", data);
        addField(FixTags.JSON_PAYLOAD.create(json.toString()));
    }
}
