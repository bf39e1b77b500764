package app.chart.model;

import common.BaseUtils;

import control.PriceRule;

import history.StudyData;
import history.StudyLineData;
import history.TimeSeriesPan;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;
import utils.ListFilter;
import utils.Logger;

/**
 * The chart data.
 */
public class ChartData implements MinMaxAccessor {

    /** panning allowed. */
    public static boolean panEnabled = true;

    public final Logger log = new Logger("35=w ChartData " + hashCode() + " : ");

    /**
     * the chart price data
     */
    public final ChartDataSource priceData = new PriceSeries(this);

    /**
     * the chart volume data
     */
    public final ChartDataSource volumeData = new VolumeSeries(this);

    public boolean active = true;

    /**
     * contains all prices for the chart
     */
    public List<TickData> ticks;

    /**
     * contains all point annotations
     */
    public List<AnnotationData> annotations;

    /**
     * maximum price for the chart
     */
    public long maxPrice;

    /**
     * the widest that bar labels can become
     */
    public long widestPrice;

    /**
     * minimum price for the chart
     */
    public long minPrice;

    /**
     * maximum volume for the chart
     */
    public long maxVolume;

    /**
     * the factor for the bars
     */
    public long factor;

    /**
     * the lot size for the bars
     */
    public long lotSize;

    /**
     * the start time of the chart
     */
    public FixDateHolder startTime;

    /**
     * the initial start time of the chart (without pan backward)
     */
    public FixDateHolder initialStartTime;

    /**
     * the time period between the first and the last bar.
     */
    public long period;

    /**
     * the initial time period (without pan backward)
     */
    public long initialPeriod;

    /**
     * the bar length.
     */
    public long barLength;

    /**
     * the chart width scale factor
     */
    public double widthScaleFactor;

    /**
     * the chart label
     */
    public SeriesSpec chartLabel;

    /**
     * the price rule to be used for displaying prices on the chart
     */
    public PriceRule priceRule;

    /**
     * the studies for the chart
     */
    public List<StudyData> studies;

    public int maxTicks;

    /**
     * initial bar count for chart
     */
    public int initialBarCount;

    /**
     * studies data
     */
    public StudiesData studiesData;

    /**
     * the names of the studies plots for the legend
     */
    public List<String> legend;

    /**
     * the labels to be used for chart bar tooltips
     */
    public List<String> tooltips;

    public ChartData() {
    }

    /**
     * Copies a chart.
     *
     * @param other the chart data object to be copied
     */
    public ChartData(ChartData other) {
        // Ticks, annotations and studies get new lists; the other references, including legend and
        // tooltips, are shared with the source.
        ticks = ListFilter.copy(other.ticks);
        annotations = ListFilter.copy(other.annotations);

        maxPrice = other.maxPrice;
        widestPrice = other.widestPrice;
        minPrice = other.minPrice;
        maxVolume = other.maxVolume;
        factor = other.factor;
        lotSize = other.lotSize;
        startTime = other.startTime;
        initialStartTime = other.initialStartTime;
        period = other.period;
        initialPeriod = other.initialPeriod;
        barLength = other.barLength;
        widthScaleFactor = other.widthScaleFactor;
        chartLabel = other.chartLabel;
        priceRule = other.priceRule;
        studies = ListFilter.copy(other.studies);

        active = other.active;
        maxTicks = other.maxTicks;
        initialBarCount = other.initialBarCount;

        // A fresh StudiesData is created instead of sharing the source's, because it is an inner
        // instance bound to this chart.
        if (studies != null) { studiesData = new StudiesData(); }

        legend = other.legend;
        tooltips = other.tooltips;
    }

    /**
     * Cuts off part of the given chart.
     *
     * @param other chart to be cut off
     * @param cutOffTick last tick that should be included in the result. The number of ticks will be Math.min(cutOffTick + 1, other.getTicks().size()).
     * @param pan the pan object
     */
    public ChartData(ChartData other, int cutOffTick, TimeSeriesPan pan) {

        if (!pan.isBackward()) {
            log.err("Chart data only backward cut is supported!");
            ticks = new ArrayList<>();
            return;
        }

        // The cut keeps ticks 0..cutOffTick. For example, cutOffTick 4 on 10 ticks keeps 5 ticks,
        // and cutOffTick 20 on 10 ticks keeps all 10.
        int count = Math.min(cutOffTick + 1, other.getTicks().size());
        // subList is a view backed by the source list, so later structural changes to other.ticks
        // affect this list.
        ticks = other.getTicks().subList(0, count);

        // Without a timed first tick there is no time window for the annotations, so the rest of
        // the state is left unset.
        if (ticks.size() == 0 || !ticks.get(0).hasTime()) {
            log.err("Pan cut off failed!");
            return;
        }

        startTime = other.getStartTime();
        initialStartTime = other.initialStartTime;

        final long minTime = ticks.get(0).getTime();
        final long maxTime = ticks.get(ticks.size()-1).getTime();

        // cut off annotations
        annotations = new ArrayList<>();
        for (AnnotationData annotation : other.annotations) {
            if (annotation.getTime() >= minTime && annotation.getTime() <= maxTime) {
                annotations.add(annotation);
            }
        }

        // re-calculate all price limits
        for (TickData tick : ticks) {
            // The price fields start at their Java defaults (0), not the MIN_VALUE and MAX_VALUE
            // sentinels. A 0 max or min therefore survives unless a tick value goes past it.
            applyTick(tick, true);
        }

        // cut off studies
        studies = new ArrayList<>(other.getStudies().size());
        for (StudyData studyData : other.getStudies()) {
           // Studies are cut to the same count as the ticks, so line values stay aligned with tick
           // indexes.
           studies.add(new StudyData(studyData, count, pan));
        }

        // The cut chart can pan further only if the source could.
        active = other.canPan();
        maxTicks = other.maxTicks;
    }

    public StudiesData getStudiesData() {
        return studiesData;
    }

    @Override
    public String toString() {
        return
        "ChartData [" +
        ", m_maxPrice=" + maxPrice +
        ", m_widestPrice=" + widestPrice +
        ", m_minPrice=" + minPrice +
        ", m_maxVolume=" + maxVolume +
        ", m_factor=" + factor +
        ", m_lotSize=" + lotSize +
        ", m_startTime=" + startTime +
        ", m_initialStartTime=" + initialStartTime +
        ", m_period=" + period +
        ", m_initialPeriod=" + initialPeriod +
        ", m_barLength=" + barLength +
        ", m_chartWidthScaleFactor=" + widthScaleFactor +
        ", m_chartLabel=" + chartLabel.getName() +
        ", m_priceRule=" + priceRule +
        ", m_studies=" + studies +

        ", m_priceData=" + priceData +
        ", m_volumeData=" + volumeData +
        ", m_ticks=" + ticks +
        ", m_annotations=" + annotations +

        ", m_studiesData=" + studiesData +

        "]";
    }

    public void appendAnnotation(AnnotationData annotation) {
        annotations.add(annotation);
    }

    public void addAnnotation(String time, String text, long styleMask) {
        appendAnnotation(new AnnotationData(time, text, styleMask));
    }

    public void addTick(TickData tick) {
        registerTick(tick, false);
    }

    /**
     * Adds a tick to the chart.
     *
     * @param tick tick to be added
     * @param replace <c>true</c> if tick should replace an existing tick
     */
    public void registerTick(TickData tick, boolean replace) {
        if (!replace) {
            ticks.add(tick);
        }
        applyTick(tick, true);
    }

    public List<AnnotationData> getAnnotationList() {
        return annotations;
    }

    /**
     * Initialize the chart.
     *
     * @param capacity the initial tick capacity
     * @param point_annotation_count the initial point annotation capacity
     * @param factor the price factor
     * @param lot_size the lot size
     * @param chartStartTime the chart start time
     * @param barDuration the bar length
     * @param scaleFactor the chart width scale factor
     * @param chartLabel the chart label
     */
    public void init(
            int capacity,
            int point_annotation_count,
            long factor,
            int lot_size,
            FixDateHolder chartStartTime,
            long barDuration,
            double scaleFactor,
            String chartLabel,
            PriceRule priceRule,
            List<StudyData> studies,
            List<String> formatedPlotNames,
            List<String> formatedPlotHoverNames) {
        ticks = new ArrayList<>(capacity);
        annotations = new ArrayList<>(point_annotation_count);
        this.factor = factor;
        lotSize = lot_size;
        startTime = chartStartTime;
        initialStartTime = chartStartTime;
        // Sentinel extremes, so the first valid tick sets both bounds; fixEmptyRange turns
        // leftovers into 0 or a single-value range.
        maxPrice = Long.MIN_VALUE;
        minPrice = Long.MAX_VALUE;
        maxVolume = Long.MIN_VALUE;
        widestPrice = Long.MIN_VALUE;
        barLength = barDuration;
        period = 0;
        initialPeriod = 0;
        widthScaleFactor = scaleFactor;
        this.chartLabel = new SeriesSpec(chartLabel);

        this.priceRule = priceRule;
        this.studies = studies;

        if (studies != null) { studiesData = new StudiesData(); }
        legend = formatedPlotNames;

        tooltips = formatedPlotHoverNames;
    }

    public boolean canPan() {
        // Panning stops once the tick buffer is full, as well as when it is globally or locally
        // disabled.
        return panEnabled && active && ticks.size() < maxTicks;
    }

    /**
     * Cuts off the ticks of this chart at the given tick.
     *
     * @param firstTick the first tick of the chart this one is merged into, may be <c>null</c>
     * @param pan the pan object
     * @return the cut off chart, this chart if nothing has to be cut off or <c>null</c> on error
     */
    public final ChartData cutAt(TickData firstTick, TimeSeriesPan pan) {
        if (!pan.isPan()) {
            log.err("Chart data only backward and forward cuts are supported! " + pan);
            return null;
        }
        if (ticks.size() == 0) {
            log.err("Pan data is empty ! Nothing to cut off");
            return null;
        }
        if (firstTick == null) {
            return this;
        }

        long cutTime = firstTick.getTime();
        TickData lastTick = ticks.get(ticks.size() - 1);
        TickData startTick = ticks.get(0);
        // When every incoming tick is already older than the current first tick, there is no
        // overlap and nothing is cut.
        if (pan.isBackward() && lastTick.getTime() < cutTime) {
            return this;
        }
        if (!pan.isBackward() && startTick.getTime() > cutTime) {
            return this;
        }

        // MAX_VALUE marks that no tick qualified; it is checked below.
        int cutIndex = Integer.MAX_VALUE;
        if (pan.isBackward()) {
            // A backward pan keeps incoming ticks strictly older than cutTime, so the search runs
            // from the newest tick toward the oldest to find the last such index.
            for (int i = getTicks().size() - 1; i >= 0; i--) {
                TickData tick = getTicks().get(i);
                if (tick.hasTime() && tick.getTime() < cutTime) {
                    cutIndex = i;
                    break;
                }
            }
        } else {
            // A forward pan takes the first tick strictly newer than cutTime. That index is passed
            // as a cut-off to the backward-only constructor, which logs an error and returns an
            // empty chart.
            for (int i = 0; i < getTicks().size(); i++) {
                TickData tick = getTicks().get(i);
                if (tick.hasTime() && tick.getTime() > cutTime) {
                    cutIndex = i;
                    break;
                }
            }
        }

        if (cutIndex == Integer.MAX_VALUE) {
            log.err("Unable to merge incoming data due to tick time mismatch !");
            return null;
        }
        return new ChartData(this, cutIndex, pan);
    }

    public void deactivate() {
      active = false;
    }

    public long getFactorValue() {
        return factor;
    }

    public StudyData getStudy(int i) {
        return studies.get(i);
    }

    public final Object sizeOrNull(List<TickData> list){
        // Returns the boxed size, or null for a null list, for log output only.
        return list!=null ? list.size() : list;
    }

    public void logPanState() {
        log.debug("Can pan back: " + canPan() + " ticks:" + ticks.size() + " max:" + maxTicks);
    }

    public List<String> getLegend() {
        return legend;
    }

    /**
     * Merges the ticks, annotations and studies of a backward pan into the start of this chart.
     *
     * @param other the new chart data object to be copied
     * @param pan the pan object
     */
    public void mergePanBackward(ChartData other, TimeSeriesPan pan) {

        List<TickData> fetchTicks = other.getTicks();
        // An empty fetch, or one starting at the same time as this chart, means there is no older
        // data left, so panning back is disabled. A null tick list passes this check and fails
        // later.
        if (fetchTicks != null && fetchTicks.size() == 0 || BaseUtils.equalObjects(other.getStartTime(), getStartTime())) {
            active = false; // disable pan back
            log.warning("Incoming pan data is empty or duplicate! ticks: " + sizeOrNull(fetchTicks)
                    + " time in: " + other.getStartTime() + " current time:" + getStartTime());
            return;
        }

        if (pan == null || !pan.isBackward()) {
            log.err("Unable to process study chart pan! Not supported type:" + pan);
            return;
        }

        TickData lastIncomingTick = fetchTicks.get(fetchTicks.size() - 1);
        // the first current tick is null when this chart has no ticks
        TickData firstCurrentTick = ticks.isEmpty() ? null : ticks.get(0);
        // Both boundary ticks must carry a time, since cutAt compares times; the pan is switched
        // off otherwise so it is not retried.
        if (pan.isBackward() && (!lastIncomingTick.hasTime() ||  firstCurrentTick != null && !firstCurrentTick.hasTime()) ) {
            active = false;
            log.err("Unable to process study chart pan! Due to invalid tick times: last incoming:" + lastIncomingTick + " first current:" + firstCurrentTick );
            return;
        }

        // Trims the incoming ticks so that none overlaps the first tick already shown.
        ChartData cuttedOther = other.cutAt(firstCurrentTick, pan);
        if (cuttedOther == null || cuttedOther.getTicks().size()==0) {
            active = false;
            log.err("Unable to merge incoming data due to tick time mismatch !");
            return;
        }

        // update first time
        startTime = cuttedOther.getStartTime();

        // recalculate ranges
        maxPrice = TickMath.maxValid(maxPrice, cuttedOther.maxPrice);
        minPrice = TickMath.minValid(minPrice, cuttedOther.minPrice);
        widestPrice = TickMath.maxValid(widestPrice, cuttedOther.widestPrice);
        maxVolume = TickMath.maxValid(maxVolume, cuttedOther.maxVolume);

        // update period
        period += cuttedOther.period;

        // merge ticks
        ticks.addAll(0, cuttedOther.getTicks());

        // merge annotations
        annotations.addAll(0, cuttedOther.getAnnotationList());

        // merge studies
        if (studies != null) {
            for (StudyData study : studies) {
                study.updatePan(cuttedOther.getStudies(), pan);
            }
        }
    }

    /**
     * Copies tick data from another chart object into this chart. Adds new ticks to the chart or
     * changes the last tick in the chart, and merges the studies and annotations.
     *
     * @param other chart to copy from
     */
    public void mergeTicks(ChartData other) {
        List<TickData> newTicks = other.getTicks();
        List<StudyData> newStudies = other.getStudies();
        if (newTicks != null && newTicks.size() > 0) {
            List<TickData> ourTicks = getTicks();
            for (int i = 0; i < newTicks.size(); i++) {

                TickData pTick = newTicks.get(i);
                if (pTick.isInvalid()) {
                    CommonUtils2.logWarning("error tick notification recived");
                    continue;
                }

                boolean replace;
                boolean limitTicks = false;
                TickData lastTick;

                // The tick list is re-read on every pass because an earlier iteration may have
                // added or removed a tick.
                int count = ourTicks.size() - 1;
                lastTick = count >= 0 ? getTicks().get(count) : null;

                // update last tick or add new tick
                if (lastTick != null
                        && (BaseUtils.equalObjects(lastTick.getTime(), pTick.getTime()) || pTick.getTime() == Long.MAX_VALUE)) {
                    replace = true;
                } else {
                    // At the maxTicks limit the oldest tick is dropped before adding, so the size
                    // never grows past maxTicks. A maxTicks of 0 or less means no limit.
                    limitTicks = maxTicks > 0 && getTickCount() >= maxTicks;

                    // remove unused tick if buffer limit is reached
                    if (limitTicks) {
                        removeOldestTick();
                    }
                    addTick(pTick);
                    replace = false;
                }

                if (replace) {
                    // The incoming values are folded into the existing tick object, then
                    // re-applied so the ranges grow to include them.
                    lastTick.mergeFrom(pTick);
                    registerTick(lastTick, true);
                    if (log.extLogEnabled()){
                        log.debug("tick upd: " + lastTick);
                    }
                } else {
                    if (log.extLogEnabled()){
                        log.debug("tick add: " + pTick);
                    }
                }

                // merge studies
                if (getStudies() != null) {
                    if (replace) {
                        if (newStudies != null) {
                            for (StudyData study : getStudies()) {
                                study.updateLines(newStudies, i);
                            }
                        }
                    } else {
                        for (StudyData study : getStudies()) {
                            // limitTicks tells the studies that a leading value was dropped, so
                            // study lines stay aligned with the ticks.
                            study.mergeLines(newStudies, i, limitTicks);
                        }
                    }
                }

            }

            // annotations
            if (other.getAnnotationList().size() > 0) {
                // The annotation list is appended once per update, however many ticks it holds.
                for (AnnotationData a : other.getAnnotationList()) {
                    appendAnnotation(a);
                    log.log("Annotation added :" + a);
                }
            }
        }
    }

    /**
     * log on pan error: set inactive state for chart data.
     * @param msg error message
     */
    public void onPanError(String msg) {
        log.warning("onPanError() reason=" + msg + "; ticks: " + sizeOrNull(ticks));
        deactivate();
    }

    public ChartDataSource getPriceData() {
        return priceData;
    }

    public List<String> getTooltips() {
        return tooltips;
    }

    /**
     * Removes the oldest tick
     */
    public void removeOldestTick() {
        TickData tickToRemove = ticks.size() > 0 ? ticks.remove(0) : null;

        if (tickToRemove != null) {
            // Removing a tick can shrink the ranges, so they are recomputed if the tick lay on an
            // edge.
            applyTick(tickToRemove, false);
        }
    }

    public void setMaxTicks(int max) {
        maxTicks = max;
    }

    public int getTickCount() {
        return ticks.size();
    }

    public void setBarCountAndStart(int barCount, FixDateHolder startTime2) {
        initialBarCount = barCount;
        initialStartTime = startTime2;
    }

    public FixDateHolder getInitialStartTime() {
        return initialStartTime;
    }

    public int getInitialBarCount() {
        return initialBarCount;
    }

    @Override
    public long getMax() {
        return maxPrice;
    }

    public FixDateHolder getStartTime() {
        return startTime;
    }

    @Override
    public long getMin() {
        return minPrice;
    }

    public long getMinPrice() {
        return getMin();
    }

    public long getMaxPrice() {
        return getMax();
    }

    public PriceRule getPriceRule() {
        return priceRule;
    }

    public List<StudyData> getStudies() {
        return studies;
    }

    @Override
    public void setMax(long max) {
        maxPrice = max;
    }

    @Override
    public void setMin(long min) {
        minPrice = min;
    }

    public List<TickData> getTicks() {
        return ticks;
    }

    /**
     * Applies a single tick to the price range statistics (min, max, period).
     * @param tick tick to apply
     * @param inserted <c>true</c> if the tick is new otherwise this tick has been removed from the series.
     */
    public void applyTick(TickData tick, boolean inserted) {
        if (inserted) {
            // Only growth is handled here; a removed tick goes through the else branch.
            clampPriceRange(tick, this);

            // if the volume range is not defined use this
            if (!CommonUtils2.isZeroOrMaxLong(tick.getVolume())) {
                if (maxVolume < tick.getVolume()) {
                    maxVolume = tick.getVolume();
                }
            }

            if (tick.hasTime()) {
                long currentTime = tick.getTime();

                // period is measured from startTime and initialPeriod from initialStartTime. A
                // backward pan moves only startTime, so the two periods differ. Both start times
                // must be non-null for ticks that carry a time.
                long time = startTime.getTimeMillis();

                if (currentTime > time) {
                    period = Math.max(currentTime - time, period);
                }

                time = initialStartTime.getTimeMillis();

                if (currentTime > time) {
                    initialPeriod = Math.max(currentTime - time, initialPeriod);
                }
            }
        } else {

            // A full recompute is needed only if the removed tick held a current extreme.
            // MAX_VALUE fields never match, because isSameTime excludes them.
            boolean updateRange = isSameTime(tick.getHigh(), maxPrice)
                    || isSameTime(tick.getClose(), maxPrice)
                    || isSameTime(tick.getLow(), minPrice)
                    || isSameTime(tick.getClose(), minPrice)
                    || isSameTime(tick.getVolume(), maxVolume);

            // update range when on edge
            if (updateRange) {
                // widestPrice is not reset here. The ticks are still in the list, so
                // re-registering them rebuilds the ranges from what remains.
                maxPrice = Long.MIN_VALUE;
                minPrice = Long.MAX_VALUE;
                maxVolume = Long.MIN_VALUE;

                for (TickData t : ticks) {
                    // registerTick with replace set to true only re-applies the tick and does not
                    // add it again.
                    registerTick(t, true);
                }

                fixEmptyRange();
            }
        }
    }

    /**
     * Adjust price range to include values of tick.
     */
    public static void clampPriceRange(TickData tick, MinMaxAccessor data) {
        final long max = data.getMax();
        final long close = tick.getClose();

        long high = tick.getHigh();
        // The close is used for max only when the high is unusable (zero or MAX_VALUE) or not
        // above the max. The same fallback order applies for min: low, then close, then high.
        if (!CommonUtils2.isZeroOrMaxLong(high) && max < high) {
            data.setMax(high);
        } else if (!CommonUtils2.isZeroOrMaxLong(close) && max < close) {
            data.setMax(close);
        }

        final long min = data.getMin();
        final long low = tick.getLow();

        if (!CommonUtils2.isZeroOrMaxLong(low) && min > low) {
            data.setMin(low);
        } else if (!CommonUtils2.isZeroOrMaxLong(close) && min > close) {
            data.setMin(close);
        } else if (!CommonUtils2.isZeroOrMaxLong(high) && min > high) {
            data.setMin(high);
        }
    }

    /**
     * Adjust price range in case no valid price values were found
     */
    public void fixEmptyRange() {
        // Both bounds at their sentinels means no valid price was seen, so the range collapses to
        // 0..0. If only one bound is set, it is copied to the other.
        if (minPrice == Long.MAX_VALUE
                && maxPrice == Long.MIN_VALUE) {
            minPrice = 0;
            maxPrice = 0;
        } else if (minPrice == Long.MAX_VALUE) {
            minPrice = maxPrice;
        } else if (maxPrice == Long.MIN_VALUE) {
            maxPrice = minPrice;
        }
    }

    public ChartDataSource getVolumeData() {
        return volumeData;
    }

    public static boolean isSameTime(long time, long currentTime) {
        // MAX_VALUE marks a missing value, so it never counts as a match.
        return time != Long.MAX_VALUE && time == currentTime;
    }

    /**
     * a ChartDataSource base class
     */
    public abstract class SeriesBase implements ChartDataSource {

        /**
         * {@inheritDoc}
         */
        @Override
        public long getMinValue() {
            return initialPeriod;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getMaxValue() {
            return period;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FixDateHolder getFirstFixDate() {
            return startTime;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getEndTime() {
            return factor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Double getScaleFactor() {
            int count = size();

            // The percentage change from the first to the last series value. For example, 100 then
            // 110 gives 10.0. The result is null when empty, and the double division yields
            // Infinity or NaN if the first value is 0.
            Double res = count > 0 ? ((double) getTimeAt(count-1) / getTimeAt(0) - 1) * 100 : null;

            return res;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public AnnotationData getPointAt(int index) {
            return annotations.get(index);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FixDateHolder getLastFixDate() {
            return getInitialStartTime();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getOpenTime() {
            return barLength;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getCloseTime() {
            return lotSize;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<String> getLabels() {
            return getTooltips();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TickData getBar(int index) {
            return getTicks().get(index);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getVolume(int index) {
            return getTicks().get(index).getTime();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getDuration() {
            return widestPrice;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ChartType getChartType() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return annotations.size();
        }

        @Override
        public double getPriceRange() {
            return widthScaleFactor;
        }

        @Override
        public PriceRule getSettings() {
            return priceRule;
        }

        @Override
        public void setRange(long startPrice, long deltaPrice) {
            // nop
        }

        @Override
        public List<String> getNames() {
            return getLegend();
        }

        @Override
        public List<StudyLabel> getItems(int index, PriceRule priceRule) {
            return null;
        }

        @Override
        public int size() {
            return getTicks().size();
        }

        @Override
        public SeriesSpec getPriceInfo() {
            return null;
        }
    }

    /**
     * Accessors for the studies of the chart.
     */
    public class StudiesData {

        public int getStudyCount() {
            return getStudies().size();
        }

        public int getLineCount(int study) {
            return getStudy(study).getLineCount();
        }

        public String getStudyName(int index) {
            return getStudy(index).getStudyName();
        }

        public String getLineColor(int study, int line) {
            return getLine(study, line).getColor();
        }

        public int getLineWidth(int study, int line) {
            return getLine(study, line).getWidth();
        }

        public StudyLineData.StudyLineFormat getLineFormat(int study, int line) {
            return getLine(study, line).getFormat();
        }

        public StudyLineData.StudyLinePlacement getLinePlacement(int study, int line) {
            return getLine(study, line).getPlacement();
        }

        /**
         * Creates a series for a certain line in a certain study.
         *
         * @param study the study index
         * @param line the line index in the study
         * @return the series of the line
         */
        public ChartDataSource getLineSeries(final int study, final int line) {
            final StudyLineData slineData = getLine(study, line);
            int count = slineData.getValueCount();
            final List<TickData> backingArray = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final TickData tick = new TickData(slineData.getValue(i));
                backingArray.add(tick);
            }
            final long startTime = slineData.getMaxValue();
            final long periodLength = slineData.getMinValue();

            return new SeriesBase() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public long getStartTime() {
                    return startTime;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public long getPeriodLength() {
                    return periodLength;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public long getTimeAt(int index) {
                    return slineData.getValue(index);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public ChartType getChartType() {
                    return slineData.getFormat() == StudyLineData.StudyLineFormat.ZERO_BAR ? ChartType.ZBAR : ChartType.LINE;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public TickData getBar(int index) {
                    return backingArray.get(index);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public AnnotationData getPointAt(int index) {
                  // study has no annotations
                  return null;
                }

              /**
               * {@inheritDoc}
               */
              @Override
              public int getCount() {
                return 0;
              }
            };
        }

        /**
         * Retrieves the study line object for a certain line in a certain study.
         *
         * @param study the study index
         * @param line the line index in the study
         * @return the study line data object
         */
        public final StudyLineData getLine(int study, int line) {
            return getStudy(study).getLine(line);
        }

        /**
         * Builds the labels of all study lines at the given index.
         *
         * @param index the value index
         * @param itemPriceRule the price rule used to format the values
         * @return the labels
         */
        public List<StudyLabel> getLabels(int index, PriceRule itemPriceRule) {
            List<StudyData> allStudies = getStudies();
            List<StudyLabel> result = new ArrayList<>();

            for (StudyData studyData : allStudies) {
                String studyColor = studyData.getColor();
                int lineCount = studyData.getLineCount();
                for (int lineNr = 0; lineNr < lineCount; lineNr++) {
                    StudyLineData lineData = studyData.getLine(lineNr);
                    if (index < lineData.getValueCount()) {
                      Integer tickFactor = lineData.getTickFactor();
                      // A line without its own tick factor uses 100.
                      long tickSize = tickFactor == null ? 100L : tickFactor.longValue();
                      long value = lineData.getValue(index);
                      // MAX_VALUE marks a missing study value, so no label is made for it.
                      if (value != Long.MAX_VALUE) {
                          // build item
                          String formattedValue = itemPriceRule.format(value, tickSize);
                          String m = lineData.getColor();
                          // The line colour overrides the study colour when it is set.
                          int color = StudyLabel.parseColor(m == null ? studyColor : m);
                          String name = lineData.getName().toUpperCase();
                          result.add(new StudyLabel(name, formattedValue, color));
                      }
                    }
                }
            }

            return result;
        }
    }

    /**
     * label of a study line value
     */
    public static class StudyLabel {

      /** the study name. */
      public final String name;
      /** the study label value. */
      public final String text;
      /** the study color code. */
      public final int color;
      /** the width */
      public final int width;
      /** the style */
      public final int style;


      public StudyLabel(String studyName, String text, int colorCode) {
        this(studyName, text, colorCode, 0, 0);
      }

      /**
       * Creates a study label item
       *
       * @param name study name
       * @param text study label
       * @param colorCode color code
       * @param width the width
       * @param style the style
       */
      public StudyLabel(String name, String text, int colorCode, int width, int style) {
        this.name = name;
        // Label text is always stored upper-cased; a null text throws here.
        this.text = text.toUpperCase();
        this.color = colorCode;
        this.width = width;
        this.style = style;
      }

      /**
       * Extracts a color out of a hexadecimal string.
       *
       * @param c the hexadecimal string
       * @return the extracted color or -1
       */
      public static int parseColor(String c) {
        int r;

        if (c != null) {
            try {
                int index = (c.startsWith("#") ? 1 : 0);
                // The alpha byte is forced to opaque. For example, "#00ff00" gives 0xff00ff00. An
                // unparsable string gives -1.
                r = 0xff000000|Integer.parseInt(c.substring(index), 16);
            } catch (@SuppressWarnings("unused") NumberFormatException e) {
                r = -1;
            }
        } else {
            r = -1;
        }

        return r;
      }

      /**
       * @return the name
       */
      public String getName() {
        return name;
      }

      /**
       * @return the text
       */
      public String getText() {
        return text;
      }

      /**
       * @return the color
       */
      public int getColor() {
        return color;
      }

      /**
         * @return the width
         */
        public int getWidth() {
            return width;
        }

        /**
         * @return the style
         */
        public int getStyle() {
            return style;
        }

    }
}
