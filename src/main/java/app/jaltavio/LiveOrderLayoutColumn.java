/*
 * Table column that draws a whole order row through one holder whose binding depends on the layout
 * style. StatusRowHolder binds the status indicator color, subtitle, side-colored description
 * title and child indent gap. ConfigurableRowHolder extends it for two cases. For a style with
 * config columns it hides the price, size, symbol, details and fill views and binds only the
 * exchange, indicator, status text and gap. Otherwise it runs the base binding, then fills symbol,
 * price label and price: bid/ask text for combo contracts, and halted colors when the record
 * reports halted.
 */
package app.jaltavio;

import utils.CommonUtils2;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import atws.shared.activity.jaltavio.StatusView;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.MeasurableParent;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableRowHolder;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import app.colors.ArgbColor;
import app.contract3.ComboContract;
import app.ids.AttrIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import common.StringHelper;

import logic.BaseOrderRow;

import orders.OrderRecord;

import utils.LinkUtils;

public class LiveOrderLayoutColumn extends TableColumn {

    public final LayoutType.LAYOUT_STYLE layoutStyle;

    public LiveOrderLayoutColumn(LayoutType.LAYOUT_STYLE layoutStyle) {
        super(100, 3, -1, new String[]{""});
        this.layoutStyle = layoutStyle;
    }

    @Override
    public ColumnHolder createHolder(View layout) {
        return new ConfigurableRowHolder(layout, layoutStyle);
    }

    public static class ConfigurableRowHolder extends StatusRowHolder {

        public final TextView statusText;
        public final TextView symbolText;
        public final AdjustableTextView priceText;
        public final TextView sizeLabel;
        public final TextView titleText;
        public final TextView fillText;
        public LayoutType.LAYOUT_STYLE layoutStyle;

        public ConfigurableRowHolder(View layout, LayoutType.LAYOUT_STYLE layoutStyle) {
            super(layout);
            this.layoutStyle = layoutStyle;
            statusText = layout.findViewById(ViewIds.orderStatus);
            symbolText = layout.findViewById(ViewIds.orderSymbol);
            priceText = layout.findViewById(ViewIds.orderPrice);
            sizeLabel = layout.findViewById(ViewIds.orderSizeLabel);
            titleText = layout.findViewById(ViewIds.orderExchange);
            fillText = layout.findViewById(ViewIds.orderFill);

            // The views are hidden once here; bindRow tests the same style again to pick the
            // matching binding.
            if (this.layoutStyle.containsConfigColumns()) {
                priceText.setVisibility(View.GONE);
                sizeLabel.setVisibility(View.GONE);
                symbolText.setVisibility(View.GONE);
                layout.findViewById(ViewIds.orderDetails).setVisibility(View.GONE);
                fillText.setVisibility(View.GONE);
                // In this style the exchange view serves as the visible title and takes the config
                // title color.
                titleText.setTextColor(BaseUIUtil.getThemeColorForView(layout, AttrIds.configTitleColor));
            }

            // This local shadows the titleText field: it is the order title view, not the exchange
            // view. It is set to fill its whole field width and to measure against its parent when
            // that parent is a MeasurableParent.
            FixedColumnTextView titleText = (FixedColumnTextView) layout.findViewById(ViewIds.orderTitle);
            titleText.textSize(titleText.getTextSize());
            titleText.fieldWidthPercentage(100);

            ViewParent mesurableParent = titleText.getParent();
            if (mesurableParent instanceof MeasurableParent) {
                titleText.mesurableParent((MeasurableParent) mesurableParent);
            }
        }

        @Override
        public void bindRow(BaseRow data) {
            BaseOrderRow row = (BaseOrderRow) data;
            // super.bindRow is skipped here, so the subtitle and the description title are left
            // unset in config style.
            if (layoutStyle.containsConfigColumns()) {
                titleText.setText(row.getExchange());

                updateIndicator(row);
                bindExtra(row);
                gapHolder.bindGap(row);
            } else {
                // The base binding, including bindExtra and the gap, runs first; the price fields
                // below are then filled on top of it.
                super.bindRow(data);
                symbolText.setText(row.getPriceText());

                OrderRecord or = row.getOrderRecord();
                ComboContract conidexKey = or.getConidexKey();
                // A contract with legs counts as a combo and shows bid and ask instead of a single
                // price.
                boolean isCombo = (conidexKey != null) && conidexKey.hasLegs();

                if (isCombo) {
                    // The label is the bid label, "/", the ask label and ":", joined with no
                    // spaces.
                    StringBuilder titleText = new StringBuilder(AndroidResources.getString(StringIds.bidLabel)).append("/").append(AndroidResources.getString(StringIds.askLabel)).append(":");
                    sizeLabel.setText(titleText.toString());
                } else {
                    sizeLabel.setText(AndroidResources.getString(StringIds.priceLabel));
                }

                StringBuilder priceSB = new StringBuilder();
                if (isCombo) {
                    String bidLabel = or.getBidPriceText();
                    String askLabel = or.getAskPriceText();

                    // A missing side shows as "--"; for example bid "1.25" with no ask gives
                    // "1.25/--". A null single price becomes empty text.
                    priceSB.append(CommonUtils2.isEmptyText(bidLabel) ? "--" : bidLabel).append("/").append(CommonUtils2.isEmptyText(askLabel) ? "--" : askLabel);
                } else {
                    priceSB.append(CommonUtils2.nullToEmpty(or.getPrice()));
                }

                boolean halted = or.isHalted();
                // Decimal digits are counted on the final price text, combo or not, using the
                // record's rendering hint.
                int pips = ColumnDecorations.countDecimalDigits(priceSB.toString(), or.getPriceRenderingHint());
                priceText.pips(pips);

                // A halted price takes the halted text color as plain text; otherwise text and
                // color come from the record's market data availability and the holder width.
                if (halted) {
                    priceText.setTextColor(BaseUIUtil.getThemeColor(getContext(), AttrIds.haltedTextColor));
                    priceText.setText(priceSB.toString());
                } else {
                    BaseUIUtil.setTextWithColor(or.getMarketDataAvailability(), priceSB.toString(), priceText, getWidth());
                }

                // The background is set on every bind, so a recycled view does not keep the halted
                // background.
                int backgroundColor = halted ? BaseUIUtil.getThemeColor(getContext(), AttrIds.haltedBackgroundColor) : getBackgroundColor();
                priceText.setBackgroundColor(backgroundColor);
            }
        }

        @Override
        public void bindExtra(BaseOrderRow row) {
            setDisplayName(row.getDisplayName());

            // An empty status label hides the status view, so a recycled row does not keep old
            // text.
            final String statusLabel = OrderUtils.resolveSymbol(row);

            if (StringHelper.isNotEmpty(statusLabel)) {
                statusText.setText(statusLabel);
                // The text is scaled to fit widthLimit, 90% of the screen width.
                BaseUIUtil.setTextAutoScaled(statusText, statusLabel, widthLimit);
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    public static class StatusRowHolder extends TableRowHolder {
        public final StatusView statusView;
        public final OrderGapHolder gapHolder;
        public final int widthLimit;

        public StatusRowHolder(View layout) {
            super(layout, ViewIds.orderRow, ViewIds.orderSubtitle, ViewIds.orderTitle, 90);
            statusView = layout.findViewById(ViewIds.orderStatusIndicator);
            gapHolder = new OrderGapHolder(layout);
            widthLimit = computeWidth(layout);
        }

        public int computeWidth(View view) {
            // For a 1080-pixel-wide display this gives 972; the cast drops any fraction.
            return (int) (BaseUIUtil.getDisplayMetricsForContext(view.getContext()).widthPixels * 0.9);
        }

        @Override
        public void bindRow(BaseRow data) {
            if (!(data instanceof BaseOrderRow))
                return;

            BaseOrderRow row = (BaseOrderRow) data;

            // The indicator and the subclass's extra text are bound before the subtitle, title and
            // gap.
            updateIndicator(row);
            bindExtra(row);

            OrderRecord record = row.getOrderRecord();

            CharSequence orderText = BaseUIUtil.getOrderText(getContext(), record);
            // Empty order text hides the subtitle instead of showing a blank line.
            if (CommonUtils2.isNotEmpty(orderText)) {
                setSubtitleVisibility(View.VISIBLE);
                setSubtitle(orderText);
            } else {
                setSubtitleVisibility(View.GONE);
            }

            // A null description shows as an empty title. The title color follows the order side
            // from the record.
            String text = row.getDescription() != null ? row.getDescription() : "";
            TextView titleTextView = getTitleView();
            titleTextView.setText(text);
            titleTextView.setTextColor(LinkUtils.getTypeColor(record.getSide(), titleTextView.getContext()));

            gapHolder.bindGap(row);
        }

        public void updateIndicator(BaseOrderRow row) {
            int color = row.getSideValue();

            // In dark mode the side color of a PreSubmitted order is lightened by 0.2 so it stands
            // out from other statuses.
            if (ThemeUtils.isDarkMode(getContext()) && CommonUtils2.equalStrings(row.getOrderRecord().getOrderStatusSymbol(), "PreSubmitted")) {
                color = ArgbColor.lightenArgb(color, 0.2);
            }

            getStatusView().applyColor(color, true);
        }

        public StatusView getStatusView() {
            return statusView;
        }

        public void bindExtra(BaseOrderRow row) {
            throw null;
        }
    }
}
