package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

/**
 * Holder of a cell that shows a row as a title over a subtitle (the description line). The
 * content view holds both lines; any of the views may be absent from the layout.
 */
public abstract class TextRowHolder extends ColumnHolder {
    private final View m_contentView;
    private final TextView m_titleView;
    private final TextView m_descriptionView;
    private final CharSequence m_defaultSubtitle;

    public TextRowHolder(View idsContainer) {
        super(idsContainer);
        View content = idsContainer == null ? null : idsContainer.findViewById(R.id.COLUMN_0);
        m_contentView = content != null ? content : idsContainer;
        m_titleView = idsContainer == null ? null : (TextView) BaseUIUtil.findViewInAncestors(idsContainer, R.id.SYMBOL);
        m_descriptionView = idsContainer == null ? null : (TextView) idsContainer.findViewById(R.id.description);
        // The subtitle the layout starts with is the one restored on every bind.
        m_defaultSubtitle = m_descriptionView == null ? null : m_descriptionView.getText();
    }

    public View getContentView() {
        return m_contentView;
    }

    public TextView getDescriptionView() {
        return m_descriptionView;
    }

    public CharSequence getDefaultSubtitle() {
        return m_defaultSubtitle;
    }

    public void setTitle(CharSequence title) {
        if (m_titleView != null) {
            BaseUIUtil.setTextIfChanged(m_titleView, title);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        if (m_descriptionView != null) {
            BaseUIUtil.setTextIfChanged(m_descriptionView, subtitle);
        }
    }
}
