package atws.shared.activity.orders;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Builds a save_preset JSON request that stores the primary price cap field, sent as a single
 * JSON_PAYLOAD tag; the counterpart of {@link PriceCapGetPresetRequest}.
 */
public class PriceCapSavePresetRequest extends AbstractOrderPanel {
    public PriceCapSavePresetRequest(PriceCapFields preset, int productId, char orderSide) throws JSONException {
        addNewId();

        JSONObject json = new JSONObject();
        json.put("action", "save_preset");

        JSONObject data = new JSONObject();
        data.put("order_side", String.valueOf(orderSide));
        // same product_id rule as the get_preset request
        if (!CommonUtils2.isZeroOrMaxInt(productId)) {
            data.put("product_id", productId);
        }
        data.put("group_id", "primary");
        data.put("fields", toJson(preset));
        json.put("data", data);
        addField(FixTags.JSON_PAYLOAD.create(json.toString()));
    }

    /**
     * The price cap field as the server names it: {"price_cap_primary":{"value":..,"extra_value":..,"modifier":..}}.
     */
    public static JSONObject toJson(PriceCapFields preset) throws JSONException {
        JSONObject field = new JSONObject();
        field.put("value", preset.getValue());
        field.put("extra_value", preset.getExtraValue());
        field.put("modifier", preset.getModifier());
        JSONObject fields = new JSONObject();
        fields.put("price_cap_primary", field);
        return fields;
    }
}
