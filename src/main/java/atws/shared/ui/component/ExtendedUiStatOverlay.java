/*
 * Adds three text timers (measure, layout and draw) to the base overlay's counters. Their totals
 * are appended to the base summary strings, and they are reset together with the base counters.
 */
package atws.shared.ui.component;

import app.text.PerfTimer;

public class ExtendedUiStatOverlay extends UiStatOverlay {
  public PerfTimer textMeasureCounter = new PerfTimer();
  public PerfTimer textLayoutCounter = new PerfTimer();
  public PerfTimer textDrawCounter = new PerfTimer();

  public ExtendedUiStatOverlay(int color) {
    super(color);
  }

  public static ExtendedUiStatOverlay createExtended(int color) {
    // Returns null while the shared enabled flag is off, so callers must null-check before timing.
    return UiStatOverlay.enabled ? new ExtendedUiStatOverlay(color) : null;
  }

  @Override
  public String describeMeasure() {
    // The text measure total is appended right after the base measure total, separated by a colon.
    return super.describeMeasure() + ":" + textMeasureCounter.total;
  }

  @Override
  public String describe() {
    return super.describe() +
        " t:" + textLayoutCounter.total + ":" + textDrawCounter.total;
  }

  @Override
  public void resetCounters() {
    super.resetCounters();
    textMeasureCounter.reset();
    textLayoutCounter.reset();
    textDrawCounter.reset();
  }
}
