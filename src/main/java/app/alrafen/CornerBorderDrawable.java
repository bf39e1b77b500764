/*
 * Fills its bounds with a color that can be set and outlines the left, bottom and right edges in
 * the theme border color, leaving the top open.
 */
package app.alrafen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;
import app.ids.AttrIds;

public class CornerBorderDrawable extends BaseDrawable
{
  public int fillColor;
  public int borderColor;

  public CornerBorderDrawable(Context context)
  {
    borderColor = BaseUIUtil.getThemeColor(context, AttrIds.borderColor);
  }
     
  public void setFillColor(int fillColor) {
    this.fillColor = fillColor;
  }

  @Override public void draw(Canvas canvas)
  {
    Rect r = getBounds();
    
    sharedPaint.setColor(fillColor);
    canvas.drawRect(r, sharedPaint);

    // Set one pixel in from the far edges so the bottom and right lines fall inside the bounds.
    int bottom = r.bottom - 1;
    int right = r.right - 1;
     
    // left, bottom and right edges
    sharedPaint.setColor(borderColor);
    canvas.drawLines(new float[]{0f,0f, 0f,bottom, 0f,bottom, right,bottom, right,r.bottom, right,0f}, sharedPaint);
  }
}
