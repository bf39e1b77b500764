package atws.impact.options;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.text.CommonUtils2;

import atws.shared.ui.table.ListDividerDecoration;
import atws.shared.util.BaseUIUtil;

/**
 * The dividers of the option chain rows plus a marker line with a label (the underlying's last
 * price) between the strikes below that price and the strikes above it.
 */
public class ImpactMarkerDecoration extends ListDividerDecoration {
    private static final float TEXT_SIZE = 12 * BaseUIUtil.getTextScale();
    private static final float PADDING = 6 * BaseUIUtil.getTextScale();
    private static final float LINE_WIDTH = 2 * BaseUIUtil.getTextScale();

    private final Paint m_linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_labelRect = new RectF();
    private int m_markerPosition = RecyclerView.NO_POSITION;
    private String m_markerText;

    public ImpactMarkerDecoration(Context context) {
        super(context);
        int color = BaseUIUtil.getThemeColor(context, atws.app.R.attr.colorPrimary);
        m_linePaint.setColor(color);
        m_linePaint.setStrokeWidth(LINE_WIDTH);
        m_textPaint.setColor(BaseUIUtil.getThemeColor(context, atws.app.R.attr.colorOnPrimary));
        m_textPaint.setTextSize(TEXT_SIZE);
    }

    /** The marker goes above the row at the given position, i.e. below that many strikes. */
    public void setMarker(int strikesBelow, String text) {
        m_markerPosition = strikesBelow;
        m_markerText = text;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (m_markerPosition == RecyclerView.NO_POSITION || CommonUtils2.isEmptyText(m_markerText)) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            float y;
            if (position == m_markerPosition) {
                y = child.getTop();
            } else if (position == m_markerPosition - 1 && position == state.getItemCount() - 1) {
                y = child.getBottom();
            } else {
                continue;
            }
            drawMarker(c, parent, y);
            return;
        }
    }

    private void drawMarker(Canvas c, RecyclerView parent, float y) {
        float left = parent.getPaddingLeft();
        float right = parent.getWidth() - parent.getPaddingRight();
        c.drawLine(left, y, right, y, m_linePaint);
        float textWidth = m_textPaint.measureText(m_markerText);
        float textHeight = -m_textPaint.ascent() + m_textPaint.descent();
        float centerX = (left + right) / 2;
        m_labelRect.set(centerX - textWidth / 2 - PADDING, y - textHeight / 2 - PADDING / 2,
            centerX + textWidth / 2 + PADDING, y + textHeight / 2 + PADDING / 2);
        c.drawRoundRect(m_labelRect, m_labelRect.height() / 2, m_labelRect.height() / 2, m_linePaint);
        c.drawText(m_markerText, centerX - textWidth / 2, y - (m_textPaint.ascent() + m_textPaint.descent()) / 2, m_textPaint);
    }
}
