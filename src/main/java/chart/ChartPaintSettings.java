/*
 * Holds the mutable drawing state of one chart view: pixel bounds and interactivity fixed at
 * construction, plus the data index range, bar scaling state, display flags and styling that
 * callers read and write while painting. Most members are plain field accessors. setMode also
 * updates paintPrice from the mode. copyScalerState shares another instance's BarState and dashed
 * flag, and copyFrom takes over its auto-scale flag, index range and font scale. scaleBy and
 * scaleTo work through the scaler, so a BarState must be set before either is called.
 */
package chart;

import atws.shared.chart.ChartView;

import app.chart.model.BarState;
import app.chart.model.ChartType;
import app.chart.model.Scaler;

/**
 * Drawing settings of the particular chart view.
 */
public class ChartPaintSettings {
	/**
	 * The value -1 marks an index that has not been evaluated yet; the getters return it
	 * unchanged, so callers must handle it.
	 */
	public int startIndex = -1; // start index of evaluated data
	public int endIndex = -1; // end index of evaluated data
	public int lastIndex = -1;
	public BarState scaler;
	/**
	 * The four bounds are final and set only by the constructor; getWidth derives the width from
	 * left and right.
	 */
	public final int left;
	public final int right;
	public final int top;
	public final int bottom;
	public boolean dashed;
	public boolean autoScale = false; // track auto scaling vertically
	public boolean paintPrice = true;
	public boolean reversed = false;
	public int barOffset = 0;
	public int step = 1;
	public boolean enabled = true;
	/**
	 * Final, unlike the display flags, so whether the view is interactive cannot change after
	 * construction.
	 */
	public final boolean interactive;
	public int padding = 0;
	public int selectedIndex = -1;
	/**
	 * Defaults to two bars; only setMinBars changes it.
	 */
	public int minBars = 2;
	public boolean highlighted;
	public double priceOffset;
	public boolean dimmed;
	public ChartView.Mode mode;
	public boolean showVolume;
	public boolean crosshair;
	public boolean visible;
	public GradientFillType fillType;
	/**
	 * Holds whatever array setIndexes received, or null until it is called.
	 */
	public int[] indexes;
	public float fontScale;
	public float barWidth;
	public boolean selected;
	public int zoomLevel = 0;
	public ChartType style;
	/** A compact chart draws only its labels. */
	public boolean compact;
	/** Share of the plot width that the chart fills; below 1 the freed width limits panning. */
	public double chartWidthScaleFactor = 1.0;
	/** Whether the tooltip shows the close change; when not, it shows the scale factor. */
	public boolean showCloseChange = true;
	/** No message of the code sets it yet; false until one does. */
	public boolean timeLabelsHidden;

	/**
	 * Creates the drawing settings for the given bounds.
	 */
	public ChartPaintSettings(int l, int t, int r, int b, boolean interactive, ChartType chartType) {
		left = l;
		top = t;
		right = r;
		bottom = b;
		this.interactive = interactive;
		style = chartType;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isCompact() {
		return compact;
	}

	public double getChartWidthScaleFactor() {
		return chartWidthScaleFactor;
	}

	public boolean isShowCloseChange() {
		return showCloseChange;
	}

	public boolean isTimeLabelsHidden() {
		return timeLabelsHidden;
	}

	public int getBottom() {
		return bottom;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getBarOffset() {
		return barOffset;
	}

	public void setBarOffset(int barOffset) {
		this.barOffset = barOffset;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * The varargs array is stored as given, so a caller that passes an existing array shares it
	 * with these settings.
	 */
	public void setIndexes(int... indexes) {
		this.indexes = indexes;
	}

	public int[] getIndexes() {
		return indexes;
	}

	public float getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(float barWidth) {
		this.barWidth = barWidth;
	}

	public BarState getScaler() {
		return scaler;
	}

	public void setScaler(BarState scaler) {
		this.scaler = scaler;
	}

	public void setDimmed(boolean dimmed) {
		this.dimmed = dimmed;
	}

	public boolean isDimmed() {
		return dimmed;
	}

	public void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}

	public boolean isAutoScale() {
		return autoScale;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setPaintPrice(boolean paintPrice) {
		this.paintPrice = paintPrice;
	}

	public boolean isPaintPrice() {
		return paintPrice;
	}

	public void setShowVolume(boolean showVolume) {
		this.showVolume = showVolume;
	}

	public boolean isShowVolume() {
		return showVolume;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public int getRight() {
		return right;
	}

	/**
	 * Delegates to the scaler's setOffset with the factor; with no scaler set this throws
	 * NullPointerException.
	 */
	public void scaleBy(float factor) {
		scaler.setOffset(factor);
	}

	public int getLeft() {
		return left;
	}

	/**
	 * Pushes this view's BarState into the target through the target's copyFrom; this view's own
	 * state is unchanged.
	 */
	public void applyTo(Scaler target) {
		target.copyFrom(scaler);
	}

	/**
	 * @return the start data index.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int idx) {
		startIndex = idx;
	}

	/**
	 * Delegates to the scaler's shiftOffset, so, like scaleBy, it needs a non-null scaler.
	 */
	public void scaleTo(float factor) {
		scaler.shiftOffset(factor);
	}

	public void setDashed(boolean dashed) {
		this.dashed = dashed;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public boolean isDashed() {
		return dashed;
	}

	public void setLastIndex(int idx) {
		lastIndex = idx;
	}

	public int getMinBars() {
		return minBars;
	}

	public float getFontScale() {
		return fontScale;
	}

	public void setMinBars(int minBars) {
		this.minBars = minBars;
	}

	public void setFontScale(float fontScale) {
		this.fontScale = fontScale;
	}

	public ChartView.Mode getMode() {
		return mode;
	}

	public int getPadding() {
		return padding;
	}

	/**
	 * The mode must not be null because its paintPrice() is read at once. A later setPaintPrice
	 * call overrides the value taken from the mode.
	 */
	public void setMode(ChartView.Mode mode) {
		this.mode = mode;
		setPaintPrice(mode.paintPrice());
	}

	public void setPadding(int pad) {
		padding = pad;
	}

	public ChartType getStyle() {
		return style;
	}

	public int getTop() {
		return top;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * @param idx
	 *            - last data index.
	 */
	public void setEndIndex(int idx) {
		endIndex = idx;
	}

	public double getPriceOffset() {
		return priceOffset;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setPriceOffset(double priceOffset) {
		this.priceOffset = priceOffset;
	}

	/**
	 * Copy selected dynamic properties from another instance of the class.
	 *
	 * @param s - settings
	 */
	public void copyScalerState(ChartPaintSettings s) {
		// Only the reference is copied, so both instances then share one BarState and an offset
		// change made through either one is seen by both.
		scaler = s.scaler;
		dashed = s.dashed;
	}

	/**
	 * Copies five values only; bounds, mode, scaler, style and flags other than autoScale stay as
	 * they were, and copyScalerState is the call that brings over the scaler.
	 */
	public void copyFrom(ChartPaintSettings s) {
		autoScale = s.isAutoScale();
		startIndex = s.getStartIndex();
		endIndex = s.getEndIndex();
		lastIndex = s.getLastIndex();
		fontScale = s.getFontScale();
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public boolean isReversed() {
		return reversed;
	}

	public void setCrosshair(boolean crosshair) {
		this.crosshair = crosshair;
	}

	public boolean isCrosshair() {
		return crosshair;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Returns the width of the bounds, right minus left.
	 */
	public int getWidth() {
		// For example, left 10 and right 110 give 100; a right bound below the left one gives a
		// negative width.
		return right - left;
	}

	public GradientFillType getFillType() {
		return fillType;
	}

	public void setFillType(GradientFillType fillType) {
		this.fillType = fillType;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public enum GradientFillType {
		BACKGROUND,
		CHART_AREA
	}
}
