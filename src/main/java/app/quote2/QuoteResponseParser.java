/*
 * Walks a quote page response and reports its parts through overridable hooks whose defaults do
 * nothing. parseResponse reads the "data" object, then reports the title and config flag. Next it
 * reports each item of the left and right column lists, and finally the quote details with the set
 * of fields to request. Subclasses can also override the key getters to read members with other
 * names. A missing data object is only logged.
 */
package app.quote2;

import column.WebAppColumnsDescriptorWrapper;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import utils.Logger;

public class QuoteResponseParser {
  /**
   * Fields always requested for a quote. parseResponse copies this set before adding response
   * fields, so the shared default stays unchanged.
   */
  public static final FlagSet defaultFields = new FlagSet(MarketField.SYMBOL, MarketField.CONTRACT_DESCRIPTION, MarketField.LAST_PRICE, MarketField.CHANGE, MarketField.CHANGE_PERCENT, MarketField.MARKET_DATA_AVAILABILITY, MarketField.SEC_TYPE);
  public final app.text.Logger logger = new Logger(QuoteResponseParser.class.getSimpleName());

  public void parseResponse(JSONObject responseTwsApi) {
    JSONObject data = responseTwsApi.optJSONObject("data");
    if (data != null) {
      // optString yields an empty string and optBoolean yields false when the member is absent, so
      // onTitle and onConfigPage are called whenever data exists.
      String title = data.optString(getTitleKey());
      JSONArray leftColumns = data.optJSONArray(getLeftKey());
      JSONArray rightColumns = data.optJSONArray(getRightKey());
      JSONObject quoteDetails = data.optJSONObject(getQuoteDetailsKey());

      onTitle(title);
      onConfigPage(data.optBoolean("config_page", false));

      // Each list ends in exactly one of three cases. Items are delivered one by one; a
      // zero-length array triggers the Empty hook; and the Missing hook runs when the member is
      // absent or not an array.
      if (leftColumns != null) {
        if (leftColumns.length() > 0) {
          // COD and TXT are required, and a malformed element stops the loop after earlier items
          // have already been delivered. ICN may be absent, in which case it arrives as an empty
          // string.
          try {
            for (int i = 0; i < leftColumns.length(); i++) {
              JSONObject column = leftColumns.getJSONObject(i);
              onLeftItem(column.getString("COD"),
                         column.getString("TXT"),
                         column.optString("ICN"));
            }
          } catch (JSONException e) {
            logger.err(".run. JSON exception while processing left:" + e.getMessage());
          }
        } else {
          onLeftEmpty();
        }
      } else {
        onLeftMissing();
      }
      if (rightColumns != null) {
        if (rightColumns.length() > 0) {
          // Unlike the left list, the right list gets a start call before its first item.
          onRightStart();
          try {
            for (int i = 0; i < rightColumns.length(); i++) {
              JSONObject column = rightColumns.getJSONObject(i);
              onRightItem(column.getString("COD"),
                          column.getString("TXT"),
                          column.optString("ICN"));
            }
          } catch (JSONException e) {
            logger.err(".run. JSON exception while processing right:" + e.getMessage());
          }
        } else {
          onRightEmpty();
        }
      } else {
        onRightMissing();
      }
      if (quoteDetails != null) {
        try {
          // conidEx and secType are required; if either is missing, onQuoteDetails is not called.
          String conidEx = quoteDetails.getString("conidEx");
          String assetClass = quoteDetails.getString("secType");
          JSONArray fields = quoteDetails.optJSONArray("fields");

          FlagSet requestedFields = new FlagSet(defaultFields);
          if (fields != null && fields.length() > 0) {
            for (int i = 0; i < fields.length(); i++) { // parse and add fid [field-descriptor-id1, field-descriptor-id2, ...]
              String columnId = fields.getString(i);
              WebAppColumnsDescriptorWrapper.FieldDescriptor field = WebAppColumnsDescriptorWrapper.getInstance().getField(columnId);
              if (field != null) {
                // Unknown field ids are logged and skipped. For example, ids for two known fields
                // and one unknown field add only the two known masks.
                requestedFields.add(field.getMaskId());
              } else {
                logger.err(".run. field with id " + columnId + " will not be requested from iServer. It was not found in columns.json");
              }
            }
          }
          onQuoteDetails(conidEx, assetClass, requestedFields);
        } catch (JSONException e) {
          logger.err(".run. JSON exception while processing quote_details: " + e.getMessage());
        }
      }
    } else {
      logger.err("run. data object not found in JSON " + responseTwsApi);
    }
  }

  public void onConfigPage(Boolean configPage) {
  }

  public String getLeftKey() {
    return "left";
  }
  public String getRightKey() {
    return "right";
  }

  public void onLeftEmpty() {
  }

  public void onTitle(String title) {
  }


  public void onRightItem(String id, String text, String icon) {
  }

  public void onRightStart() {
  }

  public void onLeftMissing() {
  }

  public void onRightMissing() {
  }

  public void onLeftItem(String id, String text, String icon) {
  }

  public void onQuoteDetails(String conidEx, String assetClass, FlagSet requestedFields) {
  }

  public void onRightEmpty() {
  }

  public String getQuoteDetailsKey() {
    return "quote_details";
  }
  public String getTitleKey() {
    return "title";
  }
}
