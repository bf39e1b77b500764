/*
 * Custom View drawing a dark tab: a strip down the right edge, joined at the bottom to a
 * full-width block with rounded left corners. The block carries the MORE string, written from
 * bottom to top. Each onDraw shrinks the label to fit the view height and sizes the bottom block
 * from the measured text.
 */
package atws.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import atws.app.R;

public class PdfMoreView extends View {
    public final Paint paint = new Paint();
    public int textSize;
    public Rect textBounds = new Rect();
    public Path path = new Path();

    public PdfMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Recursively lowers the size one unit at a time until the text fits width or the size is no
     * longer above 10; e.g. a size of 11 stops at 10 even if the text is still too wide. The paint
     * keeps the last size tried, and onDraw draws the label with it.
     */
    public void fitText(float width, float idealTextSize, String text, Rect bounds) {
        paint.setTextSize( idealTextSize );
        paint.getTextBounds( text, 0, text.length(), bounds );
        if( bounds.width() > width ) {
            if( idealTextSize > 10 ) { // min text size
                fitText( width, idealTextSize - 1, text, bounds );
            }
        }
    }

    public final void initPaint() {
        Resources res = getResources();
        textSize = res.getDimensionPixelSize(R.dimen.pdf_strategy_row_font_size_small);
        paint.setStyle( Paint.Style.FILL );
        paint.setColor( res.getColor(R.color.GRAY) );
        paint.setTextSize( textSize );
        paint.setAntiAlias( true );
        paint.setTextScaleX(1.2f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float radius = metrics.density * 2.8f;
        // w is the inset of the 45-degree point on a corner arc of this radius; it rounds the
        // upper-left corner of the bottom block.
        float w = radius - (float) (radius * Math.sqrt( 0.5 ));

        int width = getWidth();
        int height = getHeight();

        float idealFontSize = 0.53f * width;
        String text = isInEditMode() ? "More" : getResources().getString(R.string.MORE);
        // The label is drawn rotated, so the view height limits its width and the view width sets
        // its ideal size.
        fitText( 0.51f * height, idealFontSize, text, textBounds );
        float textWidth = textBounds.width();
        float textHeight = textBounds.height();
        float padding = 0.75f * textHeight;
        if( textBounds.width() > 0.51f * height ) {
            padding *= 0.76f;
        }

        // The bottom block is as tall as the rotated text plus padding at both ends.
        float bottomPath = height - (textWidth + padding*2);
        float sliceWidth = 0.28f * width;
        float left = width - sliceWidth;

        path.reset();
        path.moveTo( width, height );
        path.lineTo( radius, height );
        path.quadTo( w, height-w, 0, height - radius );
        path.lineTo( 0, bottomPath + radius );
        path.lineTo( w, bottomPath + w );
        path.lineTo( radius, bottomPath );
        path.lineTo( left, bottomPath );
        path.lineTo( left, 0 );
        path.lineTo( width, 0 );
        path.close();

        paint.setColor( fillColor );
        paint.setStyle( Paint.Style.FILL );
        canvas.drawPath( path, paint );

        paint.setColor( strokeColor );
        paint.setStyle( Paint.Style.STROKE );
        float strokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth( metrics.density * 1.7f );
        canvas.drawPath( path, paint );

        paint.setStrokeWidth( strokeWidth );
        canvas.save();
        // After rotating by -90, drawing x runs up the screen. So x = -height + padding starts the
        // text padding above the bottom edge, and y centres it across the width.
        canvas.rotate( -90 );
        canvas.drawText( text, -height + padding, width / 2 + textHeight / 2, paint );
        canvas.restore();
    }

    public static final int strokeColor = CalveTiaView.rgb(77,77,77);
    public static final int fillColor = CalveTiaView.rgb(0,0,0);
}
