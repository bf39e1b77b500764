/*
 * LinearLayout that, when the stat overlay is enabled, times its own invalidate, draw, layout and
 * measure calls and paints the totals over its children. The overlay is created once per view, so
 * views built before enabled is switched on never record stats.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import atws.shared.ui.table.MeasurableLinearLayout;

public class StatsLinearLayout extends MeasurableLinearLayout {

  public final UiStatOverlay stats = UiStatOverlay.create(Color.RED);
  /**
   * Fixed at construction: null stats means every timing call is skipped.
   */
  public final boolean enabled = stats != null;

  public StatsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // Children are drawn first, so the stats text ends up on top.
    super.dispatchDraw(canvas);
    if (enabled) {
      stats.draw(canvas, this);
    }
  }

  @Override
  public void invalidate() {
    if (enabled) {
      // Each override brackets the superclass call with start and stop on its own timer.
      stats.invalidateCounter.start();
    }
    super.invalidate();
    if (enabled) {
      stats.invalidateCounter.stop();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (enabled) {
      stats.drawCounter.start();
    }
    super.onDraw(canvas);
    if (enabled) {
      stats.drawCounter.stop();
    }
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    if (enabled) {
      stats.layoutCounter.start();
    }
    super.onLayout(changed, l, t, r, b);
    if (enabled) {
      stats.layoutCounter.stop();
    }
  }

  @Override
  public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    if (enabled) {
      stats.measureCounter.start();
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (enabled) {
      stats.measureCounter.stop();
    }
  }
}
