/*
 * Holds one tick's open, close, high, low, volume and time as longs, with Long.MAX_VALUE marking a
 * field that has not been set. Fields are filled by key through setField or overlaid from another
 * tick through mergeFrom, which skips unset incoming fields, and get returns a copy built the same
 * way, time included.
 */
package app.chart.model;

import app.text.CommonUtils2;
import utils.Logger;
import utils.Provider;

public class TickData
implements Provider<TickData> {
    public static final Logger log = new Logger("35=w TickData: ");
    public long open = Long.MAX_VALUE;
    public long close = Long.MAX_VALUE;
    public long high = Long.MAX_VALUE;
    public long low = Long.MAX_VALUE;
    public long volume = Long.MAX_VALUE;
    public long time = Long.MAX_VALUE;
    public String source = null;

    /**
     * Sets high to the argument and low to 0, leaving other fields unset, so isComplete stays
     * false until open and close are set.
     */
    public TickData(long i) {
        this.high = i;
        this.low = 0L;
    }

    public void setField(String key, long value) {
        // Keys are checked independently, and an unknown key changes nothing.
        if ("%o".equals(key)) {
            this.open = value;
        }
        if ("%c".equals(key)) {
            this.close = value;
        }
        if ("%h".equals(key)) {
            this.high = value;
        }
        if ("%l".equals(key)) {
            this.low = value;
        }
        if ("%v".equals(key)) {
            this.volume = value;
        }
        if ("%t".equals(key)) {
            this.time = value;
        }
    }

    public boolean hasTime() {
        return this.time != -1L && this.time != Long.MAX_VALUE;
    }

    public boolean isComplete() {
        // Volume and time are not required for a tick to count as complete.
        return this.open != Long.MAX_VALUE && this.close != Long.MAX_VALUE && this.high != Long.MAX_VALUE && this.low != Long.MAX_VALUE;
    }

    public boolean isInvalid() {
        return CommonUtils2.isNotEmpty(this.source) || this.time == -1L;
    }

    public long getHigh() {
        return this.high;
    }

    public long getLow() {
        return this.low;
    }

    public long getTime() {
        return this.time;
    }

    public long getOpen() {
        return this.open;
    }

    public long getClose() {
        return this.close;
    }

    public long getVolume() {
        return this.volume;
    }

    // Long.MAX_VALUE marks an unset value, which keeps the current one.
    public static long selectValue(long current, long incoming) {
        if (incoming != Long.MAX_VALUE) {
            return incoming;
        }
        return current;
    }

    public void mergeFrom(TickData incoming) {
        this.open = TickData.selectValue(this.open, incoming.getOpen());
        this.close = TickData.selectValue(this.close, incoming.getClose());
        this.high = TickData.selectValue(this.high, incoming.getHigh());
        this.low = TickData.selectValue(this.low, incoming.getLow());
        this.volume = TickData.selectValue(this.volume, incoming.getVolume());
        // time is never assigned here; differing set times only log an error, and the price and
        // volume fields are still overwritten.
        if (!(incoming.getTime() == Long.MAX_VALUE || this.time == Long.MAX_VALUE || incoming.getTime() == this.time)) {
            log.err("Attempt to merge different ticks! current time:" + this.time + " incoming:" + incoming.getTime());
        }
    }

    public TickData(TickData data) {
        this.mergeFrom(data);
        // The copy takes time directly because mergeFrom never assigns it; fields start at
        // Long.MAX_VALUE so only set values come across, and source is not copied.
        this.time = data.time;
    }

    public TickData() {
    }

    @Override
    public TickData get() {
        return new TickData(this);
    }

    @Override
    public String toString() {
        return "Tick: open=" + this.open + " close=" + this.close + " high=" + this.high + " low=" + this.low + " vol=" + this.volume + " time=" + this.time;
    }
}
