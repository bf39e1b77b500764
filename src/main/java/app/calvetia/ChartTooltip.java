package app.calvetia;

import android.graphics.Rect;

/**
 * Tooltip of a chart bar: the text over the chart, the text beside the bar, and the bar's bounds.
 */
public class ChartTooltip {
    public final String topText;
    public final String bottomText;
    public final Rect bounds;

    public ChartTooltip(String topText, String bottomText, Rect bounds) {
        this.topText = topText;
        this.bottomText = bottomText;
        this.bounds = bounds;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public Rect getBounds() {
        return bounds;
    }
}
