package history;

import utils.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a study: its look and its values, one value per chart tick. Long.MAX_VALUE marks a
 * tick without a study value.
 */
public class StudyLineData implements Provider<StudyLineData> {

    public enum StudyLineFormat {
        LINE, ZERO_BAR
    }

    public enum StudyLinePlacement {
        SAME_CHART(0), SEPARATE_CHART(1);

        private final int m_id;

        StudyLinePlacement(int id) {
            m_id = id;
        }

        public int id() {
            return m_id;
        }
    }

    public final String lineId;
    public final String name;
    public final String color;
    public final int width;
    public final StudyLineFormat format;
    public final StudyLinePlacement placement;
    public final Integer tickFactor;
    public final List<StudyPoint> values = new ArrayList<StudyPoint>();

    public StudyLineData(String lineId, String name, String color, int width, StudyLineFormat format, StudyLinePlacement placement, Integer tickFactor) {
        this.lineId = lineId;
        this.name = name;
        this.color = color;
        this.width = width;
        this.format = format;
        this.placement = placement;
        this.tickFactor = tickFactor;
    }

    /**
     * Copies the line with the first count values; only a backward pan cut keeps the values, as
     * the chart keeps its first ticks on such a cut.
     */
    public StudyLineData(StudyLineData a, int count, TimeSeriesPan pan) {
        this(a.lineId, a.name, a.color, a.width, a.format, a.placement, a.tickFactor);
        if (pan != null && pan.isBackward()) {
            int n = Math.min(count, a.values.size());
            for (int i = 0; i < n; i++) {
                values.add(a.values.get(i).get());
            }
        }
    }

    @Override
    public StudyLineData get() {
        return new StudyLineData(this, values.size(), TimeSeriesPan.BACKWARD);
    }

    /**
     * Appends the value of the other line at the given index for a new chart tick; a missing value
     * is appended as Long.MAX_VALUE. When the chart dropped its oldest tick, the oldest value goes
     * too.
     */
    public void mergeLine(StudyLineData other, int index, boolean limit) {
        if (limit && !values.isEmpty()) {
            values.remove(0);
        }
        values.add(pointAt(other, index));
    }

    /**
     * Replaces the last value by the value of the other line at the given index, for an updated
     * chart tick.
     */
    public void updateLine(StudyLineData other, int index) {
        if (values.isEmpty()) {
            values.add(pointAt(other, index));
        } else {
            values.set(values.size() - 1, pointAt(other, index));
        }
    }

    /**
     * Puts the values of a backward pan in front of the current ones.
     */
    public void mergePan(StudyLineData other, TimeSeriesPan pan) {
        if (pan != null && pan.isBackward()) {
            List<StudyPoint> older = new ArrayList<StudyPoint>(other.values.size());
            for (StudyPoint p : other.values) {
                older.add(p.get());
            }
            values.addAll(0, older);
        }
    }

    private static StudyPoint pointAt(StudyLineData other, int index) {
        return other != null && index < other.values.size() ? other.values.get(index).get() : new StudyPoint(Long.MAX_VALUE, null);
    }

    public int getValueCount() {
        return values.size();
    }

    public long getValue(int i) {
        return values.get(i).getValue();
    }

    /**
     * The highest value, missing values left out; Long.MIN_VALUE when there is none.
     */
    public long getMaxValue() {
        long max = Long.MIN_VALUE;
        for (StudyPoint p : values) {
            if (p.value != Long.MAX_VALUE && p.value > max) {
                max = p.value;
            }
        }
        return max;
    }

    /**
     * The lowest value, missing values left out; Long.MAX_VALUE when there is none.
     */
    public long getMinValue() {
        long min = Long.MAX_VALUE;
        for (StudyPoint p : values) {
            if (p.value < min) {
                min = p.value;
            }
        }
        return min;
    }

    public String getLineId() {
        return lineId;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public StudyLineFormat getFormat() {
        return format;
    }

    public StudyLinePlacement getPlacement() {
        return placement;
    }

    public Integer getTickFactor() {
        return tickFactor;
    }

    @Override
    public String toString() {
        return "StudyLineData [id=" + lineId + ", name=" + name + ", values=" + values.size() + "]";
    }
}
