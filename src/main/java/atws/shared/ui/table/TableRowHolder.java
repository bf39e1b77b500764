package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

/**
 * Holder of a row that shows a title over a subtitle; texts of the row are fitted into the given
 * percentage of the display width.
 */
public abstract class TableRowHolder extends ColumnHolder {
    private final View m_rowView;
    private final TextView m_subtitleView;
    private final TextView m_titleView;
    private final int m_widthPercentage;

    public TableRowHolder(View layout, int rowId, int subtitleId, int titleId, int widthPercentage) {
        super(layout);
        m_rowView = layout.findViewById(rowId);
        m_subtitleView = layout.findViewById(subtitleId);
        m_titleView = layout.findViewById(titleId);
        m_widthPercentage = widthPercentage;
    }

    public View getRowView() {
        return m_rowView;
    }

    public TextView getTitleView() {
        return m_titleView;
    }

    public void setSubtitle(CharSequence subtitle) {
        m_subtitleView.setText(subtitle);
    }

    public void setSubtitleVisibility(int visibility) {
        m_subtitleView.setVisibility(visibility);
    }

    /** The row tells its name to accessibility services. */
    public void setDisplayName(String displayName) {
        m_rowView.setContentDescription(displayName);
    }

    /** The width in pixels that the texts of the row may take. */
    public int getWidth() {
        return BaseUIUtil.getDisplayMetricsForContext(getContext()).widthPixels * m_widthPercentage / 100;
    }
}
