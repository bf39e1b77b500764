/*
 * Shows a chart held in a ChartPaintData as an image view, and turns touch input into pans, pinch
 * zooms, a crosshair balloon, and order-line and label handling. The nested ChartNavigator keeps
 * the drag offset and scale factor and writes them into a BarState, which applyTo hands to the
 * paint data on every refresh. setChartPaintData decides whether navigation is reset, fully reset
 * or corrected for newly arrived bars. onTouchEvent sends non-interactive modes to the
 * crosshair-only path; otherwise pinch detection runs first, then the down, move and up handlers.
 * onDraw lays out the painter, draws the bitmap, paints the overlays and may trigger a pan-back
 * request.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.chart.model.BarState;
import app.chart.model.ChartData;
import app.chart.model.ChartDataSource;
import app.chart.model.ChartType;
import app.chart.model.TimeSeriesKey;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.resources.AndroidResources;
import app.text.CommonUtils2;
import app.text.PerfTimer;

import atws.shared.activity.orders.OrderLeg;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.RenderStats;
import atws.shared.util.BaseUIUtil;

import chart.ChartPaintSettings;

import control.Control;

import history.TimeSeriesManager;

import orders.OrderTypeToken;

import utils.Logger;

/**
 * m_chartPaintData is read by the drawing, touch and navigation code, and nearly every handler
 * ends in invalidate, which also clears that data's cache. setChartPaintData swaps in a new
 * bitmap. destroy, setVisibility(GONE) or the next swap release it, and m_recycle decides whether
 * released bitmaps are recycled.
 */
public class ChartView extends AppCompatImageView {

    /**
     * Per-screen feature switches, read by this view and passed into paint settings through
     * setMode. Each constant overrides only the methods that differ from the defaults declared
     * after the last constant.
     */
    public enum Mode {
        /**
         * Non-interactive, so onTouchEvent sends it to processNonInteractive. Because it has no
         * crosshair support, even that path never starts the balloon. It is also the initial value
         * of m_mode.
         */
        readonly {
            public boolean isInteractive() {
                return false;
            }

            public boolean supportCrossHair() {
                return false;
            }

            public boolean supportToolbar() {
                return false;
            }
        },
        /**
         * Uses every default. onTouchEvent also asks the parent not to intercept touches from the
         * down event on.
         */
        priceSelect,

        /**
         * Defaults plus movable order lines.
         */
        chartTrader {
            public boolean isMovableOrderLines() {
                return true;
            }
        },

        /**
         * Has its own layout, chart settings outside full screen and movable order lines.
         * onTouchEvent blocks parent interception while its down event is consumed and releases it
         * on up or cancel.
         */
        contractDetails4 {

            public int getChartLayout() {
                return LayoutIds2.chart_layout_contract_details;
            }

            public boolean alowChartSettingsWithoutFullscreen() {
                return true;
            }

            public boolean isMovableOrderLines() {
                return true;
            }
        },

        /**
         * Differs only by showing the toolbar title.
         */
        converter {
            public boolean showToolbarTitle() {
                return true;
            }
        },

        /**
         * No toolbar. Order lines are limited to types OrderLeg accepts and to statuses
         * ChartTraderModel reports as finished, instead of the default active statuses.
         */
        postTradeExperience {
            public boolean supportToolbar() {
                return false;
            }

            public boolean supportOrderType(OrderTypeToken type) {
                return OrderLeg.isSupportedOrderType(type);
            }

            public boolean supportOrderStatus(String status) {
                return ChartTraderModel.isFinishedStatus(status);
            }
        },

        /**
         * No dragging, crosshair, toolbar, volume or extras, with order types filtered by
         * OrderLeg. handleScaleTouch keeps this constant away from the scale detector.
         */
        lorreVik {
            public boolean supportOrderType(OrderTypeToken type) {
                return OrderLeg.isSupportedOrderType(type);
            }

            public boolean allowChartDrag() {
                return false;
            }

            public boolean supportCrossHair() {
                return false;
            }

            public boolean supportToolbar() {
                return false;
            }

            public boolean wantVolume(ChartType chartType) {
                return false;
            }

            public boolean wantExtras() {
                return false;
            }
        },

        /**
         * Same overrides as lorreVik.
         */
        lorreVikNoParabola {
            public boolean supportOrderType(OrderTypeToken type) {
                return OrderLeg.isSupportedOrderType(type);
            }

            public boolean allowChartDrag() {
                return false;
            }

            public boolean supportCrossHair() {
                return false;
            }

            public boolean supportToolbar() {
                return false;
            }

            public boolean wantVolume(ChartType chartType) {
                return false;
            }

            public boolean wantExtras() {
                return false;
            }
        },

        /**
         * Own layout and tab view, no extras, volume only for BAR and CANDLE charts, and bubble
         * line spacing of 0.3 instead of the default 0.9. It also paints no time or price, shows a
         * chart mode toggle and takes the non-interactive touch path.
         */
        impactApp {

            public int getChartLayout() {
                return LayoutIds2.chart_layout_impact;
            }

            public int getTabViewResId() {
                return LayoutIds2.chart_tab_view_impact;
            }

            public boolean wantExtras() {
                return false;
            }

            public boolean wantVolume(ChartType chartType) {
                return (chartType == ChartType.BAR || chartType == ChartType.CANDLE);
            }

            public float bubbleLineSpacingRate() {
                return 0.3f;
            }

            public boolean paintTime() {
                return false;
            }

            public boolean paintPrice() {
                return false;
            }

            public boolean showChartModeToggle() {
                return true;
            }

            public boolean isInteractive() {
                return false;
            }
        },

        /**
         * Defaults except that extras are off.
         */
        tradingView {
            public boolean wantExtras() {
                return false;
            }
        };

        /**
         * Defaults shared by every constant that does not override them.
         */
        public int getChartLayout() {
            return LayoutIds2.chart_layout;
        }

        public int getTabViewResId() {
            return LayoutIds2.chart_tab_view;
        }

        public boolean wantExtras() {
            return true;
        }

        public boolean wantVolume(ChartType chartType) {
            return true;
        }

        public boolean supportCrossHair() {
            return true;
        }

        /**
         * By default an order line is shown when ChartTraderModel finds line price types for its
         * order type and its status is active.
         */
        public boolean supportOrderType(OrderTypeToken type) {
            return ChartTraderModel.hasLinePriceTypes(type);
        }

        public boolean supportOrderStatus(String status) {
            return ChartTraderModel.isActiveStatus(status);
        }

        public boolean isMovableOrderLines() {
            return false;
        }

        public boolean showToolbarTitle() {
            return false;
        }

        public boolean supportToolbar() {
            return true;
        }

        public boolean allowChartDrag() {
            return true;
        }

        public boolean alowChartSettingsWithoutFullscreen() {
            return false;
        }

        public float bubbleLineSpacingRate() {
            return BUBBLE_LINE_SPACING_RATE;
        }

        public boolean paintTime() {
            return true;
        }

        public boolean paintPrice() {
            return true;
        }

        public boolean showChartModeToggle() {
            return false;
        }

        /**
         * Default bubble line spacing; only impactApp overrides it.
         */
        private static final float BUBBLE_LINE_SPACING_RATE = 0.9f;

        public boolean isInteractive() {
            return true;
        }
    }

    /**
     * Scaled by the text scale, for example 100 pixels at a scale of 2. paintBalloonIfNeeded
     * subtracts it from the touch y, which moves the crosshair point that far up the screen.
     */
    public final static float CROSS_Y_SHIFT = 50f * BaseUIUtil.getTextScale();
    /**
     * Fades the crosshair balloon in over one second. The linear interpolated time, 0 to 1,
     * becomes m_balloonOpacity, which paintBalloonIfNeeded passes as the font scale setting.
     * startCrossMode creates it and stopRunningAnimations cuts it short.
     */
    private class AppearAnimation extends Animation implements Animation.AnimationListener {

        AppearAnimation() {
            setDuration(1000);
            setInterpolator(new LinearInterpolator());
            setAnimationListener(this);
        }

        /**
         * Invalidates on every frame so the overlay repaints with the new opacity. The view itself
         * never moves, since both will-change methods return false.
         */
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            setBalloonOpacity(interpolatedTime);
            invalidate();
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        /**
         * Clearing the field on completion means stopRunningAnimations will not touch a finished
         * animation.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            removeAnimationObject();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        private void removeAnimationObject() {
            m_appearAnimation = null;
        }
    }

    /**
     * Slides the balloon's x from its old to its new position over LOADED_ANIMATION_DURATION, 500
     * ms. paintBalloonIfNeeded starts it when the painter reports a different x.
     */
    private class BalloonAnimation extends Animation implements Animation.AnimationListener {

        private final int m_xFrom;
        private final int m_xLength;

        BalloonAnimation(int xFrom, int xTo) {
            m_xFrom = xFrom;
            // Can be negative, so the balloon can move left as well as right.
            m_xLength = xTo - xFrom;
            setDuration(LOADED_ANIMATION_DURATION);
            setInterpolator(new LinearInterpolator());
            setAnimationListener(this);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Example: from 100 to 200 at interpolated time 0.25 gives addedX 25 and x 125. The
            // cast truncates toward zero.
            int addedX = (int) (interpolatedTime * m_xLength);
            int xToDraw = m_xFrom + addedX;
            // Repaints only when the whole-pixel position changes, which avoids invalidations that
            // would also clear the paint cache.
            if (xToDraw != m_balloonX) {
                setBalloonX(xToDraw);
                invalidate();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        /**
         * Clears the field. paintBalloonIfNeeded checks getAnimation, not this field, before
         * starting another slide.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            removeAnimationObject();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        private void removeAnimationObject() {
            m_balloonAnimation = null;
        }
    }

    /**
     * Told when the crosshair balloon appears or disappears. On each balloon paint it also
     * receives the content read from the bar painter, which may be null.
     */
    public interface BalloonListener {
        void onBalloonVisibilityChanged(boolean visible);

        void onBalloonDataChanged(BarGraphPainter.BalloonContent balloonContent);
    }

    /**
     * Keeps the chart's pan and zoom. The committed offset m_totalDragDx and scale
     * m_totalScaleFactor last between gestures. m_dragDx and m_pinchScaleFactor hold the gesture
     * in progress and are folded in when it ends. applyTo combines both pairs into
     * m_navigationHandler, which the paint data reads.
     */
    public class ChartNavigator {

        /**
         * Committed horizontal offset, stored divided by m_totalScaleFactor. Finishing drags,
         * pinch correction, auto-scroll, checkZoomCorrect and restored state all change it.
         */
        private float m_totalDragDx = 0;
        /**
         * Offset of the current drag or pinch preview. Only finishDrag or onScaleEnd add it to the
         * total.
         */
        private float m_dragDx = 0;
        private boolean m_dragging;
        /**
         * Platform touch slop in pixels. A move must exceed it on either axis before a drag
         * starts.
         */
        public final int TOUCH_SLOP;
        private boolean m_scaling;

        /**
         * Scale of the pinch in progress, always clamped, and set back to 1 after each pinch.
         */
        private float m_pinchScaleFactor = 1.0f;
        /**
         * Committed scale. resetFor restores it from settings when zoom is remembered, and
         * saveScale stores it after each pinch.
         */
        private float m_totalScaleFactor = 1.0f;
        /**
         * Carries values both ways. Offset and scale go in through setBounds. Bar width, plot
         * width, drag limits, zoom delta, the pending restored offset and the loading flag are
         * read back out.
         */
        private BarState m_navigationHandler = new BarState();
        private ScaleGestureDetector m_scaleDetector;
        private float m_scaleFocusX;
        /**
         * Data size seen by the last reset or update, compared with the new size to detect
         * appended bars.
         */
        private int m_lastDataSize;
        /**
         * Index of the first bar at or after the snapshot start time; passed to setBounds.
         */
        private int m_initDataOffset;
        /**
         * Visible bar count of the snapshot at reset; passed to setBounds.
         */
        private int m_initDataSize;

        ChartNavigator() {
            Context ctx = getContext();
            TOUCH_SLOP = ViewConfiguration.get(ctx).getScaledTouchSlop();
            // The detector only sees the events that handleScaleTouch feeds it.
            m_scaleDetector = new ScaleGestureDetector(ctx, new PinchZoomListener());
        }

        /**
         * Handles one pinch. onScaleBegin fixes the zoom limits and the focus. onScale previews
         * the clamped scale with a pan correction in m_dragDx. onScaleEnd commits both to the
         * totals and saves the scale.
         */
        private class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {

            /**
             * Zoom limits are computed per pinch from the bar width at its start.
             * m_startPinchScaleFactor is the detector's factor at begin, and later factors are
             * divided by it.
             */
            private float m_minZoom, m_maxZoom, m_startPinchScaleFactor;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Example: a start factor of 1 and a current factor of 1.8 give 1.8, which
                // clampZoom then bounds to the limits set at begin.
                float pinchScaleFactor = scaleFactor / m_startPinchScaleFactor;
                m_pinchScaleFactor = clampZoom(pinchScaleFactor);
                if (Control.isLogEnabled()) {
                    float scrBarSize = m_navigationHandler.getCenterX();
                    m_logger.log("pinch-n-zoom continue. scaleFactor=" + scaleFactor + "; pinchScaleFactor=" + pinchScaleFactor + "; m_pinchScaleFactor=" + m_pinchScaleFactor +
                            "; m_totalScaleFactor=" + m_totalScaleFactor + "; screenBarSize=" + scrBarSize);
                }
                // Keeps the focus point steady during the preview by putting the correction into
                // the temporary drag offset.
                m_dragDx = calcPinchCorrect();
                refresh();
                // Returning false keeps the detector from updating its previous span.
                // getScaleFactor therefore stays relative to the span at gesture start, and each
                // call yields the whole pinch so far rather than one step.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // The getCenterX value is used as the on-screen bar width in pixels. Example at
                // text scale 1 with width 10: min zoom is 3/10 = 0.3, which is above MIN_BAR_ZOOM
                // 0.15, and max zoom is 50/10 = 5. Bars then stay between 3 and 50 pixels wide.
                float scrBarSize = m_navigationHandler.getCenterX();
                m_minZoom = 1;
                // The limit drops below 1 only when bars are wider than the minimum. Narrower bars
                // give a min zoom of 1, so the pinch cannot shrink them.
                if (scrBarSize > MIN_ZOOMED_BAR_WIDTH) {
                    m_minZoom = MIN_ZOOMED_BAR_WIDTH / scrBarSize;
                }
                m_minZoom = Math.max(m_minZoom, MIN_BAR_ZOOM);

                float minBarValue = m_navigationHandler.getCenterY();
                // A non-zero getCenterY value raises the minimum further; zero adds no bound.
                if (minBarValue != 0) {
                    m_minZoom = Math.max(m_minZoom, minBarValue);
                }

                m_maxZoom = 1;
                if (scrBarSize < MAX_ZOOMED_BAR_WIDTH) {
                    m_maxZoom = MAX_ZOOMED_BAR_WIDTH / scrBarSize;
                }
                // A positive getBaseValue, divided by the bar width, can raise the maximum but
                // never lower it.
                float maxOptBarValue = m_navigationHandler.getBaseValue();
                if (maxOptBarValue > 0) {
                    m_maxZoom = Math.max(m_maxZoom, maxOptBarValue / scrBarSize);
                }

                m_scaleFocusX = detector.getFocusX();
                m_startPinchScaleFactor = detector.getScaleFactor();
                // Clamping 1 makes the preview start at the nearest allowed scale, which differs
                // from 1 when the limits exclude it.
                m_pinchScaleFactor = clampZoom(1);
                if (Control.isLogEnabled()) {
                    m_logger.log("pinch-n-zoom started. startPinchScaleFactor=" + m_startPinchScaleFactor + "; pinchScaleFactor=" + m_pinchScaleFactor + "; totalScaleFactor=" + m_totalScaleFactor +
                            "; scaleFocusX=" + m_scaleFocusX + "; screenBarSize=" + scrBarSize + "; minZoom=" + m_minZoom + "; maxZoom=" + m_maxZoom);
                }
                m_scaling = true;
                // With the down point cleared, trackDrag ignores moves and ACTION_MOVE no longer
                // reaches processMove after the pinch.
                m_downPoint = null; // do not handle touch events
                refresh();
                // A pinch closes any crosshair balloon and cancels its pending start.
                stopBalloon();
                return true;
            }

            /**
             * Drag offset that keeps the pinch focus point in place:
             * (plotWidth - scaleFocusX) * (pinchScaleFactor - 1) / (totalScaleFactor * pinchScaleFactor)
             */
            private float calcPinchCorrect() {
                // The plot width comes from the handler's getLevel. Example: plot width 1000,
                // focus x 400, pinch 2 and total 1 give delta 600, fix 600, cumulative scale 2 and
                // a correction of 300.
                int screenBarSize = m_navigationHandler.getLevel();
                float rightScreenDelta = (screenBarSize - m_scaleFocusX);
                float fix = rightScreenDelta * (m_pinchScaleFactor - 1);
                float totalScaleFactor = m_totalScaleFactor * m_pinchScaleFactor;
                float fixScaled = fix / totalScaleFactor;
                if (Control.isLogEnabled()) {
                    m_logger.log(" calcPinchCorrect() plotWidth=" + screenBarSize + "; scaleFocusX=" + m_scaleFocusX + " => pinchOffset=" + rightScreenDelta +
                            "; pinchScaleFactor=" + m_pinchScaleFactor + " => pinchCorrect=" + fix + "; cumScaleFactor=" + totalScaleFactor +
                            " => pinchCorrectScaled=" + fixScaled);
                }
                return fixScaled;
            }

            private float clampZoom(float scaleFactor) {
                // Example: with limits 0.5 and 4, an input of 6 becomes 4 and 0.2 becomes 0.5. If
                // min exceeds max, max is returned.
                float limitedScaleFactor = Math.min(Math.max(m_minZoom, scaleFactor), m_maxZoom);
                if (Control.isLogEnabled() && scaleFactor != limitedScaleFactor) {
                    m_logger.log(" zoom limited. in=" + scaleFactor + "; out=" + limitedScaleFactor + "; [min=" + m_minZoom + ";max=" + m_maxZoom + "]");
                }
                return limitedScaleFactor;
            }

            /**
             * Commits the pinch. It recomputes the clamped scale from the final factor, multiplies
             * it into the total and adds the focus correction to the total offset, then resets the
             * preview values. Example: total 1.5 and pinch 2 give 3.
             */
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                float pinchScaleFactor = scaleFactor / m_startPinchScaleFactor;
                m_pinchScaleFactor = clampZoom(pinchScaleFactor);
                float pinchCorrect = calcPinchCorrect();

                // apply zoom correction
                m_totalScaleFactor *= m_pinchScaleFactor;
                m_totalDragDx += pinchCorrect;
                m_dragDx = 0;

                if (Control.isLogEnabled()) {
                    m_logger.log("pinch-n-zoom end. scaleFactor=" + scaleFactor + "; pinchScaleFactor=" + pinchScaleFactor + "; m_pinchScaleFactor=" + m_pinchScaleFactor + "; m_totalScaleFactor=" + m_totalScaleFactor);
                }
                m_pinchScaleFactor = 1;
                refresh();
                // Persisted only when resetFor turned on saving for this chart.
                saveScale(m_totalScaleFactor);
                // Cleared last, so isScroolGesturing stays true until the scale is committed and
                // saved.
                m_scaling = false;
            }
        }

        /**
         * The handler's visible flag doubles as the more-data-loading state, which stops onDraw
         * from sending repeat pan-back requests.
         */
        public void setMoreLoading(boolean flag) {
            m_navigationHandler.setVisible(flag);
        }

        public boolean isMoreLoading() {
            return m_navigationHandler.isVisible();
        }

        /**
         * Takes the delta the handler built up since the last call and subtracts it from the total
         * offset. onDraw calls it after every painted frame.
         */
        public void checkZoomCorrect() {
            float zoomPanFix = m_navigationHandler.takeDelta();
            if (Control.isLogEnabled()) {
                m_logger.log("checkZoomCorrect() zoomPanFix=" + zoomPanFix);
            }
            m_totalDragDx -= zoomPanFix;
        }

        /**
         * Applies a value set by restoreState once. takePendingValue returns null when none is
         * waiting, which leaves the offset unchanged.
         */
        public void checkInitDragDx() {
            Float initDragDx = m_navigationHandler.takePendingValue();
            if (initDragDx != null) {
                m_totalDragDx = initDragDx;
                if (Control.isLogEnabled()) {
                    m_logger.log("checkInitDragDx() initDragDx=" + initDragDx + " => m_totalDragDx=" + m_totalDragDx );
                }
            }
        }

        /**
         * Pushes navigation into the current paint data, if there is any, then repaints.
         * invalidate also clears that data's cache.
         */
        private void refresh() {
            ChartPaintData chartPainter = m_chartPaintData;
            if (chartPainter != null) {
                applyTo(chartPainter);
            }
            invalidate();
        }

        /**
         * The offset passed is committed plus current drag, and the scale is committed times
         * current pinch, so a gesture in progress is drawn without being committed. Example: total
         * -100, drag 20, scale 2 and pinch 1.5 give offset -80 and scale 3.
         */
        public void applyTo(ChartPaintData chartPainter) {
            m_navigationHandler.setBounds(m_totalDragDx + m_dragDx, m_totalScaleFactor * m_pinchScaleFactor,
                    m_initDataSize, m_initDataOffset);
            chartPainter.applyBarState(m_navigationHandler);
        }

        public String describe() {
            return "totalDragDx=" + m_totalDragDx + "; dragDx" + m_dragDx + "; dragging=" + m_dragging + "; scaling="
                    + m_scaling;
        }

        /**
         * Checked by the delayed crosshair start, which does not open the balloon during a drag or
         * pinch.
         */
        public boolean isScroolGesturing() {
            return m_dragging || m_scaling;
        }

        /**
         * Time of the bar used as the pan anchor. A value of 0 makes onDataUpdated do nothing.
         */
        private long m_firstTickTime;
        /**
         * Drag limits read from the handler at touch down and applied in applyDragOffset.
         */
        private float maxDragValue;
        private float minDragValue;

        /**
         * Commits the current drag when applyDx is true, which processUpOrCancel passes only for
         * ACTION_UP. On cancel the drag is dropped and the chart returns to the committed offset.
         */
        public void finishDrag(boolean applyDx) {
            float dx = applyDx ? m_dragDx : 0;
            if (Control.isLogEnabled()) {
                m_logger.log("finish drag: dx=" + dx);
            }
            m_totalDragDx += dx;
            m_dragDx = 0;
            refresh();
        }

        /**
         * Called on every up or cancel so the next gesture starts idle.
         */
        public void resetGestureState() {
            m_dragging = false;
            m_scaling = false;
        }

        /**
         * Used when the data source changes; unlike resetFor, it also drops the pan offset.
         */
        public void resetFull(ChartPaintData chartPainter) {
            m_totalDragDx = 0;
            m_dragDx = 0;
            resetFor(chartPainter);
        }

        /**
         * Resets zoom and anchoring for new paint data but keeps m_totalDragDx. Saved zoom is
         * restored, and saving switched on, only when the painter is not read-only, the chart is
         * not LINE, no time period is set, zoom is enabled and settings storage exists. It then
         * finds the snapshot's first bar to anchor later updates.
         */
        public void resetFor(ChartPaintData chartPainter) {
            m_pinchScaleFactor = 1.0f;
            m_totalScaleFactor = 1.0f;
            m_initDataOffset = 0;
            m_initDataSize = 0;
            m_lastDataSize = 0;
            m_firstTickTime = 0;
            // Stays false unless the saved zoom is restored below, so pinch results are saved only
            // for charts that also load them.
            m_saveZoom = false;
            ChartPainter painter = chartPainter.getPainter();
            boolean logEnabled = Control.isLogEnabled();
            if (painter != null) {
                if (!painter.isReadOnly()) {
                    TimeSeriesKey key = painter.getDataSource();
                    ChartType chartType = key.getChartType();
                    String barSize = key.getBarSize();
                    String timePeriod = key.getTimePeriod();
                    if (logEnabled) {
                        m_logger.log("reset(): chartType=" + chartType + "; barSize=" + barSize + "; timePeriod=" + timePeriod);
                    }
                    if (chartType != ChartType.LINE) {
                        if (timePeriod == null) {
                            if (s_zoomEnabled) {
                                AppSettings setting = UserPersistentStorage.getInstance();
                                if (setting != null) {
                                    float chartZoom = setting.getChartZoom();
                                    if (logEnabled) {
                                        m_logger.log(" chartZoom=" + chartZoom);
                                    }
                                    m_totalScaleFactor = chartZoom;
                                    m_saveZoom = true;
                                } else {
                                    m_logger.log(" saveZoom ignored - userPersistentStorage is null", true);
                                }
                            } else if (logEnabled) {
                                m_logger.log(" zoom ignored - zoomEnabled=false");
                            }
                        } else if (logEnabled) {
                            m_logger.log(" zoom ignored - timePeriod=" + timePeriod);
                        }
                    } else if (logEnabled) {
                        m_logger.log(" zoom ignored - ChartType.LINE");
                    }
                } else if (logEnabled) {
                    m_logger.log(" zoom ignored - inlineChart");
                }
                // The visible count becomes m_initDataSize and is also logged as the snapshot tick
                // count.
                int snapshotTicksCount = m_initDataSize = painter.getVisibleCount();
                long snapshotStartTime = painter.getSnapshotStartTime();
                ChartDataSource dataSource = painter.getBarPainter().getDataSource();
                int dataSize = dataSource.size();
                m_lastDataSize = dataSize;
                if (logEnabled) {
                    m_logger.log("NavigationHandler.reset() dataSize=" + dataSize + "; snapshotTicksCount=" + snapshotTicksCount + "; snapshotStartTime=" + snapshotStartTime);
                }
                // Takes the first bar whose time is at or after the snapshot start. Example: start
                // 1000 and bar times 900, 950, 1000, 1050 give index 2. Times 900 and 1020 give
                // index 1 with a warning-level log.
                for (int index = 0; index < dataSize; index++) {
                    long tickTime = dataSource.getBar(index).getTime();
                    if (snapshotStartTime > tickTime) {
                        continue;
                    }
                    if (logEnabled) {
                        m_logger.warning(snapshotStartTime == tickTime ? " got initial start tick at index=" + index
                                : " got tick with time=" + tickTime + " bigger than initial start tick=" + snapshotStartTime + " at index=" + index);
                    }
                    m_firstTickTime = tickTime;
                    m_initDataOffset = index;
                    break;
                }
                // When no bar qualifies but data exists, the first bar's time becomes the anchor
                // and m_initDataOffset stays 0.
                if (dataSize > 0) {
                    long firstTickTime = dataSource.getBar(0).getTime();
                    if (logEnabled) {
                        m_logger.log(" firstTickTime=" + firstTickTime);
                    }
                    if (m_firstTickTime == 0) {
                        m_firstTickTime = firstTickTime;
                    }
                }
            } else if (logEnabled) {
                m_logger.log(" zoom ignored - painter==null");
            }
            // Clears the loading flag and any pending zoom delta.
            m_navigationHandler.setVisible(false);
            m_navigationHandler.setDelta(0);
        }

        /**
         * Called on data refresh to provide zoom panning correction: when new ticks arrive on screen  - we should shift plot left
         */
        public void onDataUpdated(ChartPaintData chartPainter) {
            // Runs only after resetFor recorded an anchor time. It finds the anchor bar again and
            // shifts m_initDataOffset by the number of bars inserted before it. When bars were
            // also appended, it moves the offset by the handler's auto-scroll distance.
            if (m_firstTickTime > 0) {
                ChartPainter painter = chartPainter.getPainter();
                BarGraphPainter barPainter = painter.getBarPainter();
                ChartDataSource dataSource = barPainter.getDataSource();
                int dataSize = dataSource.size();
                String errorText = chartPainter.getErrorText();
                boolean logEnabled = Control.isLogEnabled();
                if (logEnabled) {
                    m_logger.log("NavigationHandler.update() dataSize=" + dataSize + "; errorText=" + errorText + "; m_initDataSize=" + m_initDataSize + "; initDataOffset=" + m_initDataOffset + "; lastDataSize=" + m_lastDataSize);
                }
                boolean found = false;
                int firstStartIndex;
                // Finds the first bar at or after the anchor time. A later time means the exact
                // bar is gone, and the next one is used.
                for (firstStartIndex = 0; firstStartIndex < dataSize; firstStartIndex++) {
                    long tickTime = dataSource.getBar(firstStartIndex).getTime();
                    if (m_firstTickTime > tickTime) {
                        continue;
                    }
                    if (m_firstTickTime < tickTime) {
                        m_logger.warning("ERROR: exact initial start tick not found for firstTickTime=" + m_firstTickTime + "; using next possible=" + tickTime);
                    }
                    // Example: the anchor was at index 5 and is now at 25, so 20 bars were added
                    // in front and panBackTicks is 20. The loading flag is cleared, and
                    // m_lastDataSize grows by 20 so those bars are not counted as appended.
                    int panBackTicks = firstStartIndex - m_initDataOffset;
                    if (logEnabled) {
                        m_logger.log(" got initial start tick at index=" + firstStartIndex + "; m_firstTickTime=" + m_firstTickTime + "; tickTime=" + tickTime + "; panBackTicks=" + panBackTicks);
                    }
                    if (panBackTicks > 0) {
                        if (m_initDataOffset != firstStartIndex) {
                            setMoreLoading(false); // hide progress when tick list revalidated
                        }
                    } else {
                        // A zero or negative shift hides the loading flag only for a PAN_BACK
                        // response whose data is not ready, so a flag raised by onDraw is not left
                        // on.
                        if (painter.getRequestStatus() == TimeSeriesManager.RequestStatus.PAN_BACK && !painter.isDataReady()) {
                            setMoreLoading(false); // hide progress on ignored PAN_BACK response without valid data
                        }
                    }
                    m_initDataOffset = firstStartIndex;
                    m_lastDataSize += panBackTicks;
                    found = true;
                    break;
                }
                if (!found) {
                    m_logger.warning("ERROR: initial start tick not found for firstTickTime=" + m_firstTickTime);
                }
                if (logEnabled) {
                    m_logger.log(" dataSize=" + dataSize + "; m_lastDataSize=" + m_lastDataSize);
                }
                // Example: a last size of 130 after the pan adjustment and a new size of 131 means
                // a bar was appended. With auto-scroll distance 12 and total scale 2, the offset
                // moves 6 to the left, for example from -40 to -46.
                if (dataSize > m_lastDataSize) {
                    float autoScrollDistance = m_navigationHandler.getSize();
                    if (logEnabled) {
                        m_logger.log("  more ticks detected: new realtime ticks comes?  autoScrollDistance=" + autoScrollDistance);
                    }
                    if (autoScrollDistance > 0) {
                        float autoScrollDx = autoScrollDistance / m_totalScaleFactor;
                        // The cast truncates toward zero, so any fraction of the committed offset
                        // is dropped.
                        m_totalDragDx = (int) (m_totalDragDx - autoScrollDx);
                    }
                }
                // Stored even when the anchor was not found, so the next update compares against
                // this size.
                m_lastDataSize = dataSize;
            }
        }

        /**
         * processDown calls this only when panning is enabled and no crosshair is showing. The
         * limits stay fixed for the whole drag.
         */
        public void startDragTracking() {
            minDragValue = m_navigationHandler.getMinValue();
            maxDragValue = m_navigationHandler.getMaxValue();
            if (Control.isLogEnabled()) {
                m_logger.log("processDown() maybe drag started. totalScaleFactor=" + m_totalScaleFactor + "; minDrag=" + minDragValue + "; maxDrag=" + maxDragValue);
            }
        }

        /**
         * Returns true while a pinch is in progress, so onTouchEvent consumes the event. A drag
         * already under way keeps a pinch from starting.
         */
        public boolean handleScaleTouch(MotionEvent event) {
            if (m_dragging) {
                if (Control.isLogEnabled()) {
                    m_logger.log("do not start scale while already dragging");
                }
                return false;
            }
            // The lorreVik mode never feeds the scale detector, so it cannot pinch zoom.
            if (m_mode != Mode.lorreVik) {
                m_scaleDetector.onTouchEvent(event);
                if (m_scaleDetector.isInProgress()) {
                    return true;
                }
            }
            return false;
        }

        public void trackDrag(MotionEvent event) {
            // Moves are measured from the down point, and nothing happens without one or during a
            // pinch. Once dragging, each new x offset is applied. Before that, a single-finger
            // move must exceed the slop on either axis, which starts the drag and closes the
            // balloon.
            if (m_downPoint != null && !m_scaling) {
                final float moveX = event.getX() - m_downPoint.x;
                final float moveY = event.getY() - m_downPoint.y;
                boolean logEnabled = Control.isLogEnabled();
                if (m_dragging) {
                    if (logEnabled) {
                        m_logger.log("continue drag: dx=" + moveX);
                    }
                    if (m_dragDx != moveX) {
                        applyDragOffset(moveX);
                    }
                } else {
                    int pntCnt = event.getPointerCount();
                    if (logEnabled) {
                        m_logger.log("  processMove() pointerCount=" + pntCnt + " start drag? dx=" + moveX + "; TouchSlop=" + TOUCH_SLOP);
                    }
                    // Example: with slop 16, a move of 10 by 20 starts a drag because y exceeds
                    // the slop, though only the x offset pans the chart.
                    if (pntCnt == 1 && (Math.abs(moveX) > TOUCH_SLOP || Math.abs(moveY) > TOUCH_SLOP)) {
                        if (logEnabled) {
                            m_logger.log("start drag: dx=" + moveX);
                        }
                        stopBalloon();
                        m_dragging = true;
                        applyDragOffset(moveX);
                    }
                }
            }
        }

        /**
         * Clamps the raw pixel offset to the limits read at touch down, then divides by the
         * committed scale. Example: limits -200 and 300, a move of 400 and scale 2 give 300, then
         * 150.
         */
        private void applyDragOffset(float dxOriginal) {
            if (Control.isLogEnabled()) {
                m_logger.log("DragOffset limits: [" + minDragValue + ";" + maxDragValue + "]");
            }
            float dx = Math.min(Math.max(minDragValue, dxOriginal), maxDragValue);
            if (dxOriginal != dx && Control.isLogEnabled()) {
                m_logger.log(" DragOffset limited: dxIn=" + dxOriginal + "; dx=" + dx);
            }
            m_dragDx = dx / m_totalScaleFactor;
            refresh();
        }
    }

    private Logger m_logger = new Logger("ChartView");
    /**
     * Global switch for drag, pinch, zoom restore and save, and state save and restore. When
     * false, onTouchEvent skips pinch detection and processUpOrCancel skips finishing drags.
     */
    public static boolean s_zoomEnabled = true;



    /**
     * Draw timing shared by all instances, sampled only while RenderStats.enabled.
     */
    public static PerfTimer s_drawStat = new PerfTimer();

    /**
     * Bundle key for the saved drag rate.
     */
    private static final String DRAG_RATE = "DRAG_RATE";

    /**
     * Delay in ms between touch down and the crosshair balloon appearing.
     */
    private static final long CROSS_DELAY = 300;

    /**
     * Minimum ms between content description updates while in crosshair mode.
     */
    private static final long CROSS_DESCRIPTION_UPDATE_DELAY = 5000;

    public static void resetStat() {
        s_drawStat.reset();
    }

    private static final long LOADED_ANIMATION_DURATION = 500;
    /**
     * Lowest minimum zoom a pinch may use.
     */
    private final static float MIN_BAR_ZOOM = 0.15f;
    /**
     * Bar widths in scaled pixels that bound pinch zoom in onScaleBegin.
     */
    private static final float MAX_ZOOMED_BAR_WIDTH = 50 * BaseUIUtil.getTextScale();
    private final static float MIN_ZOOMED_BAR_WIDTH = 3 * BaseUIUtil.getTextScale();

    /**
     * Crosshair start posted by startCrossModeIfNeeded. While it is non-null, the touch is shorter
     * than CROSS_DELAY, and processUpOrCancel can treat the release as a click.
     */
    private Runnable m_appearRunnable;
    private boolean m_showCross;
    /**
     * Balloon x from the painter. -1 means not yet placed, so the next paint sets it without
     * animating.
     */
    private int m_balloonX;
    /**
     * Ranges from 0 to 1, driven by AppearAnimation.
     */
    private float m_balloonOpacity;
    private Bitmap m_bitmap;
    private ChartPaintData m_chartPaintData;
    /**
     * Set after a label click and cleared when new paint data arrives; it blocks pan-back requests
     * in between.
     */
    private boolean m_waitingForSnapshot;
    private Animation m_balloonAnimation;
    private Animation m_snapshotAnimation;
    private Animation m_appearAnimation;
    private PointF m_downPoint;
    private BalloonListener m_balloonListener;
    /**
     * True when the down event went to order lines. It blocks pinch handling and the click on
     * release.
     */
    private boolean m_chartTraderHadFocus;
    private ChartLabelListener m_labelListener;
    private ChartLookAndFeel m_lookAndFeel;
    private ChartLookAndFeel m_crossHairLookAndFeel;
    private final boolean m_fullScreen;
    private float m_chartFontSize = AndroidResources.getDimension2(ResourceIds.chart_font_size);
    /**
     * When false, bitmaps are dropped without being recycled.
     */
    private boolean m_recycle = true;
    /**
     * Last touch point. Float.MAX_VALUE on either axis means no touch and hides the crosshair.
     */
    private float m_X = Float.MAX_VALUE;
    private float m_Y = Float.MAX_VALUE;
    private final ChartNavigator m_navigator = new ChartNavigator();

    private Mode m_mode = Mode.readonly;

    /**
     * Set after the first draw failure so later failures are not logged again.
     */
    private boolean m_errorOnDraw;

    /**
     * Set by resetFor when saved zoom was restored; saveScale writes only when it is set.
     */
    private boolean m_saveZoom;
    /**
     * True from startCrossMode until hideBalloon. It makes the title include crosshair data and
     * throttles description updates.
     */
    private boolean m_isInCrossMode = false;
    /**
     * Latest description waiting for the delayed update.
     */
    private String m_contentDescription = null;
    /**
     * Time of the last description update in crosshair mode. It is 0 outside that mode, so the
     * first crosshair update runs at once.
     */
    private long m_crossDescriptionUpdTime = 0;
    private Runnable m_ContentDescriptionCallback;


    /**
     * Only this constructor makes the view clickable and focusable and can mark it full screen;
     * paint settings use that as their visible flag.
     */
    public ChartView(Context context, boolean fullScreen) {
        super(context);
        setClickable(true);
        setFocusable(true);
        m_fullScreen = fullScreen;
        init(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_fullScreen = false;
        init(context);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_fullScreen = false;
        init(context);
    }

    /**
     * The centered scale type keeps the bitmap at its own size. The crosshair is painted with a
     * separate look and feel.
     */
    private void init(Context context) {
        setScaleType(ImageView.ScaleType.CENTER);
        m_lookAndFeel = ChartLookAndFeel.getChartLookAndFeel(context);
        m_crossHairLookAndFeel = ChartLookAndFeel.getCrossHairLookAndFeel(context);
    }


    /**
     * An empty class name gives accessibility services nothing to announce besides the content
     * description.
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return "";
    }

    /**
     * Cancels the snapshot animation, releases the bitmap, stops the balloon animations and the
     * pending crosshair start, and drops the paint data. After this, touches go to the superclass.
     */
    public void destroy() {
        if (m_snapshotAnimation != null) {
            m_snapshotAnimation.cancel();
        }

        if (m_bitmap != null) {
            if (Control.isLogEnabled()) {
                m_logger.log("Chart view destroy recycle:" + m_recycle, true);
            }
            recycleBitmapIfNeeded();
        }

        stopRunningAnimations();
        removeAppearRunnable();

        m_chartPaintData = null;
        setImageBitmap(null);
    }

    /**
     * With false, the release paths drop their reference without recycling the bitmap.
     */
    public void recycleBitmap(boolean recycle) {
        m_recycle = recycle;
    }

    /**
     * Every repaint request first clears the paint data's cache. Changes to navigation or overlays
     * must therefore pass through here to be seen.
     */
    @Override
    public void invalidate() {
        ChartPaintData chartPainter = m_chartPaintData;
        if (chartPainter != null) {
            chartPainter.clearCache();
        }
        super.invalidate();
    }

    /**
     * The order matters. A pending restored offset is taken first. Layout runs before the bitmap
     * is drawn, since layout paints into it, and the overlays follow. The zoom delta from this
     * paint is folded in last. Any throwable is caught so a draw failure does not escape onDraw.
     */
    @Override
    public void onDraw(Canvas canvas) {
        try {
            if (RenderStats.enabled) {
                s_drawStat.start();
            }
            int width = getWidth();
            int height = getHeight();
            // A view with no size yet cannot lay out the chart.
            if (width == 0 || height == 0) {
                m_logger.log("can not paint - width=" + width + "; height=" + height);
                return;
            }

            m_navigator.checkInitDragDx();

            final ChartPaintData chartPainter = m_chartPaintData;
            if (chartPainter != null && chartPainter.isReady()) {
                chartPainter.layout(this, width, height, m_lookAndFeel, m_chartFontSize);
            }

            Bitmap bitmap = m_bitmap;
            // Drawing a recycled bitmap throws, so the frame is skipped.
            if (bitmap != null && bitmap.isRecycled()) {
                m_logger.log("can not paint - recycled bitmap");
                return;
            }
            super.onDraw(canvas);

            if (chartPainter == null) {
                m_logger.log("m_chartPaintData==null");
                return;
            }
            if (!chartPainter.isReady()) {
                m_logger.log("can not paint: " + chartPainter.getStatusText());
                return;
            }
            paintBalloonIfNeeded(canvas, width, height, chartPainter);
            paintChartTraderIfNeeded(canvas, width, height, chartPainter);
            // Asks the listener for older data when panning is on and the chart is scrolled to its
            // start, unless a request is already loading. Setting the flag before the next frame
            // prevents repeat requests.
            if (ChartData.panEnabled && chartPainter.isPanReady() && chartPainter.isAtStart() && !m_navigator.isMoreLoading() && m_labelListener != null) {
                if (Control.isLogEnabled()) {
                    m_logger.log("pan back: " + m_navigator.describe(), true);
                }
                // After a label click a new snapshot is due, so the pan back is skipped.
                if (m_waitingForSnapshot) {
                    m_logger.warning("pan back ignored - waitingForSnapshot");
                } else {
                    m_labelListener.onPanBack();
                    m_navigator.setMoreLoading(true);
                    postInvalidate();
                }
            }
            m_navigator.checkZoomCorrect();

            if (RenderStats.enabled) {
                s_drawStat.stop();
            }

            // The title is posted and compared against the current description, so an unchanged
            // title causes no update.
            updateContentDescriptionIfNeeded(chartPainter.getPainter());

        } catch (Throwable e) {
            if (!m_errorOnDraw && !isInEditMode()) {
                m_logger.err("Failed to draw chart: " + e, e);
            }
            m_errorOnDraw = true;
        }
    }

    /**
     * Paints only when the painter has an indicator, dimmed and with the main look and feel.
     * Whether the trader is shown comes from the paint data.
     */
    private void paintChartTraderIfNeeded(Canvas canvas, int width, int height, final ChartPaintData chartPainter) {
        ChartPainter painter = chartPainter.getPainter();
        if (painter.hasIndicator()) {
            ChartPaintSettings settings = new ChartPaintSettings(0, 0, width, height, false, painter.getChartType());
            chartPainter.applySettings(settings);
            settings.setMode(m_mode);
            settings.setDimmed(true);
            settings.setVisible(m_fullScreen);
            painter.paint(canvas, settings, m_chartFontSize, m_lookAndFeel, chartPainter.isTraderShown());
        }
    }

    /**
     * Cancels any delayed update before applying the new one. It records the time only in
     * crosshair mode, so throttling measures from the last real update.
     */
    private void updateContentDescription(String desc) {
        removeCallbacks(m_ContentDescriptionCallback);
        m_ContentDescriptionCallback = null;
        if (m_isInCrossMode) {
            m_crossDescriptionUpdTime = System.currentTimeMillis();
        } else {
            m_crossDescriptionUpdTime = 0;
        }
        if (m_logger.extLogEnabled()) {
            m_logger.log(".updateContentDescription Chart content Description: " + desc);
        }
        setContentDescription(desc);
    }

    /**
     * Throttles changes while the crosshair moves. Outside crosshair mode a changed title applies
     * at once. Inside it, the update applies if 5 seconds have passed; otherwise the latest title
     * is kept and one delayed callback is scheduled for when the window ends.
     */
    private void updateContentDescriptionIfNeeded(final ChartPainter painter) {
        // Update chart summary description for accessibility, posted to the UI thread.
        post(() -> {

            String newDescription = painter.buildTitle(m_isInCrossMode);

            // Only update when content description is actually changed.
            CharSequence current = getContentDescription();
            // equalStrings compares content, so an identical title is skipped.
            if ((current != null) && CommonUtils2.equalStrings(newDescription, current.toString())) {
                return;
            }

            if (m_isInCrossMode) {
                long now = System.currentTimeMillis();
                if (now - m_crossDescriptionUpdTime > CROSS_DESCRIPTION_UPDATE_DELAY) {
                    updateContentDescription(newDescription);
                } else {
                    m_contentDescription = newDescription;
                    if (m_ContentDescriptionCallback == null) {
                        m_ContentDescriptionCallback = () -> updateContentDescription(m_contentDescription);
                        // Example: the last update was at 1000 ms and now is 3000 ms. 2000 is
                        // under 5000, so the callback runs after 1000 + 5000 - 3000 = 3000 ms and
                        // applies whatever title is latest then.
                        long updateInterval = (m_crossDescriptionUpdTime + CROSS_DESCRIPTION_UPDATE_DELAY) - now;
                        postDelayed(m_ContentDescriptionCallback, updateInterval);
                    }
                }
            } else {
                updateContentDescription(newDescription);
            }
        });
    }

    public void setLookAndFeel(ChartLookAndFeel lookAndFeel) {
        m_lookAndFeel = lookAndFeel;
    }

    /**
     * Going GONE releases the bitmap and clears the image. A later setChartPaintData sets a new
     * one.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (View.GONE == visibility && m_bitmap != null) {
            if (Control.isLogEnabled()) {
                m_logger.log("Chart view GONE recycle:" + m_recycle, true);
            }
            recycleBitmapIfNeeded();
            setImageBitmap(null); // clear the bitmap when the view is gone
        }
    }

    public void chartFontSize(float fontSize) {
        m_chartFontSize = fontSize;
    }

    public void labelListener(ChartLabelListener labelListener) {
        m_labelListener = labelListener;
    }

    public void balloonListener(BalloonListener l) {
        m_balloonListener = l;
    }

    /**
     * Returns true if data available in chart
     */
    public boolean setErrorMessage(String errorText) {
        // The message itself is only logged. If more data was loading, the flag and the paint
        // data's pending state are cleared so a later pan back can request again. Returns true
        // when the painter has visible bars; a missing painter or paint data counts as 0.
        if (Control.isLogEnabled()) {
            m_logger.log("ErrorMessage: " + errorText);
        }

        ChartPaintData paintData = m_chartPaintData;
        ChartPainter painter = (paintData == null) ? null : paintData.getPainter();
        int snapshotTicksCount = (painter == null) ? 0 : painter.getVisibleCount();
        boolean moreLoading = m_navigator.isMoreLoading();
        if (Control.isLogEnabled()) {
            m_logger.log(" snapshotTicksCount: " + snapshotTicksCount + "; moreLoading=" + moreLoading);
        }
        if (moreLoading) {
            m_navigator.setMoreLoading(false);
            // also clear pending flag
            if (m_chartPaintData != null) {
                m_chartPaintData.clearPending();
            }
        }
        invalidate();
        return snapshotTicksCount > 0;
    }

    /**
     * Callers check m_bitmap for null first. The reference is dropped whether or not the bitmap is
     * recycled.
     */
    private void recycleBitmapIfNeeded() {
        if (m_recycle) {
            m_bitmap.recycle();
        }
        m_bitmap = null;
    }

    /**
     * Writes the zoom to settings only when resetFor turned on saving, zoom is globally on and the
     * painter is not read-only.
     */
    private void saveScale(float zoom) {
        if (m_saveZoom && s_zoomEnabled) {
            ChartPainter painter = m_chartPaintData.getPainter();
            if (painter!=null && !painter.isReadOnly()) {
                AppSettings setting = UserPersistentStorage.getInstance();
                if (setting != null) {
                    setting.setChartZoom(zoom);
                    if (Control.isLogEnabled()) {
                        m_logger.log("saved chartZoom=" + zoom);
                    }
                } else {
                    m_logger.log("save chartZoom ignored: userPersistentStorage is null", true);
                }
            }
        }
    }

    /**
     * Installs new paint data. Navigation is reset for the first data, fully reset when the data
     * source key differs, and otherwise corrected for new bars, then applied before anything is
     * drawn. A null bitmap lets the data take over the previous one through replaceFrom. Otherwise
     * the new bitmap is shown and the old one may be recycled.
     */
    public void setChartPaintData(ChartPaintData chartPainter) {
        if (Control.isLogEnabled()) {
            m_logger.log("setChartPaintData() waitingForSnapshot=" + m_waitingForSnapshot, true);
        }
        boolean replaced = false;
        // New data has arrived, so a pan back may be requested again.
        m_waitingForSnapshot = false;
        ChartPaintData prevPainter = m_chartPaintData;

        if( prevPainter == null ) {
            m_navigator.resetFor( chartPainter );
        } else {
            TimeSeriesKey oldSource = prevPainter.getPainter().getDataSource();
            TimeSeriesKey newSource = chartPainter.getPainter().getDataSource();
            if( !oldSource.equals(newSource) ) {
                m_navigator.resetFull( chartPainter );
            } else {
                m_navigator.onDataUpdated( chartPainter );
            }
        }
        m_chartPaintData = chartPainter;
        // Must follow the reset or update so the new data is drawn with the current offset and
        // scale.
        m_navigator.applyTo( chartPainter );

        Bitmap newBitmap = chartPainter.getBitmap();
        if (newBitmap == null) {
            // Clears the shown image first, so no stale bitmap is shown when replaceFrom returns
            // false.
            setImageDrawable(null);
            if (prevPainter != null) {
                replaced = m_chartPaintData.replaceFrom(prevPainter);
            }
            // a bitmap taken over is shown again: layout paints into it without setting it anew
            if (replaced) {
                setImageBitmap(m_chartPaintData.getBitmap());
            }
        } else {
            setImageBitmap(newBitmap);
        }

        Bitmap oldBitmap = m_bitmap;
        // m_bitmap takes the newly supplied bitmap, which is null after a takeover.
        m_bitmap = newBitmap;

        requestLayout();
        invalidate();

        if (Control.isLogEnabled()) {
            m_logger.log("New bitmap set " + newBitmap, true);
        }

        // A taken-over bitmap is still in use. The old one is recycled only when there was no
        // takeover, recycling is on and it is a different bitmap.
        if (!replaced && m_recycle) {
            if (oldBitmap != null && !oldBitmap.equals(newBitmap)) {
                if (Control.isLogEnabled()) {
                    m_logger.log("Old bitmap recycled " + oldBitmap, true);
                }
                oldBitmap.recycle();
            }
        }
    }

    /**
     * Paints the crosshair only when the mode supports it, the balloon is showing and a touch
     * point exists. The settings carry crosshair input in their index fields: x as start, y
     * shifted up by CROSS_Y_SHIFT as end, balloon x as last index, and opacity as font scale.
     * After painting, the last index is read back as the new balloon x.
     */
    private void paintBalloonIfNeeded(Canvas canvas, int width, int height, ChartPaintData painter) {
        boolean supportCrossHair = m_mode != null && m_mode.supportCrossHair();
        if (supportCrossHair && m_showCross && m_X != Float.MAX_VALUE && m_Y != Float.MAX_VALUE) {
            ChartPainter priceChart = painter.getPainter();
            ChartType type = priceChart.getChartType();
            ChartPaintSettings settings = new ChartPaintSettings(0, 0, width, height, false, type);
            painter.applySettings(settings);
            settings.setMode(m_mode);
            settings.setAutoScale(true);
            settings.setVisible(m_fullScreen);
            settings.setStartIndex((int) m_X);
            settings.setEndIndex((int) (m_Y - CROSS_Y_SHIFT));
            settings.setLastIndex(m_balloonX);
            settings.setFontScale(m_balloonOpacity);
            priceChart.paint(canvas, settings, m_chartFontSize, m_crossHairLookAndFeel, true);
            // When a secondary painter has balloon prices, they are copied into the main balloon's
            // prices before the listener receives it.
            if (m_balloonListener != null) {
                BarGraphPainter parent = priceChart.getBarPainter();
                BarGraphPainter.BalloonContent balloon = parent.getBalloon();
                if (balloon != null) {
                    BarGraphPainter secondary = priceChart.getSecondaryPainter();
                    if (secondary != null) {
                        BarGraphPainter.BalloonContent secondaryBalloon = secondary.getBalloon();
                        if (secondaryBalloon != null) {
                            BarGraphPainter.BalloonContent.PriceValues secondaryPrices = secondaryBalloon.getPrices();
                            if (secondaryPrices != null) {
                                balloon.getPrices().copyFrom(secondaryPrices);
                            }
                        }
                    }
                }
                m_balloonListener.onBalloonDataChanged(balloon);
            }
            int balloonX = settings.getLastIndex();
            // The first paint after startCrossModeIfNeeded places the balloon directly. Later
            // changes slide it, unless some animation is already running; then this frame keeps
            // the old x.
            if (m_balloonX == -1) {
                setBalloonX(balloonX);
            } else if (m_balloonX != balloonX) {
                Animation animation = getAnimation();
                if (animation == null) {
                    m_balloonAnimation = new BalloonAnimation(m_balloonX, balloonX);
                    startAnimation(m_balloonAnimation);
                }
            }
        }
    }

    private void setBalloonX(int x) {
        m_balloonX = x;
    }

    /**
     * Starts opacity at 0 and fades in. The listener learns the balloon is visible before
     * m_isInCrossMode is set.
     */
    private void startCrossMode() {
        m_showCross = true;
        m_balloonOpacity = 0;
        m_appearAnimation = new AppearAnimation();
        startAnimation(m_appearAnimation);
        if (m_balloonListener != null) {
            m_balloonListener.onBalloonVisibilityChanged(true);
        }
        m_isInCrossMode = true;
    }

    /**
     * Closes the crosshair completely. It stops scrolling of the nearest XScroll ancestor, cancels
     * the animations and the pending start, and tells the listener the balloon is hidden.
     */
    private void stopBalloon() {
        m_showCross = false;
        stopScroll(true);
        stopRunningAnimations();
        m_balloonOpacity = 0;
        hideBalloon();
        removeAppearRunnable();
    }

    private void stopScroll(boolean stop) {
        stopScroll(1, stop);
    }

    /**
     * Walks up to the nearest XScroll ancestor and calls stopScroll or allowScroll with the delay.
     * Only that first ancestor is affected, and nothing happens if there is none.
     */
    public void stopScroll(long delay, boolean stop) {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof XScroll) {
                XScroll xParent = (XScroll) parent;
                if (stop) {
                    xParent.stopScroll(delay);
                } else {
                    xParent.allowScroll(delay);
                }
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Marks the balloon as unplaced and posts the crosshair start after CROSS_DELAY. If it fires
     * during a drag or pinch it does nothing, and a tap released earlier removes it in
     * processUpOrCancel.
     */
    public void startCrossModeIfNeeded() {
        if (m_mode.supportCrossHair()) { // balloon is not working on exit strategy popup
            setBalloonX(-1);
            m_appearRunnable = () -> {
                m_appearRunnable = null;
                if (!m_navigator.isScroolGesturing()) {
                    stopScroll(true);
                    startCrossMode(); // we should start balloon mode (or cancel for zoom gesture)
                }
            };
            postDelayed(m_appearRunnable, CROSS_DELAY);
        }
    }

    private void hideBalloon() {
        if (m_balloonListener != null) {
            m_balloonListener.onBalloonVisibilityChanged(false);
        }
        m_isInCrossMode = false;
    }

    private void setBalloonOpacity(float opacity) {
        m_balloonOpacity = opacity;
    }

    public void mode(Mode mode) {
        m_mode = mode;
    }

    /**
     * Animates the painter's zoom factor from 0 to 1.
     */
    public void startSnapshotAnimation(final ChartPaintData chartPaintData) {
        // The given data gets factor 0 at once, but each frame sets the factor on whatever paint
        // data is current at that moment. Replacing the data mid-animation therefore continues on
        // the new data. Any previous snapshot animation is cancelled first.
        chartPaintData.getPainter().setZoomFactor(0);
        if (m_snapshotAnimation != null) {
            m_snapshotAnimation.cancel();
        }
        m_snapshotAnimation = new Animation() {

            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                ChartPaintData chartPaintData = m_chartPaintData;
                if (chartPaintData != null) {
                    chartPaintData.getPainter().setZoomFactor(interpolatedTime);
                }
                invalidate();
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }

            @Override
            public boolean willChangeTransformationMatrix() {
                return false;
            }

        };
        m_snapshotAnimation.setDuration(500);
        startAnimation(m_snapshotAnimation);
    }

    /**
     * Touch path for non-interactive modes. Down schedules the crosshair and records the point,
     * move tracks it, and up or cancel re-allows parent scrolling and clears everything. The
     * superclass still receives every event.
     */
    public boolean processNonInteractive(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startCrossModeIfNeeded();
            m_X = event.getX();
            m_Y = event.getY();
            invalidate();

        } else if (action == MotionEvent.ACTION_MOVE) {
            m_X = event.getX();
            m_Y = event.getY();
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            stopScroll(false);
            m_showCross = false;
            stopRunningAnimations();
            removeAppearRunnable();
            m_X = Float.MAX_VALUE;
            m_Y = Float.MAX_VALUE;
            hideBalloon();

            invalidate();

            m_downPoint = null;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns Boolean.TRUE when the event was consumed, null otherwise
     */
    private Boolean processDown(MotionEvent event) {

        // On touch down, order lines come first, then labels, and either one consumes the event.
        // Otherwise drag limits may be captured, and a touch above the bottom panel schedules the
        // crosshair and records the point. null means not consumed, so onTouchEvent passes the
        // down to the superclass.
        final float touchDownX = event.getX();
        final float touchDownY = event.getY();

        m_downPoint = new PointF(touchDownX, touchDownY);

        if (m_chartPaintData.onTouchLines(event, null)) {
            // The result is kept as m_chartTraderHadFocus, which blocks pinch detection and the
            // release click for this gesture.
            m_chartTraderHadFocus = m_chartPaintData.takeTraderFocus(false);
            stopScroll(true);
            // the event was processed by the order lines
            return Boolean.TRUE;
        }

        m_chartTraderHadFocus = false;
        if (m_chartPaintData.onTouchLabel(event, null) != null) {
            return Boolean.TRUE;
        }
        if (ChartData.panEnabled && !m_showCross) {
            m_navigator.startDragTracking();
        }

        int panelWidth = m_chartPaintData.getPainter().getPanelWidth();
        int chartHeight = getHeight();
        // Example: with height 800 and panel width 120, touches below y 680 skip the crosshair. -1
        // means there is no panel.
        if (panelWidth != -1 && touchDownY > chartHeight - panelWidth) {
            return null;
        }
        // Parent scrolling stays allowed until the delayed crosshair start stops it.
        stopScroll(false);

        startCrossModeIfNeeded();

        m_X = touchDownX;
        m_Y = touchDownY;

        return null;
    }

    /**
     * Order lines get the move first. Only if they decline may the chart drag, and only when the
     * mode allows it, no crosshair shows and zoom is on. The touch point is updated either way for
     * the crosshair.
     */
    private void processMove(MotionEvent event) {
        if (!m_chartPaintData.onTouchLines(event, m_downPoint)) {
            if (m_mode.allowChartDrag() && !m_showCross && s_zoomEnabled) {
                m_navigator.trackDrag( event );
            }
        }
        m_X = event.getX();
        m_Y = event.getY();
    }

    /**
     * Returns true when order lines or a label click handled the release. A label click starts
     * waiting for a snapshot and clears the down point. Without a label listener the click is
     * ignored and the release falls through.
     */
    private boolean processUp(MotionEvent event) {
        boolean handled = m_chartPaintData.onTouchLines(event, m_downPoint);
        if (handled) {
            stopScroll(false);
        } else {
            String infoCode = m_chartPaintData.onTouchLabel(event, m_downPoint);
            if (infoCode != null) {
                ChartLabelListener labelListener = m_labelListener;
                if (labelListener != null) {
                    labelListener.onLabelClick(infoCode);
                    m_waitingForSnapshot = true;
                    handled = true;
                }
            }
            if (handled) {
                // do not handle UP after label click handled
                m_downPoint = null;
            }
        }
        return handled;
    }

    /**
     * Ends a gesture. A click is performed only when the crosshair start was still pending, the
     * event was an up (the flag is true only for ACTION_UP) and the order lines did not have
     * focus. Drags are committed on up and dropped on cancel.
     */
    private void processUpOrCancel(boolean dragHandled) {
        stopScroll(false);
        m_showCross = false;
        stopRunningAnimations();
        if (removeAppearRunnable() && dragHandled && !m_chartTraderHadFocus) {
            performClick();
        }
        m_chartTraderHadFocus = false;
        m_X = Float.MAX_VALUE;
        m_Y = Float.MAX_VALUE;
        hideBalloon();
        m_downPoint = null;
        if (s_zoomEnabled) {
            m_navigator.resetGestureState();
            m_navigator.finishDrag( dragHandled );
        }
    }

    /**
     * Shortens both balloon animations to zero duration and drops their fields. clearAnimation
     * then detaches the view's current animation.
     */
    private void stopRunningAnimations() {
        if (m_balloonAnimation != null) {
            m_balloonAnimation.setDuration(0);
            m_balloonAnimation = null;
        }
        if (m_appearAnimation != null) {
            m_appearAnimation.setDuration(0);
            m_appearAnimation = null;
        }
        clearAnimation();
    }

    /**
     * Returns whether a start was still pending, which processUpOrCancel reads as a short tap.
     */
    private boolean removeAppearRunnable() {
        if (m_appearRunnable != null) {
            getHandler().removeCallbacks(m_appearRunnable);
            m_appearRunnable = null;
            return true;
        }
        return false;
    }

    /**
     * Without a handler the event is swallowed, without paint data the superclass handles it, and
     * non-interactive modes go to processNonInteractive. Next, a pinch takes the event unless
     * order lines had focus. Down, move and pointer-up are handled in the switch; up and cancel
     * fall through to the code after it, and other events are consumed with a repaint.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Control.isLogEnabled()) {
            m_logger.log("onTouchEvent() event=" + event);
        }
        if (getHandler() == null) {
            return true;
        }
        Boolean ret = null;
        if (m_chartPaintData == null) {
            return super.onTouchEvent(event);
        }
        if (!m_mode.isInteractive()) {
            return processNonInteractive(event);
        }
        if (s_zoomEnabled && !m_chartTraderHadFocus && m_navigator.handleScaleTouch( event )) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Price selection keeps the parent from intercepting for the whole gesture, even
                // when processDown does not consume the down.
                if (m_mode == Mode.priceSelect) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                ret = processDown(event);
                if (ret != null) {
                    if (m_mode == Mode.contractDetails4) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    invalidate();
                    if (ChartTraderModel.isDebugLogging())
                        m_logger.debug(" ChartView.onTouchEvent() ACTION_DOWN return processed=" + ret);
                    return ret;
                }
                boolean ret2 = super.onTouchEvent(event);
                if (ChartTraderModel.isDebugLogging())
                    m_logger.debug(" ChartView.onTouchEvent() ACTION_DOWN not processed, calling super..., super returns " + ret2);
                return ret2;
            case MotionEvent.ACTION_MOVE:
                // A move does work only while a down point exists. After a pinch or label click
                // the point is null and the move only repaints.
                if (m_downPoint != null) {
                    processMove(event);
                    invalidate();
                    if (ChartTraderModel.isDebugLogging()) m_logger.debug(" ChartView.onTouchEvent() ACTION_MOVE have downPoint, processed, ret true");
                    return true;// continue only with down point
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // A lifted second finger is offered only to the order lines.
                return m_chartPaintData.onTouchLines(event, m_downPoint);
           default:
        }

        if (ChartTraderModel.isDebugLogging()) m_logger.debug(" ChartView.onTouchEvent() event=" + event);
        final boolean action_up = event.getActionMasked() == MotionEvent.ACTION_UP;
        if (action_up) {
            if (m_mode == Mode.contractDetails4) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }

            // A release handled by lines or a label returns at once, without reaching
            // processUpOrCancel.
            if (processUp(event)) {
                if (ChartTraderModel.isDebugLogging())
                    m_logger.debug(" ChartView.onTouchEvent() ACTION_UP up processed, ret true");
                return true;
            }
        }
        if( event.getActionMasked() == MotionEvent.ACTION_CANCEL || action_up) {
            if (m_mode == Mode.contractDetails4) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            if( ChartTraderModel.isDebugLogging()) m_logger.debug(" ChartView.onTouchEvent() ACTION_CANCEL|ACTION_UP processUpOrCancel..." );
            processUpOrCancel( action_up);
        }
        invalidate();
        return true;
    }

    /**
     * Hands the saved drag rate to the handler as a pending value. A missing key or disabled zoom
     * leaves navigation unchanged.
     */
    public void restoreState(Bundle savedInstanceState) {
        if( s_zoomEnabled) {
            if (savedInstanceState.containsKey(DRAG_RATE)) {
                float initDragRate = savedInstanceState.getFloat(DRAG_RATE);
                if (Control.isLogEnabled()) {
                    m_logger.log("ChartView.restoreState() initDragRate=" + initDragRate);
                }
                // The restored rate is held by the handler until the next onDraw, where
                // checkInitDragDx takes it as the total drag offset.
                m_navigator.m_navigationHandler.setPreviousValue( initDragRate );
            }
        }
    }

    /**
     * Saves the committed offset as a fraction of the plot width. Example: offset -250 and width
     * 1000 give -0.25. Nothing is saved before a plot width exists, and a drag in progress is not
     * included.
     */
    public void saveState(Bundle outState) {
        if( s_zoomEnabled ) {
            int plotWidth = m_navigator.m_navigationHandler.getLevel();
            if (plotWidth > 0) {
                float totalDragDx = m_navigator.m_totalDragDx;
                float dragRate = totalDragDx / plotWidth;
                if (Control.isLogEnabled()) {
                    m_logger.log("ChartView.saveState() plotWidth=" + plotWidth + "; totalDragDx=" + totalDragDx + "; dragRate=" + dragRate);
                }
                outState.putFloat(DRAG_RATE, dragRate);
            } else {
                m_logger.log("ChartView.saveState() skipped: plotWidth=" + plotWidth, true);
            }
        }
    }
}
