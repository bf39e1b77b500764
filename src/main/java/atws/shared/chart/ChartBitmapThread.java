package atws.shared.chart;

import app.contract3.ComboContract;

import history.TimeSeriesData;

/**
 * Paints a chart into the bitmap of its paint data away from the UI thread, then hands the paint
 * data to the callback, unless a stop was requested or the contract is no longer wanted.
 */
public class ChartBitmapThread extends Thread {
    private final ChartPaintCallback m_callback;
    private final TimeSeriesData m_data;
    private final ComboContract m_contract;
    private final ChartPaintData m_paintData;
    private final float m_fontSize;
    private volatile boolean m_stopRequested;

    public ChartBitmapThread(ChartPaintCallback callback, TimeSeriesData data, ComboContract contract, ChartPaintData paintData, int fontSize) {
        super("ChartBitmapThread");
        m_callback = callback;
        m_data = data;
        m_contract = contract;
        m_paintData = paintData;
        m_fontSize = fontSize;
        setPriority(callback.getPaintPriority());
    }

    public ComboContract getContract() {
        return m_contract;
    }

    public void requestStop() {
        m_stopRequested = true;
    }

    public void cancel() {
        requestStop();
    }

    private boolean isWanted() {
        return !m_stopRequested && !isInterrupted() && m_callback.canSubscribe(m_contract);
    }

    @Override
    public void run() {
        if (!isWanted()) {
            return;
        }
        int width = m_callback.getWidth();
        int height = m_callback.getHeight();
        if (m_paintData.isReady() && width > 0 && height > 0) {
            m_paintData.paintBitmap(width, height, m_callback.getLookAndFeel(), m_fontSize);
        }
        if (isWanted()) {
            m_callback.onChartData(m_data.getKey(), m_paintData);
        }
    }
}
