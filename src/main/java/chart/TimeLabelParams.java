/*
 * Builds the time-axis labels for a chart's data source. The constructor reads the first and last
 * dates and the span from the source and picks a current interval with forDuration. buildLabels
 * then resets the date range and fills the shared label list: optional today and horizon markers,
 * then broader intervals down to the current one, then up to two denser ones. addLabels walks
 * backwards from the end date one interval unit at a time, maps each date to a bar index with
 * indexAfter, and for short bars adds labels past the data end through addExtendedLabels.
 */
package chart;

import app.chart.model.BarPeriod;
import app.chart.model.CalendarFormat;
import app.chart.model.ChartDataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeLabelParams {
	public final ChartDataSource timeSeries;
	public final List<LabelData> labels = new ArrayList<>();
	public final boolean extended;
	/**
	 * Set by initialize; buildLabels stops at this interval and marks its labels NORMAL.
	 */
	public LabelInterval currentInterval;
	public Date startDate;
	public Date endDate;
	public Date dataEndDate;
	public String todayText;
	public String horizonText;
	public boolean spansDays = false;

	public TimeLabelParams(ChartDataSource data) {
		this(data, false);
	}

	public TimeLabelParams(ChartDataSource data, boolean extended) {
		timeSeries = data;
		this.extended = extended;
		initialize(extended);
	}

	/**
	 * Moves the date one unit: first by the unit's millisecond length, then, when the unit has a
	 * positive month count, by that many calendar months as well. The passed calendar is
	 * overwritten.
	 */
	public static Date shiftDate(Calendar tempCalendar, Date date, BarPeriod unit, boolean right) {
		long unitMillis = unit.getMillis();
		tempCalendar.setTimeInMillis(date.getTime() + (right ? unitMillis : -unitMillis));
		int months;
		if ((months = unit.getMonths()) > 0)
			tempCalendar.add(Calendar.MONTH, right ? months : -months);
		return tempCalendar.getTime();
	}

	public final void addExtendedLabels(Calendar tempCalendar, LabelInterval interval, BarPeriod unit, Date date,
			long limit, long time) {
		// The open time is read as seconds and converted to milliseconds to give one bar's length.
		long barMs = timeSeries.getOpenTime() * 1000L;
		// Labels continue until 6 h 30 min (23,400,000 ms) after the last data date.
		final long preEndDate = dataEndDate.getTime() + 1000 * 3600 * 6 + 1000 * 60 * 30;
		int count = 0, lastIndex = timeSeries.size() - 1;
		Date temp = date;
		while (time < preEndDate) {
			// The count of bars elapsed since limit is added to the last data index, so these
			// labels sit past the data. For example, 5-minute bars (300,000 ms), time minus limit
			// 900,000 and 100 bars give 3 + 99 = 102.
			int index = (int) ((time - limit) / barMs);
			String label = interval.format(temp, tempCalendar);
			labels.add(new LabelData(index + lastIndex, label, true, LabelType.NORMAL));
			temp = shiftDate(tempCalendar, temp, unit, true);
			time = temp.getTime();
			// At most 50 forward labels are added.
			if (++count == 50)
				break;
		}
	}

	public final void addLabels(Calendar tempCalendar, LabelInterval interval, LabelType labelType) {
		final long startTime = startDate.getTime(), endTime = endDate.getTime();
		final BarPeriod unit = LabelInterval.unitOf(interval);
		Date date = unit.truncate(endDate, tempCalendar).getTime();
		long time = date.getTime();
		// If truncation leaves the date after endTime, step back one unit so the first candidate
		// lies within the range.
		if (time > endTime) {
			date = shiftDate(tempCalendar, date, unit, false);
			time = date.getTime();
		}
		// Each found index becomes the next search bound, so the walk moves backwards through the
		// series.
		int lastIndex = timeSeries.size();
		for (int count = 0; time >= startTime; ) {
			int index = indexAfter(date, lastIndex);
			if (index == -1)
				break;
			// Skips a date that maps to the same bar as the previous label; in extended mode it
			// also skips bar 0.
			if (lastIndex - index > 0 && (!extended || index > 0)) {
				String label = interval.format(date, tempCalendar);
				labels.add(new LabelData(index, label, false, labelType));
			}
			date = shiftDate(tempCalendar, date, unit, false);
			time = date.getTime();
			if (++count == 50)
				break;
			lastIndex = index;
		}
		// Forward labels are added only when not extended and both the source's minimum value and
		// the unit's length are at most one day. They start at the first unit boundary at or after
		// endTime.
		if (!extended) {
			final long volume = timeSeries.getMinValue();
			long barMs = unit.getMillis();
			if (isWithinDay(volume) && isWithinDay(barMs)) {
				date = unit.truncate(endDate, tempCalendar).getTime();
				time = date.getTime();
				if (time < endTime) {
					date = shiftDate(tempCalendar, date, unit, true);
					time = date.getTime();
				}
				addExtendedLabels(tempCalendar, interval, unit, date, endTime, time);
			}
		}
	}

	public void setLabelTexts(String todayText, String horizonText) {
		this.todayText = todayText;
		this.horizonText = horizonText;
	}

	/**
	 * Scans forward from lastIndex for the first bar value at or above x and returns the nearer of
	 * that bar and the one before it. With values 100 and 200, x = 160 gives the 200 bar (60 >
	 * 40), while x = 150 ties and gives the earlier bar. It returns lastIndex when that bar
	 * already reaches x, and -1 when x is beyond every bar.
	 */
	public int findIndex(long x, int lastIndex) {
		long lastVolume = 0;
		for (int index = lastIndex; index < timeSeries.size(); ++index) {
			long volume = timeSeries.getVolume(index);
			if (x <= volume) {
				if (index == lastIndex)
					return index;
				return x - lastVolume > volume - x ? index : index - 1;
			}
			lastVolume = volume;
		}
		return -1;
	}

	/**
	 * Searches down from min(size − 1, index) for a bar whose value is at or below the time and
	 * returns the bar after it, but only if that bar exists. With values 10, 20, 30, time 25
	 * returns 2, and time 35 also returns 2 because bar 2 has no successor. It returns -1 when no
	 * bar qualifies.
	 */
	public final int indexAfter(Date date, int index) {
		long time = date.getTime();
		int lastIndex = timeSeries.size();
		index = Math.min(lastIndex - 1, index);
		while (index >= 0) {
			if (timeSeries.getVolume(index) <= time && index + 1 < lastIndex)
				return index + 1;
			index--;
		}
		return -1;
	}

	public LabelData getLabel(int index) {
		return labels.get(index);
	}

	public int getLabelCount() {
		return labels.size();
	}

	/**
	 * endDate is the start plus the source's maximum value, and the interval comes from its
	 * minimum value. spansDays is computed only when not raw and the unit has neither months nor
	 * days.
	 */
	public final void initialize(boolean raw) {
		startDate = timeSeries.getFirstFixDate().getDate();
		dataEndDate = timeSeries.getLastFixDate().getDate();
		endDate = new Date(startDate.getTime() + timeSeries.getMaxValue());
		currentInterval = LabelInterval.forDuration(timeSeries.getMinValue(), raw);
		BarPeriod unit = LabelInterval.unitOf(currentInterval);
		spansDays = !raw && unit.getMonths() == 0 && unit.getDays() == 0 && computeSpansDays();
	}

	/**
	 * Build labels sequence for the specified intervals, start and end dates (based on bar volume as UNIX date).
	 *
	 * @param labelIntervals - supported intervals sequence.
	 * @param startDate      - start date (UNIX time)
	 * @param endDate        - end date (UNIX time);
	 * @param paintToday     - if true, no dense labels are added.
	 */
	public void buildLabels(LabelInterval[] labelIntervals, long startDate, long endDate, boolean paintToday) {
		this.startDate = new Date(startDate);
		this.endDate = new Date(endDate);
		// Labels from any earlier call are discarded, so each call rebuilds the whole list.
		labels.clear();
		Calendar tempCalendar = Calendar.getInstance();
		// The today marker is placed at the bar after the truncated end date. The horizon mirrors
		// the span from the start bar: today 80 and start 50 give 80 + 30 − 1 = 109. If indexAfter
		// finds no bar, its -1 flows into these indexes.
		if (todayText != null) {
			BarPeriod unit = LabelInterval.unitOf(labelIntervals[0]);
			int lastIndex = timeSeries.size();
			int todayIndex = indexAfter(unit.truncate(this.endDate, tempCalendar).getTime(), lastIndex);
			labels.add(new LabelData(todayIndex, todayText, false, LabelType.TODAY));
			int todayPos = indexAfter(unit.truncate(this.startDate, tempCalendar).getTime(), lastIndex);
			int horizonIndex = todayIndex + (todayIndex - todayPos) - 1;
			labels.add(new LabelData(horizonIndex, horizonText, false, LabelType.HORIZON));
		}
		BarPeriod lastUnit = null;
		int intervalIndex = labelIntervals.length - 1;
		// Walks from the broadest interval towards the finer ones. An interval adds labels only if
		// it is the current one, the first entry, or its unit differs from the next finer entry,
		// so MONTH and QUARTER, both weekly, add labels once.
		for (; intervalIndex >= 0; intervalIndex--) {
			LabelInterval presentInterval = labelIntervals[intervalIndex];
			BarPeriod barVolume = LabelInterval.unitOf(presentInterval);
			final boolean foundMapping = (presentInterval == currentInterval);
			if (foundMapping || intervalIndex == 0 || LabelInterval.unitOf(labelIntervals[intervalIndex - 1]) != barVolume)
				addLabels(tempCalendar, presentInterval, (foundMapping ? LabelType.NORMAL : LabelType.BROAD));
			if (foundMapping) {
				break;
			}
			lastUnit = barVolume;
		}
		// No dense labels are added when the current interval was first, was not found (index -1),
		// or the build is extended or painting today.
		if (intervalIndex <= 0 || extended || paintToday)
			return;
		// Adds up to two finer intervals below the current one as DENSE labels.
		for (int count = 0; count < 2; ) {
			if (--intervalIndex < 0)
				break;
			addLabels(tempCalendar, labelIntervals[intervalIndex], LabelType.DENSE);
			count++;
		}
	}

	public boolean isCalendarBased() {
		return LabelInterval.unitOf(currentInterval).isCalendarBased();
	}

	/**
	 * Compares the day, month and year of the start date with the last bar's time in the default
	 * calendar; fewer than two bars gives false.
	 */
	public final boolean computeSpansDays() {
		if (timeSeries.size() < 2)
			return false;
		Calendar start = Calendar.getInstance();
		start.setTime(startDate);
		Calendar end = Calendar.getInstance();
		end.setTime(new Date(getTimeAt(timeSeries.size() - 1)));
		return start.get(Calendar.DAY_OF_MONTH) != end.get(Calendar.DAY_OF_MONTH)
				|| start.get(Calendar.MONTH) != end.get(Calendar.MONTH)
				|| start.get(Calendar.YEAR) != end.get(Calendar.YEAR);
	}

	public boolean isSpansDays() {
		return spansDays;
	}

	public long getTimeAt(int index) {
		return timeSeries.getVolume(index);
	}

	/**
	 * One day is 86,400,000 ms; the bound is inclusive.
	 */
	public static boolean isWithinDay(long time) {
		return time <= 1000L * 3600 * 24;
	}

	public enum LabelType {
		BROAD, NORMAL, DENSE, TODAY, HORIZON
	}

	public static class LabelInterval {
		/**
		 * buildLabels compares intervals by identity, so RAW and MONTH_WEEK stay distinct even
		 * though they share unit and format.
		 */
		public final static LabelInterval RAW = new LabelInterval(BarPeriod.DAILY, CalendarFormat.monthDay),
				SECOND = new LabelInterval(BarPeriod.FIVE_MINUTE, CalendarFormat.hourMinute), // SEC: 5
				MINUTE = new LabelInterval(BarPeriod.FIFTEEN_MINUTE, CalendarFormat.hourMinute), // MINUTE: 15
				HOUR = new LabelInterval(BarPeriod.THIRTY_MINUTE, CalendarFormat.hourMinute), // HOUR: 30
				HALF_DAY = new LabelInterval(BarPeriod.ONE_HOUR, CalendarFormat.hourMinute), // 12 HOUR: 1
				QUARTER_DAY = new LabelInterval(BarPeriod.TWO_HOUR, CalendarFormat.hourMinute), // QUARTER DAY: 2
				DAY = new LabelInterval(BarPeriod.THREE_HOUR, CalendarFormat.hourMinute), // DAY: 3
				DAY_2 = new LabelInterval(BarPeriod.FOUR_HOUR, CalendarFormat.hourMinute),
				WEEK = new LabelInterval(BarPeriod.SIX_HOUR, CalendarFormat.hourMinute), // WEEK: 6
				WEEK_2 = new LabelInterval(BarPeriod.TWELVE_HOUR, CalendarFormat.hourMinute), // WEEK: 12
				MONTH_WEEK = new LabelInterval(BarPeriod.DAILY, CalendarFormat.monthDay), // MONTH: DAY
				MONTH = new LabelInterval(BarPeriod.WEEKLY, CalendarFormat.monthDay), // MONTH: 7
				QUARTER = new LabelInterval(BarPeriod.WEEKLY, CalendarFormat.monthDay), // QUARTER: WEEK
				HALF_YEAR = new LabelInterval(BarPeriod.MONTHLY, CalendarFormat.yearMonth), // HALF YEAR: MONTH
				YEAR = new LabelInterval(BarPeriod.QUARTERLY, CalendarFormat.yearMonth), // YEAR: QUARTER
				YEAR_2 = new LabelInterval(BarPeriod.SEMIANNUAL, CalendarFormat.yearMonth); // 2 YEARS: HALF YEAR
		/**
		 * Each array runs from finest to broadest, the order buildLabels relies on when it walks
		 * from the end.
		 */
		public static final LabelInterval[] ALL = {SECOND, MINUTE, HOUR, HALF_DAY, QUARTER_DAY, DAY, DAY_2,
				WEEK, WEEK_2, MONTH_WEEK, MONTH, QUARTER, HALF_YEAR, YEAR, YEAR_2},
				FROM_WEEK = {WEEK, WEEK_2, MONTH_WEEK, MONTH, QUARTER, HALF_YEAR, YEAR, YEAR_2},
				FROM_MONTH = {MONTH_WEEK, MONTH, QUARTER, HALF_YEAR, YEAR, YEAR_2},
				INTRADAY = {SECOND, MINUTE, HOUR, HALF_DAY, QUARTER_DAY, DAY, DAY_2, WEEK, WEEK_2};
		public final BarPeriod unit;
		public final CalendarFormat formatter;

		public LabelInterval(BarPeriod unit, CalendarFormat format) {
			this.unit = unit;
			formatter = format;
		}

		public static BarPeriod unitOf(LabelInterval interval) {
			return interval.unit;
		}

		/**
		 * Picks the first threshold the span fits under; for example, three days (259,200,000 ms)
		 * exceeds two days but not four, giving DAY. Raw mode always gives RAW.
		 */
		public static LabelInterval forDuration(long s, boolean raw) {
			if (raw)
				return RAW;
			if (s <= 90 * 60000) // MINUTE
				return LabelInterval.MINUTE;
			if (isWithinDay(s)) // HOUR: 24
				return LabelInterval.HOUR;
			if (s <= 1000L * 3600 * 24 * 2)
				return LabelInterval.HALF_DAY;
			if (s <= 1000L * 3600 * 24 * 4) // DAY: 96
				return LabelInterval.DAY;
			if (s <= 1000L * 3600 * 24 * 7) // MONTH: 7
				return LabelInterval.MONTH_WEEK;
			if (s <= 1000L * 3600 * 24 * 31) // MONTH: 31
				return LabelInterval.MONTH;
			if (s <= 1000L * 3600 * 24 * 93) // QUARTER: 13
				return LabelInterval.QUARTER;
			if (s <= 1000L * 3600 * 24 * 366) // HALF YEAR: 6
				return LabelInterval.HALF_YEAR;
			if (s <= 1000L * 3600 * 24 * 732) // YEAR: 12
				return LabelInterval.YEAR;
			// 2 YEARS: 24
			return YEAR_2;
		}

		/**
		 * Overwrites the passed calendar's time before formatting.
		 */
		public String format(Date date, Calendar calendar) {
			calendar.setTime(date);
			return formatter.format(calendar);
		}
	}

	/**
	 * The index can lie past the last bar for extended labels, or be -1 for today and horizon
	 * markers when no bar matched.
	 */
	public static class LabelData {
		public final boolean extended;
		public final int index;
		public final String text;
		public final LabelType labelType;

		public LabelData(int index, String label, boolean extended, LabelType labelType) {
			this.index = index;
			text = label;
			this.extended = extended;
			this.labelType = labelType;
		}

		public boolean isExtended() {
			return extended;
		}

		public int getIndex() {
			return index;
		}

		public String getText() {
			return text;
		}

		public LabelType getLabelType() {
			return labelType;
		}

		@Override
		public String toString() {
			return "LabelData{" + "index=" + index + ", label='" + text + '\'' + ", extended=" + extended
					+ ", labelType=" + labelType + '}';
		}
	}
}
