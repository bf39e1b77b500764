/*
 * Table adapter for the related positions list. It uses PositionsModel as its row selection,
 * indents rows by the general gap and shrinks the reported width and height by rightInset. Each
 * change notification and relayout also asks the owning section to resize its list to fit the
 * content.
 */
package atws.activity.contractdetails2;

import atws.app.R;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.RowSelection;

import app.resources.AndroidResources;

public class PositionsAdapter extends FixedColumnTableModelAdapter<RelatedPositionsTableRow> {

    public final RelatedPositionsSectionWrapper section;
    public final int rightInset;

    public PositionsAdapter(ActivityHost host, RelatedPositionsSectionWrapper section, RowSelection selection, int horizontalGap, int rightInset, Layout2 layout) {
        super(host, selection, horizontalGap, -1, R.layout.table_header_row, layout);
        this.section = section;
        this.rightInset = rightInset;
    }

    @Override
    public int getLeftOffset() {
        return AndroidResources.getDimensionPixels(R.dimen.general_gap);
    }

    @Override
    public RowSelection createRowSelection(FixedColumnTableModelAdapter tableModelAdapter) {
        // The selection is always a PositionsModel, which is why the cast in getPositionsModel
        // holds.
        return new PositionsModel(this);
    }

    @Override
    public int getScrollableRowId() {
        return R.id.row_scrollable;
    }

    @Override
    public int getRowPadding() {
        return AndroidResources.getDimensionPixels(R.dimen.general_gap);
    }

    @Override
    public boolean isHeaderFixed() {
        return false;
    }

    public PositionsModel getPositionsModel() {
        return (PositionsModel) getSelection();
    }

    public final void notifySection() {
        // With a null section, notifications only update the table.
        if (section != null) {
            section.resizeListToContent();
        }
    }

    @Override
    public int getTableWidth() {
        // For example, a 1000 px table with rightInset 24 reports 976.
        return super.getTableWidth() - rightInset;
    }

    @Override
    public void notifyChange() {
        super.notifyChange();
        notifySection();
    }

    @Override
    public int getAvailableHeight() {
        return super.getAvailableHeight() - rightInset;
    }

    @Override
    public void requestRelayout() {
        super.requestRelayout();
        notifySection();
    }
}
