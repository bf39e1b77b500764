/*
 * Renders one order as a full table row: the column only supplies an OrderRowHolder, and on each
 * bind the holder fills the status icon, indent gap, symbol, contract details, order text, time,
 * fill and description from the row's OrderRecord. All rows share the static date formats and one
 * GMT calendar, and each bind overwrites the calendar's time. The fill text and the description
 * highlighting depend on the order side, read from the row's side letter.
 */
package atws.activity.portfolio;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import atws.app.R;
import atws.shared.activity.jaltavio.StatusView;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;

import control.OrderSide;

import logic.BaseOrderRow;

import app.model.BaseRow;

import orders.OrderRecord;
import orders.OrderStatusChecker;

import app.resources.AndroidResources;

import app.jaltavio.OrderGapHolder;


import utils.CommonUtils2;
import utils.LinkUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PortfolioOrderRow extends TableColumn implements TableAdapterListener {

    public PortfolioOrderRow() {
        // Uses a fixed width of 100 and -1 for the column view id: the holder binds the whole row.
        super(100, Gravity.LEFT, -1, new String[] { "" });
        setDynamic(false);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { MarketField.ID_0 };
    }

    @Override
    public ColumnHolder createHolder(View idsContainer) {
        return new OrderRowHolder(idsContainer);
    }

    public static class OrderRowHolder extends ColumnHolder {

        public final TextView symbolText;
        public final TextView additionalInfoText;
        public final TextView timeText;
        public final TextView descriptionText;
        public final TextView filledPriceText;
        public final TextView contractDetailsText;
        public final TextView extPosHolder;
        public final int primaryTextColor;
        public final View childGap;
        public final ImageView statusIcon;

        /**
         * View references are looked up once per holder, and the theme's primary text color is
         * cached for tinting the filled icon.
         */
        public OrderRowHolder(View idsContainer) {
            super(idsContainer);

            statusIcon = (ImageView) idsContainer.findViewById(R.id.view_status);
            childGap = idsContainer.findViewById(R.id.child_order_gap);
            symbolText = BaseUIUtil.findTextView(idsContainer, R.id.text_symbol);
            contractDetailsText = BaseUIUtil.findTextView(idsContainer, R.id.text_contract_details);
            additionalInfoText = BaseUIUtil.findTextView(idsContainer, R.id.text_add_info);
            timeText = BaseUIUtil.findTextView(idsContainer, R.id.text_time);
            descriptionText = BaseUIUtil.findTextView(idsContainer, R.id.text_description);
            filledPriceText = BaseUIUtil.findTextView(idsContainer, R.id.text_filled_last_price);
            primaryTextColor = BaseUIUtil.getThemeColorForView(idsContainer, R.attr.primary_text);
            extPosHolder = BaseUIUtil.findTextView(idsContainer, R.id.ext_pos_holder);
        }

        /**
         * Parses the raw order time as GMT. The pattern has six two-digit fields (yy, MM, dd, HH,
         * mm, ss), which is why bindRow accepts only 12-character stamps.
         */
        public static final SimpleDateFormat orderTimeParser = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {{
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }};

        /**
         * Formats older orders as month abbreviation and day, in the locale that was current when
         * the class loaded.
         */
        public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());

        /**
         * Formats today's orders with the short time style of the default locale.
         */
        public static final DateFormat timeOnlyFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        /**
         * Computed once at class load; rows compare against the current day and year at bind
         * time.
         */
        public static final Integer today = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_YEAR);
        /**
         * Shared by every bind: it is set first to the order time and then to the current time, so
         * after a bind it holds the current instant.
         */
        public static final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        @Override
        public void bindRow(BaseRow row) {
            BaseOrderRow rowObject = (BaseOrderRow) row;
            OrderRecord order = rowObject.getOrderRecord();
            // Rows without an order record return before any view is touched, so their views keep
            // whatever an earlier bind left.
            if (null == order) return;

            final int rowColor = rowObject.getSideValue();

            final int statusIconResId;
            final ColorStateList iconTintList;
            // The side value doubles as the status color. Red means cancelled with an untinted
            // icon, black means filled and tinted with the primary text color, and any other color
            // means pending and tinted with that same color.
            if (rowColor == StatusView.redColor) {
                statusIconResId = R.drawable.ic_order_status_cancelled;
                iconTintList = null;
            } else if (rowColor == StatusView.blackColor) {
                statusIconResId = R.drawable.ic_order_status_filled;
                iconTintList = ColorStateList.valueOf(primaryTextColor);
            } else {
                statusIconResId = R.drawable.ic_order_status_pending;
                iconTintList = ColorStateList.valueOf(rowColor);
            }

            // A null tint in the cancelled case removes any tint an earlier bind set on the icon.
            ImageViewCompat.setImageTintList(statusIcon, iconTintList);
            statusIcon.setImageResource(statusIconResId);

            int position = rowObject.getPosition();
            // Position 0 hides the gap; any other position widens it to
            // OrderGapHolder.toPixels(position) pixels and shows it, indenting the row.
            if (position == 0) {
                childGap.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams childGapLayoutParams = childGap.getLayoutParams();
                childGapLayoutParams.width = OrderGapHolder.toPixels(position);
                childGap.setLayoutParams(childGapLayoutParams);
                childGap.setVisibility(View.VISIBLE);
            }

            symbolText.setText(OrderRowFormatter.getRowDescription(rowObject));
            String contractDetails = OrderUtils.resolveSymbol(rowObject);
            // An empty or missing value hides the line with GONE, so it takes no space.
            if (CommonUtils2.isNotEmpty(contractDetails)) {
                contractDetailsText.setText(contractDetails);
                contractDetailsText.setVisibility(View.VISIBLE);
            } else {
                contractDetailsText.setVisibility(View.GONE);
            }
            CharSequence additionalInfo = BaseUIUtil.getOrderText(getContext(), order);
            additionalInfoText.setText(additionalInfo);
            BaseUIUtil.setTextIfChanged(extPosHolder, order.getPaxosName());
            String orderTime = order.getOrderTime();
            // Both strings start empty and date stays null, so a missing, wrong-length or
            // unparsable stamp falls through to the empty time text below.
            String timeStr = "";
            String dateStr = "";
            Date date = null;
            // Only 12-character stamps are parsed; other lengths are logged and clear the time
            // text.
            if (CommonUtils2.isNotEmpty(orderTime)) {
                int len = orderTime.length();
                if (len == 12) {
                    try {
                        date = orderTimeParser.parse(orderTime);
                        dateStr = shortDateFormat.format(date);
                        timeStr = timeOnlyFormat.format(date);
                    } catch (ParseException e) {
                        CommonUtils2.logErrorMessage("unable to parse order time '" + orderTime + "'");
                    }
                } else {
                    CommonUtils2.logErrorMessage("unsupported order time len=" + len);
                }
            }
            if (date != null) {
                c.setTime(date);
                // Orders from today show the time; older orders show the date. Both day of year and
                // year are compared against the current GMT date.
                int orderYear = c.get(Calendar.YEAR);
                int orderDay = c.get(Calendar.DAY_OF_YEAR);
                c.setTimeInMillis(System.currentTimeMillis());
                // Example: an order stamped late on the previous GMT day has a different day of
                // year, so it shows its date. Comparing the year as well keeps the same day of a
                // past year from counting as today.
                boolean isToday = orderYear == c.get(Calendar.YEAR) && orderDay == c.get(Calendar.DAY_OF_YEAR);
                timeText.setText(isToday ? timeStr : dateStr);
            } else {
                timeText.setText("");
            }

            // The default fill text carries only the filled size. It becomes the average-price or
            // last-price form only for buy or sell sides with a non-empty price, and every other
            // case keeps the default.
            String filledVal = OrderUtils.defaultNumericText(order.getBgColor(), order.getFilledSize());
            String filledPriceVal = AndroidResources.getFormattedString(R.string.FILLED_WITH_VALUE, filledVal);
            // Rows without a side letter keep OrderSide.NONE, which skips the price forms; the
            // side is also passed to the description highlighter.
            OrderSide side = OrderSide.NONE;
            Character letter = rowObject.getLetter();
            if (letter != null) {
                side = OrderSide.fromLetter(letter);
            }
            if (side.isBuy() || side.isSell()) {
                // Currencies that use average price show the average fill price; the rest show the
                // last fill price.
                if (OrderStatusChecker.usesAveragePrice(rowObject.getCurrency())) {
                    String avgPrice = order.getAvgPrice();
                    if (CommonUtils2.isNotEmpty(avgPrice)) {
                        filledPriceVal = AndroidResources.getFormattedString(R.string.FILLED_AVG_PRICE, filledVal, avgPrice);
                    }
                } else {
                    String lastPrice = order.getLastPriceText();
                    if (CommonUtils2.isNotEmpty(lastPrice)) {
                        filledPriceVal = AndroidResources.getFormattedString(R.string.FILLED_LAST_PRICE, filledVal, CommonUtils2.nullToEmpty(lastPrice));
                    }
                }
            }
            filledPriceText.setText(filledPriceVal);

            TextView descriptionView = descriptionText;
            // The description is highlighted according to the order side, and a null description
            // is treated as an empty string.
            descriptionView.setText(LinkUtils.createHighlightedText(descriptionView.getContext(), CommonUtils2.nullToEmpty(rowObject.getDescription()), side));
        }
    }
}
