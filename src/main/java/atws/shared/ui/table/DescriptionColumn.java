/*
 * Provides the start-aligned description column and its cell holder, which fills a name line, a
 * source line and a formatted description. bindRow acts only on unselected DisplayItem rows, and
 * restricted rows are treated differently from the others. A restricted row gets up to 100 lines,
 * its source line hidden, and large text when m_useLargeText is set. Any other row gets one line,
 * small text and a visible source. The name text, built from the full name plus the source symbol
 * for restricted rows, goes to the description_text view. The HTML-formatted description goes to
 * the holder's main text view through bindDescription.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.app.R;
import control.AllowedFeatures;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.model.DisplayItem;
import app.resources.AndroidResources;
import utils.StringUtils;
import utils.HtmlFormatter;

public class DescriptionColumn extends ColumnBase {

    /**
     * Both pixel sizes are read from resources once, at class load, and shared by every holder.
     */
    public static final int smallTextSize = AndroidResources.getDimensionPixels(ResourceIds.smallTextDimen);
    public static final int largeTextSize = AndroidResources.getDimensionPixels(ResourceIds.largeTextDimen);

    public DescriptionColumn() {
        // The default column is 50 wide and titled with the description string.
        this(50, AndroidResources.getString(StringIds.descriptionTitle));
    }

    public static int getLargeTextSize() {
        return largeTextSize;
    }

    public static int getSmallTextSize() {
        return smallTextSize;
    }

    public DescriptionColumn(int width, String... title) {
        super(width, Gravity.START, ViewIds.descriptionLayout, title);
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        return new DescriptionHolder(view);
    }

    public static class DescriptionHolder extends TableCellHolder {

        /**
         * Public and mutable; the three-argument constructor sets it after the others have run,
         * and bindRow reads it only for restricted rows.
         */
        public boolean m_useLargeText = true;

        private final TextView m_descriptionTextView;
        private final TextView m_sourceView;
        private boolean m_textValid = true;

        public DescriptionHolder(View v) {
            this(v, ViewIds.left_column);
        }

        public DescriptionHolder(View v, int l) {
            super(v, l);
            // A null view leaves both text views null; the setters below check for null, so they
            // do nothing in that case.
            m_descriptionTextView = v == null ? null : (TextView) v.findViewById(ViewIds.description_text);
            m_sourceView = v == null ? null : (TextView) v.findViewById(R.id.source);
        }

        public DescriptionHolder(View v, int layoutId, boolean isLargeText) {
            this(v, layoutId);
            m_useLargeText = isLargeText;
        }

        @Override
        public void bindRow(BaseRow row) {
            // Selected rows and rows that are not a DisplayItem are left exactly as last bound.
            if (row instanceof DisplayItem && !row.isSelected()) {
                boolean restricted = row.isRestricted();
                // This view is used without a null check, so getTextView must return a view
                // whenever a DisplayItem is bound.
                TextView tw = getTextView();

                // Worked case: a restricted row with m_useLargeText true gets largeTextSize; with
                // it false, or for a row that is not restricted, smallTextSize.
                if (tw instanceof FixedColumnTextView) {
                    ((FixedColumnTextView) tw).textSize(
                            restricted && m_useLargeText ?
                                    DescriptionColumn.getLargeTextSize() : DescriptionColumn.getSmallTextSize()
                    );
                }

                ViewGroup.LayoutParams lp = tw.getLayoutParams();
                // The left margin is cleared only when the parent lays out with RelativeLayout
                // parameters; other layout parameters are left alone.
                if (lp instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) lp).leftMargin = 0;
                }
                tw.setTypeface(tw.getTypeface(), Typeface.NORMAL);
                tw.setMaxLines(restricted ? 100 : 1);
                // The source line is hidden for restricted rows and shown for all others.
                setVisibility(restricted ? View.GONE : View.VISIBLE);

                DisplayItem padapterElement = (DisplayItem) row;

                setDescriptionText(buildDescription(padapterElement));
                setTextValid(isTextValid());
                // The source text is bound against the holder's context before bindDescription
                // overwrites the main text view.
                setSourceText(padapterElement.getSource().bindTo(getContext()));

                bindDescription(padapterElement);

            }
        }

        /** Shows or hides the source line of the cell; restricted rows hide it. */
        public void setVisibility(int visibility) {
            if (m_sourceView != null) {
                m_sourceView.setVisibility(visibility);
            }
        }

        public void setDescriptionText(CharSequence text) {
            if (m_descriptionTextView != null) {
                m_descriptionTextView.setText(text);
            }
        }

        /** The description's colour: the source colour when there is one, else the current colour. */
        public int getTextColor(Integer sourceColor) {
            // A null sourceColor keeps whatever colour the text view already has, so an earlier
            // colour carries over into the next bind.
            return sourceColor != null ? sourceColor : getTextView().getCurrentTextColor();
        }

        public void setSourceText(CharSequence text) {
            if (m_sourceView != null) {
                m_sourceView.setText(text);
            }
        }

        public boolean isTextValid() {
            return m_textValid;
        }

        public void setTextValid(boolean textValid) {
            m_textValid = textValid;
        }

        /** Told the width of its column; by default the holder keeps its layout. */
        public void setColumnWidth(int columnWidth) {
        }

        /** Takes a second text for the cell; by default none is shown. */
        public void setSecondaryText(CharSequence text) {
        }

        /** Takes the text of the cell; by default the holder writes none. */
        public void setCellText(CharSequence text) {
        }

        /** Takes the text size of the cell; by default the holder keeps its size. */
        public void setCellTextSize(int textSize) {
        }

        public CharSequence buildDescription(DisplayItem padapterElement) {

            // A null full name becomes an empty start instead of the text "null".
            StringBuilder sb = new StringBuilder(StringUtils.nullToEmpty(padapterElement.getFullName(false)));

            // The source symbol is appended only for restricted rows that have one; for example,
            // the name "Name" with the symbol "SRC" becomes "Name SRC".
            if (padapterElement.isRestricted()) {
                String sourceSym = padapterElement.getSource().getSourceSymbol();
                if (!StringUtils.isEmptyText(sourceSym)) {
                    sb.append(" ").append(StringUtils.isEmptyText(sourceSym) ? "" : sourceSym);
                }
            }
            return sb.toString();
        }

        public void bindDescription(DisplayItem padapterElement) {
            TextView tw = getTextView();
            tw.setMaxLines(
                    padapterElement.isRestricted() ? 100 : 1
            );

            // A null description is formatted as an empty string.
            String description = StringUtils.nullToEmpty(padapterElement.getDescription());
            String descriptionTxt = HtmlFormatter.format(description);

            // When AllowedFeatures.isImpact is true, direction, alignment and colour are not
            // reset, so the text view keeps its earlier settings.
            if (!AllowedFeatures.isImpact()) {
                tw.setTextDirection(View.TEXT_DIRECTION_LTR);
                tw.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

                tw.setTextColor(getTextColor(padapterElement.getSource().getSourceColor())
                );
            }
            tw.setText(descriptionTxt);
        }
    }
}
