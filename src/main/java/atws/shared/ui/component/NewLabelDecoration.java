/*
 * Fills a triangle in a theme colour, with one edge along the left side and the tip at the middle
 * of the right edge. The path is rebuilt on every draw, so it follows the view's current size.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.ids.AttrIds;

import atws.shared.util.BaseUIUtil;

public class NewLabelDecoration extends View {

    public final int fillColor;
    public final Path arrowPath;
    public final Paint paint;

    public NewLabelDecoration(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillColor = BaseUIUtil.getThemeColor(getContext(), AttrIds.new_label_decoration_color);
        arrowPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int viewHeight = getHeight();
        final int viewWidth = getWidth();

        arrowPath.reset();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(viewWidth, viewHeight / 2);
        // With a 20 by 30 px view the points are (0, 0), (20, 15) and (0, 30).
        arrowPath.lineTo(0, viewHeight);
        arrowPath.close();

        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
    }
}
