package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose content is clipped to a rectangle with rounded corners; each corner has its
 * own radius.
 */
public class RoundFrameLayout extends FrameLayout {
  private final Path m_clipPath = new Path();
  private final RectF m_bounds = new RectF();
  private final float[] m_radii = new float[8];

  public RoundFrameLayout(Context context) {
    super(context);
  }

  public RoundFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RoundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /** Radii in pixels, clockwise from the top left corner. */
  public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
    m_radii[0] = m_radii[1] = topLeft;
    m_radii[2] = m_radii[3] = topRight;
    m_radii[4] = m_radii[5] = bottomRight;
    m_radii[6] = m_radii[7] = bottomLeft;
    updateClipPath(getWidth(), getHeight());
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateClipPath(w, h);
  }

  private void updateClipPath(int w, int h) {
    m_clipPath.reset();
    m_bounds.set(0, 0, w, h);
    m_clipPath.addRoundRect(m_bounds, m_radii, Path.Direction.CW);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    int save = canvas.save();
    canvas.clipPath(m_clipPath);
    super.dispatchDraw(canvas);
    canvas.restoreToCount(save);
  }
}
