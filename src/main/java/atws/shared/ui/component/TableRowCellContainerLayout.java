/*
 * A row layout that caches its measured size for each pair of measure specs. A repeat measure with
 * the same specs sets the stored width and height and skips measuring the children again. Each add
 * or remove of a child clears the cache and passes the invalidation up through parents that are
 * MeasureCacheOwners. The topmost owner in that chain then calls requestLayout. Static flags
 * switch caching off for all instances. While RenderStats.enabled is set, static timers and
 * counters, cleared by resetMeasureStats, record measure time, cache hits and whether sizes
 * changed.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.text.PerfTimer;
import atws.shared.ui.table.MeasurableLinearLayout;

import java.util.HashMap;
import java.util.Map;

public class TableRowCellContainerLayout extends MeasurableLinearLayout implements MeasureCacheOwner {
  /**
   * Size from the previous measure, used only for the stats. It starts at -1 so the first measure
   * always counts as a size change.
   */
  public int lastWidth = -1;
  public int lastHeight = -1;
  /**
   * Counters shared by all instances, advanced only while RenderStats.enabled is set.
   */
  public static int sameSizeCount = 0;
  public static int sizeChangeCount = 0;
  public static int cacheHitCount = 0;

  public Map<String, Point> measureCache = new HashMap<String, Point>();
  public static boolean measureCacheEnabled = true;
  public static boolean measureCacheSuspended = false;
  public static PerfTimer measureTimer = new PerfTimer();
  public static PerfTimer superMeasureTimer = new PerfTimer();

  public TableRowCellContainerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Joins the two raw specs with an underscore. The key therefore covers the spec mode as well as
   * the size, and a spec that differs only in mode gets its own entry.
   */
  public static String cacheKey(int widthMeasureSpec, int heightMeasureSpec) {
    return widthMeasureSpec + "_" + heightMeasureSpec;
  }

  public static void resetMeasureStats() {
    measureTimer.reset();
    superMeasureTimer.reset();
    sizeChangeCount = sameSizeCount = cacheHitCount = 0;
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    // Each child add or remove clears the cache, because the stored sizes came from the previous
    // set of children.
    super.addView(child, index, params);
    invalidateMeasureCache();
  }

  @Override
  public void removeAllViewsInLayout() {
    invalidateMeasureCache();
    super.removeAllViewsInLayout();
  }

  @Override
  public void removeView(View view) {
    invalidateMeasureCache();
    super.removeView(view);
  }

   @Override
  public void removeViewInLayout(View view) {
    invalidateMeasureCache();
    super.removeViewInLayout(view);
  }

  @Override
  public void removeViews(int index, int count) {
    invalidateMeasureCache();
    super.removeViews(index, count);
  }

  @Override
  public void removeViewsInLayout(int index, int count) {
    invalidateMeasureCache();
    super.removeViewsInLayout(index, count);
  }

  @Override
  public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
    invalidateMeasureCache();
    return super.addViewInLayout(child, index, params);
  }

  @Override
  public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
    invalidateMeasureCache();
    return super.addViewInLayout(child, index, params, preventRequestLayout);
  }

  /**
   * Runs the superclass measurement without the cache and times only that call, in
   * superMeasureTimer.
   */
  public void measureDirect(int widthMeasureSpec, int heightMeasureSpec) {
    if (RenderStats.enabled)
      superMeasureTimer.start();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (RenderStats.enabled)
      superMeasureTimer.stop();
  }

  /**
   * Clears this row's cache and then moves upward. An owning parent clears its own cache the same
   * way, so a child change discards every cached size in the chain of owners above it.
   */
  @Override public void invalidateMeasureCache() {
    measureCache.clear();
    ViewParent parent = getParent();
    if (parent instanceof MeasureCacheOwner) {
      ((MeasureCacheOwner) parent).invalidateMeasureCache();
    } else {
      requestLayout();
    }
  }

  @Override
  public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    if (RenderStats.enabled)
      measureTimer.start();
    // Caching applies only while it is enabled and not suspended. Otherwise every measure goes to
    // measureDirect, and only the overall timer is recorded.
    if (measureCacheEnabled && !measureCacheSuspended) {
      // reuse the size measured earlier for the same measure specs
      String cacheKey = cacheKey(widthMeasureSpec, heightMeasureSpec);
      // measureCache is a public, non-final field, so null is tolerated here; the size is then
      // measured but not stored.
      Point size = measureCache == null ? null : measureCache.get(cacheKey);
      if (size == null) {
        measureDirect(widthMeasureSpec, heightMeasureSpec);
        size = new Point(getMeasuredWidth(), getMeasuredHeight());
        if (measureCache != null)
          measureCache.put(cacheKey,  size);
      } else {
        // A cache hit sets the stored dimensions directly, so the children are not measured on
        // this pass.
        setMeasuredDimension(size.x, size.y);
        if (RenderStats.enabled)
          cacheHitCount++;
      }
      // Example: measures of 300x40, then 300x40, then 320x40 count a change (from -1), then one
      // same-size pass, then another change.
      if (RenderStats.enabled) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width == lastWidth && height == lastHeight) {
          sameSizeCount++;
        } else {
          sizeChangeCount++;
          lastWidth = width;
          lastHeight = height;
        }
      }
    } else {
      measureDirect(widthMeasureSpec, heightMeasureSpec);
    }
    if (RenderStats.enabled)
      measureTimer.stop();
  }
}
