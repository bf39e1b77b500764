/*
 * Keeps the state of one expanded table row: its record, the contract key that identifies it, and
 * the chart paint data drawn under it. The chart paint starts as a loading placeholder and is
 * replaced through setChartPaint. matches finds the state that belongs to a contract id.
 */
package atws.shared.ui.table;

import android.graphics.Bitmap;

import app.ids.StringIds;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import atws.shared.chart.ChartPaintData;

import control.Record;

import app.contract3.ComboContract;

import portfoliodata.Descriptor;


public class ExpanderRowData implements expander.ExpandedRowState {

    public static final String LOADING_TEXT = AndroidResources.getString(StringIds.loading);

    public final Record record;
    public final ComboContract key;
    /**
     * Starts as the loading placeholder built by createDefaultChartPaint.
     */
    public ChartPaintData chartPaint = createDefaultChartPaint();

    public ExpanderRowData(Record record, ComboContract key) {
        this.record = record;
        this.key = key;
    }

    /**
     * The copy shares the source's record, key and chart paint objects. A null chart paint is
     * logged and replaced by a loading placeholder, so refresh and getSubtitle never dereference
     * null.
     */
    public ExpanderRowData(ExpanderRowData source) {
        this.key = source.key;
        this.record = source.record;
        this.chartPaint = source.chartPaint;
        if (chartPaint == null) {
            CommonUtils2.logErrorMessage("Null expander chart paint data! Replace with default loading!");
            this.chartPaint = createDefaultChartPaint();
        }
    }

    @Override
    public void refresh() {
        // Recycles the current bitmap while chartPaint still holds it, so that bitmap cannot be
        // drawn afterwards.
        Bitmap image = chartPaint.getBitmap();
        if (image != null) {
            image.recycle();
        }
    }

    @Override
    public String getTitle() {
        // String.valueOf returns "null" when key is null.
        return String.valueOf(key);
    }

    @Override
    public String getSubtitle() {
        return key + " img=" + chartPaint.getBitmap() + " text " + chartPaint.getMessage();
    }

    @Override
    public boolean matches(Object id) {
        // Any id that is not a ComboContract is compared as null against the key.
        ComboContract checkId = id instanceof ComboContract ? (ComboContract) id : null;
        return CommonUtils2.equalObjects(checkId, key);
    }

    public ChartPaintData getChartPaint() {
        return chartPaint;
    }

    public void setChartPaint(ChartPaintData chartPaint) {
        this.chartPaint = chartPaint;
    }

    public ComboContract getKey() {
        return key;
    }

    /**
     * Final because the field initializer calls it during construction, so a subclass cannot
     * replace it.
     */
    public final ChartPaintData createDefaultChartPaint() {
        return new ChartPaintData(LOADING_TEXT);
    }

    public Record getRecord() {
        return record;
    }
}
