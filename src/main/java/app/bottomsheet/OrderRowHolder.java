/*
 * Binds one row of an orders list into a reused row view. The constructor looks up every column
 * view once, and bind fills them from either a TorviTec investment row or a BaseOrderRow's
 * OrderRecord. When the holder is partitioned, both paths pick a top, middle or bottom background
 * from the row's place in sectionProvider's row list. For order rows, bind formats the order time,
 * the side-and-quantity description, an optional second row, the order type, legs, a status bubble
 * and strikethrough. Other views can also call the static status helpers.
 */
package app.bottomsheet;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.portfolio.PortfolioOrdersAdapter;
import atws.app.R;
import atws.impact.contractdetails3.HsbcOrderStatus;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.torvitec.TorviTec;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.QuoteFormatUtil;

import control.AllowedFeatures;
import control.OrderSide;
import control.Record;

import logic.BaseOrderRow;

import app.contract3.SecType;
import app.jaltavio.BaseOrdersModel;
import app.jaltavio.TorviTecRow;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.table.cells.SeeAllOrdersRow;
import formatting.OrderRowUtils;

import orders.OrderRecord;
import orders.OrderTypeToken;

import utils.CommonUtils2;
import utils.DateFormats;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class OrderRowHolder extends ColumnHolder {

    /**
     * Supplies the row list used to place partitioned backgrounds. It is read only when
     * partitioned is true, and it is null when the holder is built through the one-argument
     * constructor.
     */
    public final BaseOrdersModel sectionProvider;
    public final TextView description1View;
    public final TextView description2View;
    public final TextView legsView;
    public final TextView dateView;
    public final TextView timeView;
    public final TextView statusView;
    public final TextView extPosHolderView;
    public final View separatorView;
    /**
     * When true, rows are grouped by section backgrounds instead of by the separator line.
     */
    public final boolean partitioned;
    public final TextView secondRowDescription1View;
    public final TextView secondRowDescription2View;
    public final TextView secondRowStatusView;
    public final ImageView secondRowStatusIconView;
    public final ImageView statusIconView;
    public final View secondRowView;
    public final View rowView;

    /**
     * Parses the 12-character order time as GMT. The anonymous subclass's initializer sets the
     * zone, so parsed Dates are absolute instants.
     */
    public static final SimpleDateFormat orderTimeFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {
        {
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    };

    /**
     * These display formatters use the device's default zone and locale, so a GMT order time is
     * shown in local time. They are statics shared by every holder.
     */
    public static SimpleDateFormat dayMonthFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
    public static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Column ids in the order handed to the accessibility delegate, which sets the reading order
     * of the row.
     */
    public static final List<Integer> columnIds = Collections.unmodifiableList(Arrays.asList(R.id.description_1, R.id.description_2, R.id.description_legs, R.id.status, R.id.status_icon, R.id.date, R.id.time));

    /**
     * Builds a non-partitioned holder with no section provider.
     */
    public OrderRowHolder(View rowView) {
        this(rowView, false, null);
    }

    public OrderRowHolder(View rowView, boolean partitioned, BaseOrdersModel sectionProvider) {
        super(rowView);
        this.rowView = rowView;
        description1View = BaseUIUtil.findTextView(rowView, R.id.description_1);
        description2View = BaseUIUtil.findTextView(rowView, R.id.description_2);
        legsView = BaseUIUtil.findTextView(rowView, R.id.description_legs);
        dateView = BaseUIUtil.findTextView(rowView, R.id.date);
        timeView = BaseUIUtil.findTextView(rowView, R.id.time);
        statusView = BaseUIUtil.findTextView(rowView, R.id.status);
        extPosHolderView = BaseUIUtil.findTextView(rowView, R.id.ext_pos_holder);
        separatorView = rowView.findViewById(R.id.impact_orders_separator);
        statusIconView = (ImageView) rowView.findViewById(R.id.status_icon);

        // Partitioned rows rely on backgrounds for grouping, so the separator line is hidden from
        // the start.
        if (partitioned) {
            separatorView.setVisibility(View.GONE);
        }
        this.partitioned = partitioned;
        this.sectionProvider = sectionProvider;

        AccessibilityUtils.setOrderedDelegate(rowView, columnIds);

        // The second-row views are looked up inside secondRowView, which bind shows only for
        // TWO_ROW_SIDE orders.
        this.secondRowView = rowView.findViewById(R.id.second_row);
        secondRowDescription1View = BaseUIUtil.findTextView(secondRowView, R.id.second_row_description_1);
        secondRowDescription2View = BaseUIUtil.findTextView(secondRowView, R.id.second_row_description_2);
        secondRowStatusView = BaseUIUtil.findTextView(secondRowView, R.id.second_row_status);
        secondRowStatusIconView = (ImageView) secondRowView.findViewById(R.id.second_row_status_icon);
    }

    /**
     * Maps the order status symbol to a bubble drawable: "Filled" is positive, "Cancelled" is
     * negative, and anything else, including null or empty, is neutral.
     */
    public static int getStatusBubble(String orderStatus) {
        if (CommonUtils2.isNotEmpty(orderStatus)) {
            switch (orderStatus) {
                case "Filled":
                    return R.drawable.impact_bubble_positive;
                case "Cancelled":
                    return R.drawable.impact_bubble_negative;
                default:
                    return R.drawable.impact_bubble_neutral;
            }
        } else {
            return R.drawable.impact_bubble_neutral;
        }
    }

    /**
     * Uses the same mapping as getStatusBubble but returns theme colors. "Submitted" and
     * "PreSubmitted" fall through to neutral like any unknown status.
     */
    public static int getStatusColor(Context context, String orderStatus) {
        if (CommonUtils2.isNotEmpty(orderStatus)) {
            switch (orderStatus) {
                case "Filled":
                    return BaseUIUtil.getThemeColor(context, R.attr.impact_positive);
                case "Cancelled":
                    return BaseUIUtil.getThemeColor(context, R.attr.impact_negative);
                case "Submitted":
                case "PreSubmitted":
                default:
                    return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral);
            }
        } else {
            return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral);
        }
    }

    /**
     * Shows statusText when it is non-empty and the raw status otherwise, with styling chosen from
     * the status symbol. Either view may be null, and a null view is skipped.
     */
    public static void bindStatus(TextView statusView, ImageView statusIconView, String status, String statusText) {
        if (statusView != null) {
            statusView.setText(!CommonUtils2.isNotEmpty(statusText) ? status : statusText);
            int bubbleResId = getStatusBubble(status);
            if (bubbleResId != 0) {
                statusView.setBackgroundResource(bubbleResId);
            } else {
                statusView.setBackgroundDrawable(null);
            }
            statusView.setTextColor(getStatusColor(statusView.getContext(), status));
        }

        // The icon is shown only when its view exists and the AllowedFeatures trader-only check
        // passes. Otherwise it is hidden, so a reused view never keeps an old icon.
        boolean showIcon = statusIconView != null && AllowedFeatures.isHsbcGlobalTraderOnly();
        if (showIcon) {
            HsbcOrderStatus hsbcOrderStatus = HsbcOrderStatus.Companion.fromStatusString(status);
            statusIconView.setImageResource(hsbcOrderStatus.getIconResId());
            statusIconView.setContentDescription(AndroidResources.getFormattedString(R.string.ACCESSIBILITY_STATUS, hsbcOrderStatus.getTitle()));
        }
        BaseUIUtil.setVisible(statusIconView, showIcon);
    }

    /**
     * Selected rows and rows that are not BaseOrderRow are skipped, and the view keeps whatever it
     * showed before.
     */
    @Override
    public void bind(int position, BaseRow row) {
        if (row.isSelected()) {
            return;
        }

        if (!(row instanceof BaseOrderRow)) {
            return;
        }

        BaseOrderRow baseOrderRow = (BaseOrderRow) row;

        // TorviTec rows show investment data instead of an order, and this branch returns before
        // the order path runs.
        if (row instanceof TorviTecRow) {
            int partBackground = R.drawable.impact_partitioned_portfolio_row_bg;
            TorviTecRow material = (TorviTecRow) row;
            if (separatorView != null) {
                separatorView.setVisibility(View.GONE);
            }

            // Position 0 gets the section top. The last row, and any row whose next row is a
            // SeeAllOrdersRow, get the bottom. All other rows get the plain background. With four
            // rows whose last is a SeeAllOrdersRow, rows 2 and 3 both get the bottom.
            if (partitioned) {
                boolean isSeeAllRow;
                if (position == 0) {
                    partBackground = R.drawable.impact_partitioned_portfolio_section_top;
                } else {
                    int count = sectionProvider.getRows().size();
                    isSeeAllRow = position == count - 1;
                    if (!isSeeAllRow) {
                        int nextPosition = position + 1;
                        if (nextPosition < count) {
                            BaseRow nextRow = sectionProvider.getRows().itemAt(nextPosition);
                            if (nextRow instanceof SeeAllOrdersRow) {
                                partBackground = R.drawable.impact_partitioned_portfolio_section_bottom;
                            }
                        }
                    } else {
                        partBackground = R.drawable.impact_partitioned_portfolio_section_bottom;
                    }
                }
                rowView.setBackgroundResource(partBackground);
            }

            TorviTec investment = material.getInvestment();
            Record record = material.getRecord();
            dateView.setText(R.string.NEXT);
            // The next maturity date is shown only for active investments; inactive ones get an
            // empty time column.
            timeView.setText(investment.isActive() ? DateFormats.DATE_FORMAT.format(investment.getNextMaturityDate()) : "");
            OrderRowUtils.applyStatus(statusView, statusIconView, investment.isActive());

            // The order path resets this view to single-line, so each path must set the line mode
            // explicitly on a reused view.
            description1View.setSingleLine(false);
            description1View.setMaxLines(2);
            CharSequence target = null;
            // Eligible records get change text built around the contract description; other
            // records use the bare description.
            if (QuoteFormatUtil.isRecordEligible(record)) {
                target = BaseUIUtil.applyBidi(QuoteFormatUtil.buildChangeText(description1View.getContext(), record.getContractDescription(), BaseUIUtil.getRecordDisplayText(getContext(), record)));
            } else {
                target = record.getContractDescription();
            }
            // An empty target leaves description1View's previous text in place.
            if (CommonUtils2.isNotEmpty(target)) {
                description1View.setText(OrderRowUtils.formatSymbolExchange(investment, target));
            }

            description2View.setText(OrderRowUtils.formatFrequency(investment.getFrequency()));
            return;
        }

        description1View.setSingleLine(true);
        OrderRecord order = baseOrderRow.getOrderRecord();
        String dateStr = null;
        String timeStr = null;
        // dateStr and timeStr stay null when there is no order time, which clears the date and
        // time columns on a top-level row.
        String orderTime = order != null ? order.getOrderTime() : null;
        if (CommonUtils2.isNotEmpty(orderTime)) {
            int len = orderTime.length();
            // Only the 12-character length of the yyMMddHHmmss pattern is accepted. Any other
            // length, or a parse failure, logs an error and shows an empty date and time.
            if (len == 12) {
                try {
                    Date date = orderTimeFormat.parse(orderTime);
                    dateStr = dayMonthFormat.format(date);
                    timeStr = timeFormat.format(date);
                } catch (ParseException e) {
                    timeStr = "";
                    dateStr = "";
                    CommonUtils2.logErrorMessage("unable to parse order time '" + orderTime + "'");
                }
            } else {
                timeStr = "";
                dateStr = "";
                CommonUtils2.logErrorMessage("unsupported order time len=" + len);
            }
        }

        // A non-zero getPosition() on the order row itself, not the adapter position, marks a
        // follow-on row. Such a row has no date, time, separator or holder name and uses the
        // medium font. Rows at position 0 get the full layout.
        if (baseOrderRow.getPosition() != 0) {
            dateView.setText("");
            timeView.setText("");
            // The pixel dimension is divided by the UI text scale before it is used as the text
            // size.
            description1View.setTextSize(AndroidResources.getDimensionPixels(R.dimen.impact_orders_font_medium) / BaseUIUtil.getTextScale());
            separatorView.setVisibility(View.GONE);
            extPosHolderView.setVisibility(View.GONE);
        } else {
            dateView.setText(dateStr);
            timeView.setText(timeStr);
            description1View.setTextSize(AndroidResources.getDimensionPixels(R.dimen.impact_orders_font_size) / BaseUIUtil.getTextScale());

            // Not show separator on top
            BaseUIUtil.setVisibleAll(!partitioned && position != 0, separatorView);

            // setTextIfChanged avoids resetting identical text. The holder name view is always
            // made visible on top-level rows.
            BaseUIUtil.setTextIfChanged(extPosHolderView, order.getPaxosName());
            extPosHolderView.setVisibility(View.VISIBLE);
        }


        // A single-row section gets the full section background, position 0 gets the top, and the
        // second-to-last row gets the bottom. The rest, including the last row, get the plain
        // background. With 5 rows: row 0 is top, row 3 is bottom, and rows 1, 2 and 4 are plain.
        if (partitioned) {
            int count = sectionProvider.getRows().size();
            int partBackground = R.drawable.impact_partitioned_portfolio_row_bg;

            if (count == 1) {
                partBackground = R.drawable.impact_partitioned_portfolio_section_bg;
            } else if (position == 0) {
                partBackground = R.drawable.impact_partitioned_portfolio_section_top;
            } else if (position == count - 2) {
                partBackground = R.drawable.impact_partitioned_portfolio_section_bottom;
            }

            rowView.setBackgroundResource(partBackground);
        }

        // Status is bound to both the main row and the second row, with the long order details as
        // the display text.
        String status = order.getOrderStatusSymbol();
        bindStatus(statusView, statusIconView, status, order.getOrderDetailsLong());
        bindStatus(secondRowStatusView, secondRowStatusIconView, status, order.getOrderDetailsLong());

        // Description1 column:
        Character letter = baseOrderRow.getLetter();
        // Side 'F' uses F_SIDE's display name; any other letter uses the side parsed from the
        // letter.
        OrderSide orderSide = OrderSide.fromChar(letter);
        String orderSideName = letter == 'F' ? OrderSide.F_SIDE.getDisplayName() : orderSide.getDisplayName();
        CharSequence desc = order.getDescription3();
        // When the server description is empty, the text is built from the side, quantity and
        // sortable description, separated by spaces.
        if (CommonUtils2.isEmptyText(desc)) {
            desc = TextUtils.concat(orderSideName, " ", OrderUtils.formatOrderQuantity(order), " ", PortfolioOrdersAdapter.getSortableDescription(baseOrderRow));
        }
        description1View.setText(desc);
        // Only TWO_ROW_SIDE orders show the second row, labeled with SECOND_ROW_SIDE's name and
        // description2. Other sides hide it, so a reused view drops an earlier second row.
        if (orderSide == OrderSide.TWO_ROW_SIDE) {
            CharSequence description1Text = OrderSide.SECOND_ROW_SIDE.getDisplayName() + " " + order.getDescription2();
            secondRowDescription1View.setText(description1Text);
            secondRowView.setVisibility(View.VISIBLE);
        } else {
            secondRowView.setVisibility(View.GONE);
        }

        String orderTypeName = order.getDescription4();
        // When the server order type name is empty, the label comes from the order type code,
        // followed by the board lot when one is present.
        if (CommonUtils2.isEmptyText(orderTypeName)) {
            OrderTypeToken orderType = OrderTypeToken.fromCode(order.getOrderType());
            orderTypeName = orderType.getLabel();
            String highLight = order.getBoardLot();
            if (CommonUtils2.isNotEmpty(highLight)) {
                orderTypeName += " " + highLight;
            }
        }
        // When the market data restriction check passes, the order text is placed before the order
        // type in both description columns.
        if (QuoteFormatUtil.hasMarketDataRestriction(order.isEventTrading(), order.getDescriptionText(), order.getSecurityType(),
                                                     order.getOrderActionText(), order.getPaxosName(), order.getAccount(),
                                                     SecType.isStockOrCrypto(SecType.fromCode(order.getSecurityType())))) {
            CharSequence text = TextUtils.concat(BaseUIUtil.getOrderText(getContext(), order), " ", orderTypeName);
            description2View.setText(text);
            secondRowDescription2View.setText(text);
        } else {
            description2View.setText(orderTypeName);
            secondRowDescription2View.setText(orderTypeName);
        }

        // Description2 column: Legs
        if (letter == 'F' || !CommonUtils2.isNotEmpty(order.getDescription2Text())) {
            // Legs are hidden for side 'F' and when there is no legs text.
            legsView.setVisibility(View.GONE);
        } else {
            legsView.setVisibility(View.VISIBLE);
            legsView.setText(order.getDescription2Text());
        }

        // strikethrough texts for cancelled orders
        if ("Cancelled".equals(status) && !AllowedFeatures.isHsbcGlobalTraderOnly()) {
            // Cancelled orders are struck through unless the trader-only feature check passes. The
            // else branch removes the strikethrough, so a reused view does not keep it from an
            // earlier cancelled order.
            BaseUIUtil.addStrikeThrough(description1View);
            BaseUIUtil.addStrikeThrough(description2View);
            BaseUIUtil.addStrikeThrough(legsView);

            BaseUIUtil.addStrikeThrough(secondRowDescription1View);
            BaseUIUtil.addStrikeThrough(secondRowDescription2View);
        } else {
            BaseUIUtil.removeStrikeThrough(description1View);
            BaseUIUtil.removeStrikeThrough(description2View);
            BaseUIUtil.removeStrikeThrough(legsView);

            BaseUIUtil.removeStrikeThrough(secondRowDescription1View);
            BaseUIUtil.removeStrikeThrough(secondRowDescription2View);
        }
    }

    /**
     * Binds as adapter position 0, which for order rows hides the separator and, if partitioned,
     * picks the section-top background.
     */
    @Override
    public void bindRow(final BaseRow row) {
        bind(0, row);
    }
}
