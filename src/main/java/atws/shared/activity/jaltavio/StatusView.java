package atws.shared.activity.jaltavio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.colors.ArgbColor;

/**
 * Round indicator of an order status, filled with the colour the server gives the order row: red
 * for a cancelled order, black for a filled one, another colour for a working one.
 */
public class StatusView extends View {
    public static final int redColor = ArgbColor.RED;
    public static final int blackColor = ArgbColor.BLACK;

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean m_filled = true;

    public StatusView(Context context) {
        this(context, null);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_paint.setColor(blackColor);
    }

    /**
     * @param filled true draws a filled circle, false only its outline
     */
    public void applyColor(int color, boolean filled) {
        m_paint.setColor(color);
        m_filled = filled;
        m_paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = m_filled ? 0 : m_paint.getStrokeWidth();
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - stroke;
        if (radius > 0) {
            float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
            float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
            canvas.drawCircle(cx, cy, radius, m_paint);
        }
    }
}
