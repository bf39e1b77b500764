/*
 * Models one horizontal price line on a chart trading overlay and draws it onto an Android Canvas:
 * a line at the price's screen y, an arrow-shaped price tag at the right, a rounded label at the
 * left and, when focused with no side chosen, buy and sell buttons. A price becomes a screen y by
 * multiplying it by the factor from model.getChartTimestamp(), rounding, and passing it through
 * the plot area's Scaler; drags convert back the other way. Dragging runs through
 * computeDragPrice, which waits for DRAG_THRESHOLD and clamps to minPrice/maxPrice, and finishDrag
 * commits the result into changedPrice. Order data arrives through syncWithOrder or
 * syncWithOrderRow, and both end in applyOrderFields.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewConfiguration;

import androidx.core.graphics.ColorUtils;

import alert.OrderDetails;

import atws.shared.activity.orders.OrderLeg;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import chart.ChartPaintSettings;

import control.OrderSide;
import control.Record;

import app.ids.ResourceIds;
import app.ids.StringIds;

import orders.OrderRecord;
import orders.OrderStatusSubscription;
import orders.OrderTypeToken;

import app.navigation.AppPlatformHolder;

import app.chart.model.ChartPlotArea;
import app.chart.model.Scaler;

import app.resources.AndroidResources;

import utils.StringUtils;

import utils.CommonUtils2;

import java.util.List;
import java.util.regex.Matcher;

public class ChartTraderLine {

    public static final int TAG_LEFT_MARGIN = AndroidResources.getDimensionPixels(ResourceIds.tag_left_margin);
    public static final int PRICE_LABEL_GAP = AndroidResources.getDimensionPixels(ResourceIds.price_label_gap);
    public static final int CHANGE_LABEL_GAP = AndroidResources.getDimensionPixels(ResourceIds.change_label_gap);
    /**
     * Half the platform touch slop, so a smaller finger movement than a normal scroll already
     * starts a drag.
     */
    public static final int DRAG_THRESHOLD = ViewConfiguration.get(AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext()).getScaledTouchSlop() / 2;
    public static final int THICK_LINE_WIDTH = AndroidResources.getDimensionPixels(ResourceIds.thick_line_width);
    public static final int THIN_LINE_WIDTH = AndroidResources.getDimensionPixels(ResourceIds.thin_line_width);
    public static final int BORDER_LINE_WIDTH = AndroidResources.getDimensionPixels(ResourceIds.border_line_width);
    public static final int BUTTON_SPACING = AndroidResources.getDimensionPixels(ResourceIds.button_spacing);
    public static final int BUTTON_PADDING = AndroidResources.getDimensionPixels(ResourceIds.button_padding);
    public static final int BUTTON_MIN_WIDTH = AndroidResources.getDimensionPixels(ResourceIds.button_min_width);
    public static final int BUTTON_ARROW_SIZE = AndroidResources.getDimensionPixels(ResourceIds.button_arrow_size);

    public static final String BUY_LABEL = AndroidResources.getString(StringIds.buy);
    public static final String SELL_LABEL = AndroidResources.getString(StringIds.sell);
    /**
     * Both labels are measured in drawSideButtons so the two buttons share one width.
     */
    public static final String[] BUTTON_LABELS = {BUY_LABEL, SELL_LABEL};

    public final ChartTraderLineType type;
    /**
     * Stays at Double.MAX_VALUE until a setter or applyOrderFields assigns a real price.
     */
    public double price = Double.MAX_VALUE;
    /**
     * Price committed by finishDrag; while non-null it overrides price for every placement and
     * drag computation (see getEffectivePrice), and reset clears it.
     */
    public Double changedPrice;
    /**
     * Inclusive clamp bounds for computeDragPrice; null means no bound on that side.
     */
    public Double minPrice;
    public Double maxPrice;
    public final Long orderId;
    public OrderRecord order;

    public boolean touched;
    public boolean focused;
    public boolean highlighted;
    public boolean faded;
    public OrderSide side;
    public String orderType;
    public String label;
    public String priceText;
    public boolean movable = true;
    public boolean touchable = true;
    /**
     * Screen pixels the line is currently displaced from its price position; draw renders the line
     * at lineY plus this value.
     */
    public float dragOffset;
    public boolean dragging;
    /**
     * Only ever grows (Math.max in drawPriceTag), so the price tag keeps its widest width and does
     * not shrink when the price text gets shorter.
     */
    public float labelWidth;
    public RectF bounds = new RectF();
    /**
     * Both button rectangles stay null until drawSideButton first runs; containsPoint treats null
     * as a miss.
     */
    public RectF sellRect;
    public RectF buyRect;
    public boolean buyHovered;
    public boolean sellHovered;
    public ChartTraderLinePriceType priceType;
    public boolean active;
    public Rect priceTextBounds = new Rect();
    public Rect textBounds = new Rect();

    public ChartTraderLine(ChartTraderLineType type, Long id) {
        this.type = type;
        this.orderId = id;
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public OrderRecord getOrder() {
        return order;
    }

    public double getPrice() {
        return price;
    }

    public double getPriceValue() {
        return getPrice();
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Committed drag price if present, otherwise the order price; all drawing and hit bounds are
     * based on this value.
     */
    public double getEffectivePrice() {
        return changedPrice != null ? changedPrice : price;
    }

    /**
     * Returns the line to its idle state and discards any uncommitted or committed drag price, so
     * the line falls back to price.
     */
    public void reset() {
        setFocused(false);
        touched = false;
        dragOffset = 0;
        dragging = false;
        changedPrice = null;
    }

    public void setFocused(boolean focused) {
        if (this.focused != focused) {
            this.focused = focused;
        }
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Uses the bounds from the most recent updateBounds call, so it must run after layout for hits
     * to match what is drawn.
     */
    public boolean hitsBounds(float x, float y) {
        return containsPoint(x, y, bounds);
    }

    public static boolean containsPoint(float x, float y, RectF rect) {
        return rect != null && rect.contains(x, y);
    }

    public void setHighlighted(boolean value) {
        this.highlighted = value;
    }

    public void setPriceType(ChartTraderLinePriceType priceType) {
        // The label is overwritten with the enum's localized description, replacing any order
        // description set earlier.
        label = priceType.description();
        this.priceType = priceType;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public ChartTraderLinePriceType getPriceType() {
        return priceType;
    }

    /**
     * Computes a full-width hit band centered on the line. Example: fontHeight 20 gives lineHeight
     * 36; with lineY 200 the band spans y 182 to 218, and horizontally from the plot's left edge
     * to the full chart width.
     */
    public void updateBounds(ChartPaintSettings cps, ChartPlotArea caa, float fontHeight, ChartTraderModel model) {
        if (getLabel() != null) {
            double line = getEffectivePrice();
            long factor = model.getChartTimestamp();
            long roundLine = Math.round(line * factor);
            Scaler scaler = caa.getCurrentScaler();
            int lineY = scaler.toScreenInt(roundLine);
            int left = caa.getLeft();
            int right = cps.getWidth();
            float lineHeight = fontHeight * 1.8f;
            bounds.set(left, lineY - lineHeight / 2, right, lineY + lineHeight / 2);
        } else {
            // A line without a label gets an empty rectangle, so hitsBounds and hitsAnyButton
            // through bounds never match it.
            bounds.set(0, 0, 0, 0);
        }
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void setMaxPrice(Double maxPrice) {
        this.maxPrice = maxPrice;
    }

    public void setMinPrice(Double minPrice) {
        this.minPrice = minPrice;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ChartTraderLineType getType() {
        return type;
    }

    /**
     * Groups several lines into one non-movable line placed at the average of their effective
     * prices. Example: members at 10.0 and 12.0 put the group line at 11.0, labelled with the
     * member count in upper case.
     */
    public static class OrdersGroupLine extends ChartTraderLine {

        public final List<ChartTraderLine> lines;

        public OrdersGroupLine(List<ChartTraderLine> lines, long orderId) {
            super(ChartTraderLineType.orders_group, orderId);
            setMovable(false);
            this.lines = lines;
            double sum = 0.;
            int count = 0;
            for (ChartTraderLine line : lines) {
                sum += line.getEffectivePrice();
                count++;
            }
            setPrice(sum / count);
            setLabel(String.format(AndroidResources.getString(StringIds.orders_count_format), lines.size()).toUpperCase());
        }

        public List<ChartTraderLine> getLines() {
            return lines;
        }
    }

    /**
     * Draws in this order: line (with focus band and side buttons), then price tag, then left
     * label, so later parts cover earlier ones; returns early without drawing if there is no
     * label.
     */
    public void draw(Canvas canvas, Paint textPaint, Paint outlinePaint, Paint clearPaint, ChartPaintSettings cps, ChartPlotArea caa, float fontHeight, ChartLookAndFeel theme, ChartTraderModel model) {
        String labelText = getLabel();
        if (labelText == null) {
            return;
        }
        // While the line is touched, focused or dragged, the order type replaces the description
        // as label text, provided an order type is set.
        boolean showLabel = touched | focused | dragging;
        String label = showLabel && StringUtils.isNotEmpty(orderType) ? orderType : labelText;
        double line = getEffectivePrice();
        long factor = model.getChartTimestamp();
        double value = line * factor;
        long round = Math.round(value);
        Scaler scaler = caa.getCurrentScaler();
        int lineY = scaler.toScreenInt(round);
        if (ChartTraderModel.isDebugLogging()) {
            CommonUtils2.logDebug(" ChartTraderLine.paint() PriceOrChanged=" + line + "; factor=" + factor + "; value=" + value + "; round=" + round + "; lineY=" + lineY + "; " + this);

        }
        int bgColor = highlighted ? Color.GRAY : type.getBgColor(theme, this);
        int fgColor = type.getFgColor(theme, this);
        int left = caa.getLeft();
        int right = caa.getRight();
        float lineHeight = fontHeight * 1.8f;
        float labelHeight = fontHeight * 1.6f;
        // During a drag the price shown is derived from the dragged screen position and is not
        // rounded to a tick; rounding happens only in computeDragPrice.
        if (dragOffset != 0) {
            float draggedLineY = lineY + dragOffset;
            long draggedValue = scaler.toSource(draggedLineY);
            line = draggedValue / (double) factor;
            if (ChartTraderModel.isDebugLogging()) {
                CommonUtils2.logDebug("  dy=" + dragOffset + "; draggedLineY=" + draggedLineY + "; draggedValue=" + draggedValue + "; dragPrice=" + line);
            }
            lineY = (int) draggedLineY;
        }
        String priceStr = model.formatPrice(line);
        if (ChartTraderModel.isDebugLogging()) {
            CommonUtils2.logDebug("   priceStr=" + priceStr + "; " + this);
        }
        // Baseline that visually centers the text on the line: half a font height below lineY,
        // raised by half the descent.
        float textY = lineY + fontHeight / 2 - textPaint.getFontMetrics().descent / 2;
        int width = cps.getWidth();
        // Faded lines get a lighting filter that dims the text paint; it is cleared at the end of
        // draw so the shared paint is not left tinted for other lines.
        if (isFaded()) {
            boolean darkMode = ThemeUtils.isDarkMode(AppPlatformHolder.getApplicationHolder().getApplication());
            textPaint.setColorFilter(new LightingColorFilter(darkMode ? 0x808080 : 0xaaaaaa, darkMode ? 0x000000 : 0x505050));
        }
        drawPriceLine(canvas, textPaint, clearPaint, theme, caa.getTop(), left, right, lineY, lineHeight, bgColor);
        if (type.paintPrice(showLabel)) {
            drawPriceTag(canvas, textPaint, outlinePaint, priceStr, lineY, lineHeight, fgColor, bgColor, textY, width, right);
        }
        if (side != OrderSide.NONE && !StringUtils.isEmptyText(label)) {
            drawPriceLabel(canvas, textPaint, outlinePaint, label, lineY, textY, labelHeight, fgColor, bgColor);
        }
        textPaint.setColorFilter(null);
    }

    /**
     * The line extends a quarter line height past right, so it reaches under the price tag.
     */
    public final void drawPriceLine(Canvas canvas, Paint textPaint, Paint clearPaint, ChartLookAndFeel theme, int top, int left, int right, int lineY, float lineHeight, int bgColor) {
        int width = (int) (right + lineHeight / 4);

        if (isFocused()) {
            // A wide, nearly transparent band (alpha 23 of 255) in the line colour marks the
            // focused line under the thin line drawn afterwards.
            textPaint.setColor(BaseUIUtil.withAlpha(bgColor, 23));
            textPaint.setStrokeWidth(BORDER_LINE_WIDTH);
            canvas.drawLine(left, lineY, width, lineY, textPaint);
            textPaint.setColor(bgColor);
            textPaint.setStrokeWidth(THIN_LINE_WIDTH);

            if (!dragging && (touched || focused)) {
                int lng = BORDER_LINE_WIDTH / 2;
                int center = (left + right) / 2;
                int l = center - lng;
                int r = center + lng;
                // One double chevron below the line and one mirrored above, both centered
                // horizontally, hint that the line can be moved vertically.
                drawDoubleChevron(canvas, textPaint, center, l, r, lineY, lng);
                drawDoubleChevron(canvas, textPaint, center, l, r, lineY, -lng);

                // The side buttons may lie outside the current clip, so the caller's save is
                // restored, the buttons drawn, and the save and its clip put back; the finally keeps
                // save/restore counts balanced if drawing throws.
                if (side == OrderSide.NONE && !dragging) { //if side not selected and not dragging yet
                    //remove clipping temporarily to draw all buttons, then apply clip again
                    Rect clipBounds = canvas.getClipBounds();
                    // Assumes the caller has an active save on the canvas; restoring here drops
                    // that save's clip so the buttons can extend past the plot area.
                    canvas.restore();
                    try {
                        int vLong = (int) (lng * 3.7);
                        drawSideButtons(canvas, textPaint, clearPaint, theme, top, center, lineY, vLong);
                    } finally {
                        canvas.save();
                        canvas.clipRect(clipBounds);
                    }
                }
            }
        }

        textPaint.setColor(bgColor);
        // Only an active line of type price uses the thick stroke; the stroke width is reset to 1
        // afterwards because the paint is shared.
        boolean orderPrice = type == ChartTraderLineType.price && isActive();
        textPaint.setStrokeWidth(orderPrice ? THICK_LINE_WIDTH : THIN_LINE_WIDTH);
        canvas.drawLine(left, lineY, width, lineY, textPaint);
        textPaint.setStrokeWidth(1f);
    }

    /**
     * The pill is the text width plus one lineHeight wide, with corner radius lineHeight/2, so the
     * text sits half a height in from each rounded end; it starts TAG_LEFT_MARGIN from the canvas
     * edge.
     */
    public final void drawPriceLabel(Canvas canvas, Paint textPaint, Paint fillPaint, String label, int lineY, float textY, float lineHeight, int fgColor, int bgColor) {
        float labelLeft = TAG_LEFT_MARGIN;
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        float textWidth = textBounds.width();
        float width = textWidth + lineHeight;
        // A touched or focused line fills with the caller's fill paint instead of the text paint.
        Paint paint = touched | focused ? fillPaint : textPaint;
        RectF fillRect = new RectF(labelLeft, lineY - lineHeight / 2, labelLeft + width, lineY + lineHeight / 2);
        paint.setColor(bgColor);
        canvas.drawRoundRect(fillRect, lineHeight / 2, lineHeight / 2, paint);
        textPaint.setColor(fgColor);
        canvas.drawText(label, labelLeft + lineHeight / 2, textY, textPaint);
    }

    //price tag with an arrow pointing to the line
    public final void drawPriceTag(Canvas canvas, Paint textPaint, Paint fillPaint, String priceStr, int lineY, float lineHeight, int fgColor, int bgColor, float textY, int width, int right) {
        float lineHeight2 = lineHeight / 2;
        textPaint.getTextBounds(priceStr, 0, priceStr.length(), priceTextBounds);
        float priceWidth = priceTextBounds.width();
        labelWidth = Math.max(labelWidth, priceWidth);
        float priceLeft = width - labelWidth - PRICE_LABEL_GAP;
        float priceRight = width;
        float bodyLeft = priceLeft - CHANGE_LABEL_GAP;
        float arrowHalf = lineHeight2 / 2;
        float left = bodyLeft - arrowHalf;
        float diff = left - right;
        if (diff > 0) {
            left -= diff;
            bodyLeft -= diff;
            // Text moves only half the shift, which widens the space between arrow and text
            // instead of keeping it fixed.
            priceLeft -= diff / 2;
        }

        float top = lineY - lineHeight2;
        float bottom = lineY + lineHeight2;
        float ltop = lineY - arrowHalf;
        float lbottom = lineY + arrowHalf;
        Path arrow = new Path();
        arrow.moveTo(left, lineY);
        arrow.lineTo(bodyLeft, ltop);
        arrow.lineTo(bodyLeft, top);
        arrow.lineTo(priceRight, top);
        arrow.lineTo(priceRight, bottom);
        arrow.lineTo(bodyLeft, bottom);
        arrow.lineTo(bodyLeft, lbottom);
        arrow.lineTo(left, lineY);
        Paint paint = touched | focused ? fillPaint : textPaint;
        paint.setColor(bgColor);
        canvas.drawPath(arrow, paint);
        textPaint.setColor(fgColor);
        canvas.drawText(priceStr, priceLeft, textY, textPaint);
    }

    /**
     * Buttons go above the line when their top plus padding still lies at or below the plot's top
     * edge; otherwise they are mirrored below. anchorY is where the thin grey connector leaves the
     * line's neighbourhood, and lineEnd is the button edge it meets.
     */
    public final void drawSideButtons(Canvas canvas, Paint paint, Paint clearPaint, ChartLookAndFeel theme, int top, int center, int lineY, int vLong) {
        boolean above;
        int anchorY = lineY - vLong;
        int buttonBottom = anchorY - BUTTON_SPACING;
        int buttonTop = buttonBottom - BUTTON_ARROW_SIZE;
        int lineEnd;
        if (buttonTop - BUTTON_PADDING < top) {
            // not enough room above the line, place the buttons below it
            anchorY = lineY + vLong;
            buttonTop = anchorY + BUTTON_SPACING;
            buttonBottom = buttonTop + BUTTON_ARROW_SIZE;
            lineEnd = buttonBottom;
            above = false;
        } else {
            above = true;
            lineEnd = buttonTop;
        }
        float ts = paint.getTextSize();
        // Labels are measured and drawn 35% larger; the finally restores the caller's text size
        // even if drawing throws.
        paint.setTextSize(ts * 1.35f);
        try {
            // w is half the total button width: at least half of BUTTON_MIN_WIDTH, otherwise the
            // widest label plus padding on both sides, so both buttons come out the same size.
            int w = BUTTON_MIN_WIDTH / 2;
            for (String label : BUTTON_LABELS) {
                paint.getTextBounds(label, 0, label.length(), textBounds);
                w = Math.max(w, textBounds.width() + BUTTON_PADDING * 2);
            }
            clearPaint.setColor(Color.TRANSPARENT);
            // The transparent clear paint is drawn over the whole button strip, center−w to
            // center+w, before the two buttons are painted.
            canvas.drawRoundRect(center - w, buttonTop, center + w, buttonBottom, BUTTON_PADDING, BUTTON_PADDING, clearPaint);
            drawSideButton(canvas, paint, true, above, center, anchorY, w, theme);
            drawSideButton(canvas, paint, false, above, center, anchorY, w, theme);
        } finally {
            paint.setTextSize(ts);
        }
        paint.setStrokeWidth(0.5f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(center, anchorY, center, lineEnd, paint);
        paint.setStrokeWidth(1f);
    }

    public final void drawChevron(Canvas canvas, Paint paint, int center, int l, int r, int y, int lng) {
        canvas.drawLine(l, y, center, y + lng, paint);
        canvas.drawLine(center, y + lng, r, y, paint);
    }

    /**
     * Shifts y by lng and draws two stacked chevrons. Example: y 100, lng 4 gives chevrons
     * starting at 106 and 108, each dipping 4 lower at the center; lng −4 mirrors this to 94 and
     * 92, pointing up.
     */
    public final void drawDoubleChevron(Canvas canvas, Paint paint, int center, int l, int r, int y, int lng) {
        y += lng;
        drawChevron(canvas, paint, center, l, r, y + lng / 2, lng);
        drawChevron(canvas, paint, center, l, r, y + lng, lng);
    }

    /**
     * Draws one half of the button pair: buy=true builds the shape left of center (ws=1),
     * buy=false to the right; top decides whether it grows up or down (bs). In right-to-left
     * layouts the label, colour and hover state swap, so the left half then shows SELL.
     */
    public final void drawSideButton(Canvas canvas, Paint paint, boolean buy, boolean top, int center, int lineY, int w, ChartLookAndFeel theme) {
        boolean rtl = BaseUIUtil.isRtl();
        boolean flipped = buy && !rtl || !buy && rtl;
        int color = flipped ? theme.getAccentColor() : theme.getBaseColor();
        String label = flipped ? BUY_LABEL : SELL_LABEL;
        boolean highlight = flipped ? buyHovered : sellHovered;
        // Sign multipliers let one set of formulas serve all four combinations of side and
        // above/below placement.
        int ws = buy ? 1 : -1;
        int bs = top ? 1 : -1;
        int arrowHeight = BUTTON_ARROW_SIZE * bs;
        int radius = BUTTON_PADDING * bs;
        int by = lineY - bs * BUTTON_SPACING;
        int ay = by - radius - radius;
        int ty = by - arrowHeight;
        int ly = ty + radius;
        int ap = top ? ay : by;
        int cy = radius + ly;
        int ym = top ? by : ay;
        int al = top ? ty : cy;
        int ah = top ? cy : ty;
        int bx = center - w * ws;
        int mx = bx + (BUTTON_PADDING * ws);
        int lx = mx - BUTTON_PADDING;
        int rx = mx + BUTTON_PADDING;
        int ar = 90 * ws * (top ? 1 : -1);
        Path path = new Path();
        path.moveTo(center, lineY);
        path.lineTo(center - BUTTON_SPACING * ws, by);
        path.lineTo(mx, by);
        // Two quarter arcs of radius BUTTON_PADDING round the outer corners; starting angle and
        // sweep sign are picked so the path keeps one drawing direction in every orientation.
        path.arcTo(lx, ap, rx, ym, top ? 90 : 270, ar, false);
        path.lineTo(bx, ly);
        path.arcTo(lx, al, rx, ah, buy ? 180 : 0, ar, false);
        path.lineTo(center, ty);
        path.lineTo(center, lineY);
        // A hovered button is blended 25% toward grey.
        int fillColor = highlight ? ColorUtils.blendARGB(Color.GRAY, color, 0.75f) : color;
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        drawCenteredText(canvas, paint, w, buy ? bx : center, label, by - arrowHeight / 2, Color.WHITE);
        // The stored hit rectangle follows the label shown, not the position, so buyRect always
        // covers the button that reads BUY.
        RectF rect = new RectF(Math.min(bx, center), Math.min(by, ty), Math.max(bx, center), Math.max(by, ty));
        if (flipped) {
            buyRect = rect;
        } else {
            sellRect = rect;
        }
    }

    /**
     * Centers the label inside a box of width w starting at l; it leaves the typeface at NORMAL
     * and the style at FILL_AND_STROKE for later drawing.
     */
    public final void drawCenteredText(Canvas canvas, Paint paint, int w, int l, String label, int y, int color) {
        paint.setColor(color);
        paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.NORMAL));
        paint.setStyle(Paint.Style.FILL);

        paint.getTextBounds(label, 0, label.length(), textBounds);
        int tw = textBounds.width();
        int x = l + (w - tw) / 2;
        float textDy = paint.getTextSize() - paint.getFontMetrics().descent;
        canvas.drawText(label, x, y + textDy / 2, paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public void setPriceFormatted(double price, PriceFormatter formatter) {
        this.price = price;
        this.priceText = formatter.formatPrice(price);
    }

    public void setPriceFromMatcher(OrderDetails details, Matcher matcher) {
        label = details.getDescription();
        // Capture group 1 must parse as a double; if it does not, Double.parseDouble throws
        // NumberFormatException after label and priceText have already been set.
        priceText = matcher.group(1);
        price = Double.parseDouble(priceText);
    }

    /**
     * Recomputes the drag with a zero offset, which sets dragOffset back to 0 unless the effective
     * price clamps; dragging stays true and changedPrice is not touched.
     */
    public void cancelDrag(long factor, Scaler scaler, PriceFormatter formatter) {
        if (dragging) {
            computeDragPrice(0, factor, scaler, "cancelDrag", formatter);
        }
    }

    public void drag(float dy, long factor, Scaler scaler, PriceFormatter formatter) {
        computeDragPrice(dy, factor, scaler, "drag", formatter);
    }

    /**
     * A release point that differs from the last drag offset by no more than DRAG_THRESHOLD is
     * ignored and the last offset is kept. A null result, when the drag never passed the
     * threshold, leaves changedPrice and the drag state unchanged.
     */
    public void finishDrag(float dy, long factor, Scaler scaler, PriceFormatter formatter) {
        if (Math.abs(dy - dragOffset) > DRAG_THRESHOLD) {
            dragOffset = dy;
        }
        Double dragPriceRounded = computeDragPrice(dragOffset, factor, scaler, "finishDrag", formatter);
        if (dragPriceRounded != null) {
            changedPrice = dragPriceRounded;
            dragOffset = 0;
            dragging = false;
        }
    }

    /**
     * Drag by Y value, handling min/max etc.
     *
     * @return rounded drag price or null while the drag is below the threshold
     */
    public final Double computeDragPrice(float dy, long factor, Scaler scaler, String from, PriceFormatter formatter) {
        // The first call must move at least DRAG_THRESHOLD pixels; after that, dragging stays
        // true, so later calls are never gated.
        if (!dragging) {
            if (Math.abs(dy) < DRAG_THRESHOLD) {
                return null;
            } else {
                dragging = true;
            }
        }
        double dragPrice = dragPriceAt(dy, factor, scaler);
        double dragPriceRounded = formatter.getNearestPrice(dragPrice);
        // Clamped prices leave dragOffset as it was, so the line stays at its last unclamped
        // position instead of following the finger past the limit.
        boolean limit = false;
        if (minPrice != null && dragPriceRounded <= minPrice) {
            limit = true;
            dragPriceRounded = minPrice;
        }
        if (maxPrice != null && dragPriceRounded >= maxPrice) {
            limit = true;
            dragPriceRounded = maxPrice;
        }
        if (!limit) {
            dragOffset = dy;
        }
        if (ChartTraderModel.isDebugLogging()) {
            String formatted = formatter.formatPrice(dragPriceRounded);
            CommonUtils2.logDebug(from + ": dy=" + dy + "; getPriceOrChanged=" + getEffectivePrice() + "; dragPrice=" + dragPrice + "; dragPriceRounded=" + dragPriceRounded + "; formatted=" + formatted);
        }
        return dragPriceRounded;
    }

    /**
     * Goes from price to scaled value, then to screen y, adds dy and converts back. Example: price
     * 1.25 with factor 100 gives value 125; if that maps to y 300 and dy is −20, the source value
     * at y 280 divided by 100 is the new price.
     */
    public final double dragPriceAt(float dy, long factor, Scaler scaler) {
        double oldValue = getEffectivePrice() * factor;
        long lineY = Math.round(oldValue);
        int oldY = scaler.toScreenInt(lineY);
        float newY = oldY + dy;
        long newValue = scaler.toSource(newY);
        return newValue / (double) factor;
    }

    /**
     * Stores newOrder only when applyOrderFields succeeds, so a rejected update leaves the
     * previously synced order in place.
     */
    public boolean syncWithOrder(OrderRecord newOrder, PriceFormatter formatter, Record r) {
        if (ChartTraderModel.isDebugLogging()) {
            CommonUtils2.logDebug("syncWithOrder: " + newOrder);
        }
        boolean success = applyOrderFields(formatter, newOrder.getOrderType(), newOrder.getSide()
                , newOrder.getAskPrice()
                , isFilledOrPartial(newOrder) ? newOrder.getAvgPrice() : (isSpecialOrderType(newOrder) ? r.getToken() : newOrder.getBoardLot())
                , newOrder.getOrderStatusSymbol());
        if (success) {
            this.order = newOrder;
        }
        return success;
    }

    public final boolean isFilledOrPartial(OrderRecord newOrder) {
        // Counts as filled either by the literal status "Filled" or by any positive filled size,
        // so partly filled orders also qualify.
        if (StringUtils.equalStrings(newOrder.getOrderStatusSymbol(), "Filled")) {
            return true;
        }
        Number filledSize = newOrder.getFilledSize();
        return filledSize != null && filledSize.doubleValue() > 0;
    }

    public final boolean isSpecialOrderType(OrderRecord newOrder) {
        return OrderLeg.isSpecialType(OrderTypeToken.fromCode(newOrder.getOrderType()));
    }

    public boolean syncWithOrderRow(OrderStatusSubscription newOrderRow, PriceFormatter formatter) {
        String orderType = newOrderRow.getOrderType();
        Character side = newOrderRow.side();
        String desc = newOrderRow.getDescription();
        return applyOrderFields(formatter, orderType, side, StringUtils.isEmptyText(desc) ? newOrderRow.getOrderDescription() : desc, newOrderRow.getPriceString()
                , newOrderRow.getOrdStatus());
    }

    /**
     * Returns false and changes nothing when the order type code is unknown; after that, side and
     * orderType are set before the description and price checks, so a later false return can leave
     * those two updated.
     */
    public final boolean applyOrderFields(PriceFormatter formatter, String orderType, Character _side, String desc, String orderDisplayPrice, String status) {
        boolean debug = ChartTraderModel.isDebugLogging();
        OrderTypeToken orderTypeToken = OrderTypeToken.fromCode(orderType);
        if (debug) {
            CommonUtils2.logDebug(" orderType: " + orderType + "; orderTypeToken: " + orderTypeToken);
        }
        if (orderTypeToken != null) {
            this.orderType = orderTypeToken.getDisplayName();
            this.side = OrderSide.fromChar(_side);
            if (debug) {
                CommonUtils2.logDebug("     orderDisplayPrice: " + orderDisplayPrice + "; side=" + side + "; description=" + desc);
            }
            if (!StringUtils.isNotEmpty(desc) || !StringUtils.isNotEmpty(orderDisplayPrice)) {
                return false;
            }
            // description without a price: filled orders get the display price, others drop the " @ null" part
            if (desc.endsWith(" @ null")) {
                desc = StringUtils.equalStrings("Filled", status) ? desc.substring(0, desc.length() - 4) + orderDisplayPrice : desc.substring(0, desc.length() - 7);
            }
            this.label = desc;
            this.priceText = orderDisplayPrice;
            if (!StringUtils.isNotEmpty(orderDisplayPrice)) {
                return false;
            }
            Double _price = formatter.parsePrice(orderDisplayPrice);
            if (_price == null) {
                return false;
            }
            this.price = _price;
            double increment = formatter.getPriceIncrement(_price);
            // When price rounding is off, the drag floor is 0 if size rounding is enabled,
            // otherwise one price increment at this price.
            if (!formatter.isRoundingEnabled()) {
                setMinPrice(formatter.isSizeRoundingEnabled() ? 0. : increment);
            }
            if (debug) {
                CommonUtils2.logDebug("     price=" + _price);
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean hitsAnyButton(float x, float y) {
        // Includes the line's own band as well as either side button.
        return containsPoint(x, y, bounds) || containsPoint(x, y, buyRect) || containsPoint(x, y, sellRect);
    }

    public void updateHover(float x, float y) {
        buyHovered = containsPoint(x, y, buyRect);
        sellHovered = containsPoint(x, y, sellRect);
    }

    public ChartTraderLine.SelectedButton getSelectedButton() {
        // If both rectangles were hovered, BUY is reported; null means no button is under the
        // pointer.
        if (buyHovered) {
            return ChartTraderLine.SelectedButton.BUY;
        } else if (sellHovered) {
            return ChartTraderLine.SelectedButton.SELL;
        }
        return null;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSide(OrderSide side) {
        this.side = side;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public Double getChangedPrice() {
        return changedPrice;
    }

    public OrderSide getSide() {
        return side;
    }

    public void setFaded(boolean value) {
        this.faded = value;
    }
    public boolean isFaded() {
        return faded;
    }

    @Override
    public String toString() {
        return "ChartTraderLine{" +
                " type=" + type +
                ", orderId=" + orderId +
                ", price=" + price +
                (changedPrice != null ? ", changedPrice=" + changedPrice : "") +
                (focused ? ", focused" : "") +
                (touched ? ", touched" : "") +
                (faded ? ", faded" : "") +
                (movable ? ", movable" : "") +
                (touchable ? ", touchable" : "") +
                ", description='" + label + '\'' +
                '}';
    }

    public enum SelectedButton {
        BUY, SELL
    }
}
