/*
 * Holds four timers for a view's draw, measure, layout and invalidate work and paints their totals
 * as one line of text on its canvas. A global enabled flag decides whether create returns an
 * overlay. A static list of reset runnables lets resetAllListeners clear every registered overlay
 * at once.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.text.PerfTimer;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

public class UiStatOverlay {
  public static boolean enabled;
  public static List<Runnable> resetListeners = new ArrayList<Runnable>();

  public PerfTimer drawCounter = new PerfTimer();
  public PerfTimer measureCounter = new PerfTimer();
  public PerfTimer layoutCounter = new PerfTimer();
  public PerfTimer invalidateCounter = new PerfTimer();
  public Paint paint;

  public UiStatOverlay(int color) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);
    paint.setTextSize(7 * BaseUIUtil.getTextScale());
    // Every instance registers itself here; the list is emptied only by toggleEnabled, so overlays
    // made before a toggle are no longer reset.
    resetListeners.add(new Runnable() {
      @Override
      public void run() {
        resetCounters();
      }
    });
  }

  public static UiStatOverlay create(int color) {
    return enabled ? new UiStatOverlay(color) : null;
  }

  public static void resetAllListeners() {
    for (Runnable r : resetListeners) {
      r.run();
    }
    CommonUtils2.logErrorMessage("UiStatDataNano.reset done for " + resetListeners.size() + " listeners");
  }

  public static void toggleEnabled() {
    enabled = !enabled;
    // Clearing the registrations means resetAllListeners reaches only overlays created after the
    // toggle.
    resetListeners.clear();
  }

  public String describeMeasure() {
    return " m:" + measureCounter.total;
  }

  public String describe() {
    return "d:" + drawCounter.total + describeMeasure() +
        " l:" + layoutCounter.total +
        " i:" + invalidateCounter.total;
  }

  public void draw(Canvas canvas, View view) {
    drawText(canvas, view, true);
  }

  public void drawText(Canvas canvas, View view, boolean atBottom) {
    // Text starts 1 px right of the scroll origin and sits 5 px above the visible bottom, or near
    // the top at an offset scaled by the text scale.
    canvas.drawText(describe(), view.getScrollX() + 1, view.getScrollY() + (atBottom ? view.getHeight() - 5 :
        (int) (10 * BaseUIUtil.getTextScale())), paint);
  }

  public void resetCounters() {
    drawCounter.reset();
    measureCounter.reset();
    layoutCounter.reset();
    invalidateCounter.reset();
  }
}
