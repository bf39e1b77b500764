/*
 * Plain mutable holder for a row's type, title, subtitle, value and width bounds, each with a
 * getter and setter; a new instance has null strings and zero numbers.
 */
package app.portfolio.rows;

public class RowModel {
    public int rowType;
    public String title;
    public String value;
    /**
     * Nothing here checks that minWidth stays at or below maxWidth, or that rowType holds any
     * particular value.
     */
    public float minWidth;
    public float maxWidth;
    public String subtitle;

    public RowModel() {
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getRowType() {
        return this.rowType;
    }

    public void setRowType(int rowType) {
        this.rowType = rowType;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public float getMaxWidth() {
        return this.maxWidth;
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    public float getMinWidth() {
        return this.minWidth;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }
}
