package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.view.MotionEvent;

import app.chart.model.BarState;

import chart.ChartPaintSettings;

import history.TimeSeriesManager;

/**
 * What a chart view shows: a painter (with the bitmap it painted, if any) or a message instead of
 * the chart.
 */
public class ChartPaintData {
    private final String m_message;
    private final boolean m_loading;
    private final ChartPainter m_painter;
    private final boolean m_useVolume;
    private final boolean m_fullScreen;
    private final boolean m_interactive;
    private final ChartView.Mode m_mode;
    private Bitmap m_bitmap;
    private BarState m_barState;
    private boolean m_snapshot;
    // a pan back was answered without data yet
    private boolean m_pending;
    private boolean m_traderFocus;
    // false when the bitmap must be painted again
    private boolean m_cacheValid;

    public ChartPaintData(String message) {
        this(message, false);
    }

    public ChartPaintData(String message, boolean loading) {
        m_message = message;
        m_loading = loading;
        m_painter = null;
        m_useVolume = false;
        m_fullScreen = false;
        m_interactive = false;
        m_mode = null;
    }

    protected ChartPaintData(ChartPainter painter, boolean useVolume, boolean fullScreen, boolean interactive, ChartView.Mode mode) {
        m_message = null;
        m_loading = false;
        m_painter = painter;
        m_useVolume = useVolume;
        m_fullScreen = fullScreen;
        m_interactive = interactive;
        m_mode = mode;
        m_pending = painter.getRequestStatus() == TimeSeriesManager.RequestStatus.PAN_BACK && !painter.isDataReady();
    }

    /** Paint data of a painted chart. */
    public static class WithPainter extends ChartPaintData {
        public WithPainter(ChartPainter painter, boolean useVolume, boolean fullScreen, boolean interactive, ChartView.Mode mode) {
            super(painter, useVolume, fullScreen, interactive, mode);
        }
    }

    /** The message shown instead of the chart; null with a chart. */
    public String getMessage() {
        return m_message;
    }

    public String getErrorText() {
        return getMessage();
    }

    public String getStatusText() {
        return getMessage();
    }

    public boolean isLoading() {
        return m_loading;
    }

    /** True when there is a chart to paint. */
    public boolean isReady() {
        return m_painter != null;
    }

    /** Neither a chart nor a message. */
    public boolean isEmpty() {
        return m_painter == null && m_message == null;
    }

    public ChartPainter getPainter() {
        return m_painter;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }

    public boolean isSnapshot() {
        return m_snapshot;
    }

    public void setSnapshot(boolean snapshot) {
        m_snapshot = snapshot;
    }

    /** True while the chart was never painted at a size. */
    public boolean needsResize() {
        return isReady() && m_bitmap == null;
    }

    public void applyBarState(BarState barState) {
        m_barState = barState;
        m_cacheValid = false;
    }

    public void clearCache() {
        m_cacheValid = false;
    }

    public void applySettings(ChartPaintSettings settings) {
        if (m_barState != null) {
            settings.setScaler(m_barState);
        }
        settings.setShowVolume(m_useVolume);
        settings.setVisible(m_fullScreen);
        if (m_mode != null) {
            settings.setMode(m_mode);
        }
    }

    /** Paints the chart into the bitmap at the size, unless it is painted there already. */
    public void paintBitmap(int width, int height, ChartLookAndFeel lookAndFeel, float fontSize) {
        if (m_bitmap == null || m_bitmap.isRecycled() || m_bitmap.getWidth() != width || m_bitmap.getHeight() != height) {
            m_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            m_cacheValid = false;
        }
        if (m_cacheValid) {
            return;
        }
        Canvas canvas = new Canvas(m_bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        ChartPaintSettings settings = new ChartPaintSettings(0, 0, width, height, m_interactive, m_painter.getChartType());
        applySettings(settings);
        m_painter.paint(canvas, settings, fontSize, lookAndFeel, m_useVolume);
        m_cacheValid = true;
    }

    /** Paints the chart at the view's size and shows it in the view. */
    public void layout(ChartView view, int width, int height, ChartLookAndFeel lookAndFeel, float fontSize) {
        Bitmap before = m_bitmap;
        paintBitmap(width, height, lookAndFeel, fontSize);
        if (before != m_bitmap) {
            view.setImageBitmap(m_bitmap);
        }
    }

    /** Takes over the bitmap of the previous paint data when this one has none; true if taken. */
    public boolean replaceFrom(ChartPaintData previous) {
        if (m_bitmap != null || previous.m_bitmap == null || previous.m_bitmap.isRecycled()) {
            return false;
        }
        m_bitmap = previous.m_bitmap;
        previous.m_bitmap = null;
        m_cacheValid = false;
        return true;
    }

    /** A pan back may be asked for: interactive chart, data complete and no pan back pending. */
    public boolean isPanReady() {
        return m_interactive && !m_pending && m_painter.isDataReady();
    }

    /** The chart is scrolled to its first bar. */
    public boolean isAtStart() {
        return m_barState != null && m_barState.getOffset() >= m_barState.getMaxValue();
    }

    public void clearPending() {
        m_pending = false;
    }

    public boolean isTraderShown() {
        return m_painter.marker != null;
    }

    /** Passes the touch to the chart trader lines; true when a line took it. */
    public boolean onTouchLines(MotionEvent event, PointF point) {
        boolean handled = m_painter != null && m_painter.marker != null && m_painter.onTouchMarker(event, point);
        if (handled) {
            m_traderFocus = true;
        }
        return handled;
    }

    /** Returns whether the chart trader had the focus, and sets it to the value. */
    public boolean takeTraderFocus(boolean focus) {
        boolean hadFocus = m_traderFocus;
        m_traderFocus = focus;
        return hadFocus;
    }

    /** The info code of the label under the touch, or null. */
    public String onTouchLabel(MotionEvent event, PointF point) {
        return m_painter == null ? null : m_painter.getTouchInfo(event, point);
    }

    public String getDescription() {
        return m_painter != null
            ? "painter=" + m_painter.getDataSource() + "; bitmap=" + m_bitmap + "; snapshot=" + m_snapshot
            : "message=" + m_message + "; loading=" + m_loading;
    }

    @Override
    public String toString() {
        return "ChartPaintData[" + getDescription() + "]";
    }
}
