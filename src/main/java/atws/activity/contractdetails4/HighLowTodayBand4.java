/*
 * Draws two texts along the bottom edge of the high/low band, the price on the start side and the
 * max title on the end side. It shrinks both by one common factor when they do not fit, then lets
 * the parent band draw. setData stores the two texts and passes the remaining values to the
 * parent's setValues.
 */
package atws.activity.contractdetails4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import app.text.CommonUtils2;

import atws.impact.contractdetails3.components.HighLowTodayBand;
import atws.shared.util.BaseUIUtil;

public class HighLowTodayBand4 extends HighLowTodayBand {
    public CharSequence leftText;
    public CharSequence rightText;
    /**
     * Both sizes are multiplied by the app text scale once, when the class loads.
     */
    public final static float TEXT_SIZE = 15 * BaseUIUtil.getTextScale();
    public final static float TEXT_GAP = 10 * BaseUIUtil.getTextScale();
    public TextPaint paint = new TextPaint();

    public HighLowTodayBand4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Texts are drawn only when both are non-empty; otherwise only the parent draws.
        if (!CommonUtils2.isEmptyText(leftText) && !CommonUtils2.isEmptyText(rightText)) {
            float desWidth = getWidth();
            float desHeight = getHeight();
            float startX = hasMargins() ? HORIZONTAL_MARGIN : 0;
            paint.setAntiAlias(true);
            paint.setColor(textColor());
            paint.setTextSize(TEXT_SIZE);
            paint.setStyle(Paint.Style.FILL);
            float firstTextWidth = paint.measureText(leftText, 0, leftText.length());
            float secondTextWidth = paint.measureText(rightText, 0, rightText.length());
            // Example at scale 1: width 300, start margin 16 on each side, gap 10, texts 150 + 130
            // wide gives 32 + 280 + 10 = 322 > 300. So the factor is (300 − 32 − 10) / 280 ≈ 0.92
            // and the size is about 13.8, after which both widths are measured again.
            if (startX * 2 + firstTextWidth+ secondTextWidth + TEXT_GAP > desWidth) {
                float textScale = (float) (desWidth - startX * 2 - TEXT_GAP) / (float) (firstTextWidth + secondTextWidth);
                paint.setTextSize(TEXT_SIZE * textScale);
                firstTextWidth = paint.measureText(leftText, 0, leftText.length());
                secondTextWidth = paint.measureText(rightText, 0, rightText.length());
            }
            // Line height is the ascent magnitude plus the descent; startY puts that line at the
            // bottom, above BOTTOM_MARGIN when margins apply.
            float desTextHeight = -paint.ascent() + paint.descent();
            float startY = desHeight - desTextHeight - (hasMargins() ? BOTTOM_MARGIN : 0);
            StaticLayout.Builder firstLeftText = createLayoutBuilder(leftText, (int) firstTextWidth, paint);
            StaticLayout.Builder secondRightText = createLayoutBuilder(rightText, (int) secondTextWidth, paint);
            // In right-to-left layout the sides swap: the right text goes at the start edge and
            // the left text at the end edge. Each translate is undone so the canvas is back at its
            // origin before super.onDraw.
            if (BaseUIUtil.isRtl()){
                canvas.translate(startX, startY);
                secondRightText.build().draw(canvas);
                canvas.translate(startX * -1, startY * -1);
                canvas.translate(desWidth - startX - firstTextWidth, startY);
                firstLeftText.build().draw(canvas);
                canvas.translate((desWidth - startX - firstTextWidth)  * -1, startY * -1);
            } else {
                canvas.translate(startX, startY);
                firstLeftText.build().draw(canvas);
                canvas.translate(startX * -1, startY * -1);
                canvas.translate(desWidth - startX - secondTextWidth, startY);
                secondRightText.build().draw(canvas);
                canvas.translate((desWidth - startX - secondTextWidth)  * -1, startY * -1);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean isValid() {
        // Valid when values are present and, if a label is required, that label is non-empty.
        return hasValues() && (!isLabelRequired() || !CommonUtils2.isEmptyText(label()));
    }

    public void setData(double price, CharSequence priceText, double dayPriceMax, CharSequence titleMax, double dayPriceMin, double dayPriceMidPoint,
                        double dayPriceChangeToday, CharSequence titleMin, double dayPriceClose, CharSequence differenceTodayClose, boolean tradeStarted, String changeColor) {
        this.leftText = priceText;
        // titleMax becomes the end-side text, while titleMin goes to setValues along with the
        // numeric values.
        this.rightText = titleMax;
        setValues(price, dayPriceMax, dayPriceMin, dayPriceMidPoint, dayPriceChangeToday, titleMin, dayPriceClose, differenceTodayClose, tradeStarted, changeColor);
    }

    @Override
    public boolean isFullWidth() {
        return true;
    }
}
