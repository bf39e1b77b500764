package app.portfolio.rows;

import atws.shared.chart.ChartTheme;

import java.util.List;

/**
 * Data of one pie chart: its slices, the value shown in the centre and the theme to draw with.
 */
public class PieData {
    public final String id;
    public List<RowModel> rows;
    public String centerValue;
    public ChartTheme theme;

    public PieData(String id, List<RowModel> rows) {
        this.id = id;
        this.rows = rows;
    }

    public List<RowModel> getRows() {
        return rows;
    }

    public void setRows(List<RowModel> rows) {
        this.rows = rows;
    }

    public String getCenterValue() {
        return centerValue;
    }

    public void setCenterValue(String centerValue) {
        this.centerValue = centerValue;
    }

    public ChartTheme getTheme() {
        return theme;
    }

    public void setTheme(ChartTheme theme) {
        this.theme = theme;
    }
}
