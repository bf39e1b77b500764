/*
 * Turns trade fields into display text. Numbers keep their own decimal places, and the title joins
 * a side or entity label with a venue or clearing id. Times and dates go through a shared date
 * formatter with the caller's calendar.
 */
package app.quote;

import static utils.StringUtils.isNotEmpty;
import static utils.StringUtils.isEmptyText;
import static utils.CommonUtils2.isNullOrSpecialDouble;
import static utils.DateTimeUtils.formatDateTime;

import android.text.TextUtils;

import app.ids.StringIds;
import app.resources.AndroidResources;
import app.text.tags.FixTags;

import control.Control;
import control.OrderSide;

import java.math.BigDecimal;
import java.util.Calendar;

import trade.Trade;

import utils.NumberUtils;

public class QuoteFormatter {

   /**
    * Returns null when the helper flags the value as null or special. Otherwise the decimal count
    * is the scale of the BigDecimal built from the double, so 12.5 prints with one decimal, while
    * 1.0E10 has scale -9 and falls back to two.
    */
   public static String formatNumber(Double number) {
      if (isNullOrSpecialDouble(number)) {
         return null;
      }
      int scale = BigDecimal.valueOf(number.doubleValue()).scale();
      return NumberUtils.formatFixed(number, scale >= 0 ? scale : 2);
   }

   public static String formatBidPrice(Trade trade) {
      return formatNumber(trade.getNetAmount());
   }

   public static String formatAskPrice(Trade trade) {
      return formatNumber(trade.getLastPrice());
   }

   public static String formatLastPrice(Trade trade) {
      return formatNumber(trade.getQuantity());
   }

   /**
    * Returns an empty sequence when the side code is null or unknown. The entity replaces the
    * side's name, and the clearing id replaces the venue, only for a valid side. An empty venue is
    * replaced by an empty string before joining, and the suffix is added only on tablets with the
    * CQE feature.
    */
   public static CharSequence buildTitle(Trade trade, boolean forTablet) {
      Character sideChar = trade.getSide();
      String entity = trade.getBookingEntity();
      String venue = trade.getExecutionVenue();
      String clearingId = trade.getBankId();

      boolean addSuffix = Control.getInstance().getAllowedFeatures().isCqe() && forTablet;
      OrderSide side = sideChar != null ? OrderSide.fromCode(sideChar) : null;
      if (side != null) {
         String title = isNotEmpty(entity) && side.isValid() ? entity : side.getDisplayName();
         if (addSuffix) {
            title = title + " (" + AndroidResources.getString(StringIds.side_suffix) + ")";
         }
         if (isNotEmpty(clearingId) && side.isValid()) {
            venue = clearingId;
         } else if (isEmptyText(venue)) {
            venue = "";
         }
         return TextUtils.concat(title, " ", venue);
      } else {
         return "";
      }
   }


   public static String formatTime(Trade trade, Calendar cal) {
      // The time is read from the trade-time tag rather than a trade getter, and null is returned
      // when that tag is empty.
      String time = FixTags.TRADE_TIME.getFrom(trade);
      return isNotEmpty(time) ? formatDateTime(time, cal) : null;
   }

   public static String formatExpiry(Trade trade, Calendar cal) {
      String expiration = trade.getTradeDate();
      return isNotEmpty(expiration) ? formatDateTime(expiration, cal) : null;
   }
}
