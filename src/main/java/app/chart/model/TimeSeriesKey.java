/*
 * Identifies one chart time series by a single string key built from the contract's unique key,
 * label, period, path, reversal flag, tags and pan settings, and equals and hashCode use only that
 * key. The public convenience constructors expand the path through HistoryPaths and build the key
 * with buildKey before the last constructor stores the fields. The with... methods return new
 * instances with a rebuilt key. Only revision and sequence are non-final, and neither is part of
 * the key.
 */
package app.chart.model;

import app.contract3.ComboContract;
import app.text.CommonUtils2;
import history.HistoryPaths;
import history.TimeSeriesPan;

import java.util.List;

public class TimeSeriesKey {

	public final ComboContract dataSource;
	public final String path;
	public final ChartType mode;
	public final String label;
	public final Boolean reversed;
	public final List<String> tags;
	public final String period; // or bars
	public final String key;
	public final String[] extraArgs;
	public final String[] defaultArgs;
	/**
	 * Not part of the key, so changing it leaves equals and hashCode unaffected.
	 */
	public int revision;
	public final Boolean panEnabled;
	public final TimeSeriesPan pan;
	public int sequence;
    

	public TimeSeriesKey(ComboContract ds, String path, String label, Boolean panEnabled) {
		// The short form uses LINE mode, empty arg arrays and no period, tags, reversal or pan,
		// and passes path through unchanged without buildPath; note that panEnabled precedes label
		// in the target constructor.
		this(ds, path, panEnabled, label, null, null, ChartType.LINE, new String[]{}, new String[]{}, null, null);
	}
	
	public TimeSeriesKey( //
			ComboContract ds,
			String path, //
			String label, //
			String period, //
			ChartType mode, //
			String[] extraArgs, //
			String[] defaultArgs, //
            List<String> tags, //
            Boolean reversed, //
            Boolean panEnabled, //
			TimeSeriesPan pan) {
		this(ds, HistoryPaths.buildPath(path, ChartType.isExtended(mode), extraArgs, defaultArgs), panEnabled, label, reversed, period, mode, extraArgs, defaultArgs, tags, pan);
	}
	
	public String[] getDefaultArgs() {
		return defaultArgs;
	}

	public TimeSeriesKey(ComboContract ds, String path, Boolean panEnabled, String label, Boolean reversed, String period, ChartType mode, String[] extraArgs,
			String[] defaultArgs, List<String> tags, TimeSeriesPan pan) {
		// The key uses the raw pan argument: a null pan appends nothing, whereas an explicit
		// TimeSeriesPan.NONE appends its string form, even though both end up stored as NONE.
		this(ds, path, panEnabled, label, reversed, period, mode, extraArgs, defaultArgs, tags, buildKey(ds, path, label, period, reversed, tags, panEnabled, pan), pan);
	}

	public TimeSeriesKey(ComboContract ds, String path, Boolean panEnabled, String label, Boolean reversed, String period, ChartType mode, String[] extraArgs,
			String[] defaultArgs, List<String> tags, String key, TimeSeriesPan pan) {
		this.dataSource = ds;
		this.path = path;
		this.label = label;
		this.period = period;
		this.reversed = reversed;
		this.extraArgs = extraArgs;
		this.defaultArgs = defaultArgs;
		this.tags = tags;
		this.mode = mode;
		this.key = key;
		this.panEnabled = panEnabled;
		// Normalising null to NONE lets toString call pan.isPan() without a null check.
		this.pan = pan == null ? TimeSeriesPan.NONE : pan;
	}
	
	public String getPeriod() {
		return period;
	}
	
	public ChartType getMode() {
		return mode;
	}

	public ChartType getChartType() {
		return getMode();
	}

	public String getBarSize() {
		return getPeriod();
	}

	public String getTimePeriod() {
		return getLabel();
	}

	public TimeSeriesKey withChartType(ChartType newMode, String newLabel, String newPath, String[] newArgs) {
		return withMode(newMode, newLabel, newPath, newArgs);
	}

	public ComboContract getDataSource() {
		return dataSource;
	}

	public TimeSeriesKey withMode(ChartType newMode, String newLabel, String newPath, String[] newArgs) {
		// The new path is rebuilt from newPath and newArgs, but the current defaultArgs, period,
		// tags and pan are kept.
		String newPath2 = HistoryPaths.buildPath(newPath, ChartType.isExtended(newMode), newArgs, defaultArgs);
		String newKey = buildKey(dataSource, newPath2, newLabel, period, reversed, tags, panEnabled, pan);
		return new TimeSeriesKey(dataSource, newPath2, panEnabled, newLabel, reversed, period, newMode, newArgs, defaultArgs, tags, newKey, pan);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass())
			return false;
		TimeSeriesKey other = (TimeSeriesKey) obj;
		// Mode, extraArgs and defaultArgs affect equality only through the path, because buildKey
		// never sees them directly.
		return CommonUtils2.equalStrings(key, other.key);
	}

	public TimeSeriesKey withLabelAndPeriod(String t3, String t2, TimeSeriesPan tpan) {
		// Path, mode and args are kept, while label, period and pan are replaced; a null tpan is
		// stored as NONE.
		String newKey = buildKey(dataSource, path, t3, t2, reversed, tags, panEnabled, tpan);
		return new TimeSeriesKey(dataSource, path, panEnabled, t3, reversed, t2, mode, extraArgs, defaultArgs, tags, newKey, tpan);
	}

	public String getPath() {
		return path;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	public String resolveLabel() {
		return label != null ? label : period != null ? period : null;
	}

	public String resolveLabelWithBars() {
		// With a null label and a period of "5 mins", this returns "5 mins bars".
		return label != null ? label : period != null ? period + " bars" : null;
	}

	public String[] getExtraArgs() {
		return extraArgs;
	}

	public boolean isBidAsk() {
		return path.contains("#YIELD_BID_ASK") || path.contains("#BID_ASK");
	}

	public String getKey() {
		return key;
	}
	
	
	@Override
	public String toString() {
		return "TimeSeriesKey[key=" + key + (pan.isPan() ? "; pan=" + pan : "") + "]";
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public Boolean getReversed() {
		return reversed;
	}

	public TimeSeriesPan getPan() {
		return pan;
	}

	public List<String> getTags() {
		return tags;
	}

	public static String buildKey(ComboContract contract, String path, String t3, String period, Boolean reversed, List<String> tags, Boolean panEnabled,
			TimeSeriesPan pan) {
		StringBuilder k = new StringBuilder();
		// The contract must be non-null, because getUniqueKey is called before any check.
		String uName = contract.getUniqueKey();
		// With no unique key, or with neither label nor period, the key is the empty string, so
		// all such series compare equal. Example: uName "C1", label null, period "1 day", path
		// "p", not reversed, no tags, pan off and pan null give "C1::1 day:p:-:fx_p_off".
		if (uName != null && (t3 != null || period != null)) {
			k.append(uName).append(":").append(t3 != null ? t3 : "").append(":").append(period != null ? period : "").append(":").append(path).append(":")
					.append(reversed != null && reversed ? '+' : '-').append(":");
			if (tags != null) {
				for (String s : tags) {
					// Each tag ends with ';', so tag order changes the key.
					k.append(s).append(";");
				}
			}
			// A null panEnabled counts as off.
			k.append(panEnabled != null && panEnabled ? "fx_p_on" : "fx_p_off");
			if (pan != null)
				k.append(pan);
		}

		return k.toString();
	}

	public String getLabel() {
		return label;
	}

	public int getRevision() {
		return revision;
	}
	
	public void setRevision(int revision) {
		this.revision = revision;
	}

}
