/*
 * Base holder for rows of the partitioned portfolio list, where a row's height follows a ratio
 * taken from its RowMetrics. bindRow keeps the first row type it sees and asks the subclass's
 * createRowView for the view to size. layoutRow then resets rowViews to that view and runs the
 * onPreBind and prepareLayout hooks. It sets a height from the ratio and, for wizard rows, a
 * visibility, then calls onRowLayout and finally refreshes the layout params. The full height is
 * measured once and cached while the ratio is between 0 and 1, and the cache is cleared when the
 * ratio reaches 0 or 1.
 */
package partitions;

import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRowType;
import atws.shared.ui.table.CellHolderInterface;

import app.model.BaseRow;
import app.portfolio.rows.PartitionedPortfolioRow;
import app.portfolio.rows.RowMetrics;
import app.ui.AppUiUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class PartitionRowViewHolder extends CellHolderInterface {
    /**
     * -1 means not measured. Otherwise it holds the full height used to scale partial ratios; it
     * is reset whenever a ratio of 0 or 1 is applied, so the next partial ratio measures again.
     */
    public int m_cachedHeight = -1;
    /**
     * Read once, at construction, and used as the width limit for views that have no width yet.
     */
    public int screenWidth = AppUiUtil.getDisplayMetrics().widthPixels;
    
    public final View itemView;

    public PartitionedPortfolioRowType rowType;
    /**
     * The views that are sized and shown together. layoutRow resets this to the current row's
     * view, and prepareLayout receives it so a subclass can add more.
     */
    public RowViews rowViews = new RowViews();

    public PartitionRowViewHolder(View row) {
        super(row);
        itemView = row;
    }

    /**
     * Views of a row whose height and visibility are changed together.
     */
    public static class RowViews {
        /**
         * Height and layout params that the first view had when reset was called.
         */
        public int height;
        public ViewGroup.LayoutParams layoutParams;
        public List<View> views = new ArrayList<>();

        /**
         * Measures every view and returns the largest measured height.
         */
        public int measureMaxHeight(int width) {
            int h = 0;
            for (View v : views) {
                int w = v.getWidth();
                // A view that has not been laid out yet reports width 0, so the given width is
                // used as the AT_MOST limit instead.
                if (w <= 0) {
                    w = width;
                }
                // With the height unspecified, each view reports its natural height for that
                // width.
                v.measure(
                        View.MeasureSpec.makeMeasureSpec(
                                w,
                                View.MeasureSpec.AT_MOST
                        ),
                        View.MeasureSpec.makeMeasureSpec(
                                0,
                                View.MeasureSpec.UNSPECIFIED
                        )
                );
                h = Math.max(h, v.getMeasuredHeight());
            }
            return h;
        }

        public int getVisibility() {
            // Reports the first view only, which setVisibility keeps in step with the others; this
            // throws IndexOutOfBoundsException if views is empty.
            return views.get(0).getVisibility();
        }

        /**
         * The content view stays first, so getVisibility reports the content view, not the
         * header.
         */
        public void addWithLayout(View content, View header, ViewGroup.LayoutParams contentLayoutParams, int height) {
            reset(content, contentLayoutParams, height);
            views.add(header);
        }

        public void reset(View v, ViewGroup.LayoutParams layoutParams, int height) {
            // Clearing first drops any header view that addWithLayout added for an earlier row.
            views.clear();
            views.add(v);
            this.layoutParams = layoutParams;
            this.height = height;
        }

        public void setHeight(int height) {
            for (View v : views) {
                // Edits the existing params in place; the views take the new height only after
                // refreshLayoutParams applies them again.
                v.getLayoutParams().height = height;
            }
        }

        public void setVisibility(int goneOrVisible) {
            for (View v : views) {
                v.setVisibility(goneOrVisible);
            }
        }

        public void refreshLayoutParams() {
            for (View v : views) {
                // Setting the same params object back makes each view request a new layout, which
                // is how the in-place height edits take effect.
                v.setLayoutParams(v.getLayoutParams());
            }
        }
    }

    @Override
    public View findRowView(View row, BaseRow baseRow) {
        if (baseRow instanceof PartitionedPortfolioRow) {
            PartitionedPortfolioRow portfolioRow = (PartitionedPortfolioRow) baseRow;
            return findTypeView(portfolioRow.getRowType());
        }
        // Rows that are not partitioned portfolio rows have no type view.
        return null;
    }

    /** The view of the row, painted in the given background colour. */
    public View getRowView(View listParent, int color) {
        itemView.setBackgroundColor(color);
        return itemView;
    }

    public View getContentView() {
        if (m_contentView == null) {
            m_contentView = itemView.findViewById(R.id.CONTENT);
        }
        return m_contentView;
    }

    public View m_contentView;

    public PartitionedPortfolioRowType getRowType() {
        return rowType;
    }

    @Override
    public String toString() {
        return "BasePartitionPortfolioRowViewHolder[rowType=" + rowType + "]";
    }

    @Override
    public void bindRow(BaseRow data) {
        if (data instanceof PartitionedPortfolioRow) {
            bindRow((PartitionedPortfolioRow) data);
        }
    }

    public final void bindRow(PartitionedPortfolioRow dataRow) {
        PartitionedPortfolioRowType type = dataRow.getRowType();
        // The type is fixed by the first row bound. Later rows of another type are still laid out
        // by their own type, but getRowType keeps reporting the first one.
        if (rowType == null) {
            rowType = type;
        }
        View baseView = createRowView(dataRow, type);
        // When createRowView returns null, layout is skipped entirely and the view's height is not
        // touched.
        if (baseView != null) {
            layoutRow(baseView, dataRow);
        }
    }

    public final void layoutRow(View row, PartitionedPortfolioRow self) {
        ViewGroup.LayoutParams originalLP = row.getLayoutParams();
        int originalHeight = originalLP.height;
        rowViews.reset(row, originalLP, originalHeight);
        RowMetrics rowMetrics = self.getMetrics();
        if (rowMetrics != null) {
            PartitionedPortfolioRowType rowType = self.getRowType();
            onPreBind(self, rowMetrics, rowType);

            prepareLayout(rowViews, rowMetrics, self);

            // Worked example with 200 px cached: a ratio of 0.25 gives max(50, 1) = 50 px, and a
            // ratio of 0.001 gives max(0, 1) = 1 px, so a partial row never reaches 0.
            float ratio = rowMetrics.getHeightRatio(self);
            if (ratio == 0) {
                // A fully collapsed row gets a height of 1 px, and the cache is dropped so the
                // next partial ratio measures again.
                rowViews.setHeight(1);
                m_cachedHeight = -1;
            } else if (ratio == 1) {
                rowViews.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                m_cachedHeight = -1;
            } else {
                rowViews.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the first partial ratio measures; later ones reuse the cached full height.
                if (m_cachedHeight == -1) {
                    m_cachedHeight = rowViews.measureMaxHeight(screenWidth);
                }

                int h = Math.max((int) (m_cachedHeight * ratio), 1);
                rowViews.setHeight(h);
            }
            // Only wizard rows change visibility: GONE at ratio 0, VISIBLE otherwise. Other types
            // stay visible at 1 px.
            if (rowType == PartitionedPortfolioRowType.WIZARD) {
                int currentRowViewVisibility = rowViews.getVisibility();
                int expectedRowViewVisibility = (ratio == 0) ? View.GONE : View.VISIBLE;
                if (expectedRowViewVisibility != currentRowViewVisibility) {
                    rowViews.setVisibility(expectedRowViewVisibility);
                }
            }
            onRowLayout(rowViews, rowMetrics, ratio);
        } else {
            // Without metrics the row wraps its content, and the cached height is left as it was.
            rowViews.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Applies every height edit made above, including those from the hooks.
        rowViews.refreshLayoutParams();
    }

    /**
     * Called before the row is laid out.
     */
    public void onPreBind(PartitionedPortfolioRow self, RowMetrics rowMetrics, PartitionedPortfolioRowType rowType) {
    }

    /**
     * Returns the view whose height is managed for this row, or null to skip layout.
     */
    public abstract View createRowView(PartitionedPortfolioRow t, PartitionedPortfolioRowType rowType);

    public View findTypeView(PartitionedPortfolioRowType rowType) {
        return null;
    }

    public void onRowLayout(RowViews rowViews, RowMetrics rowMetrics, float ratio) {

    }

    public void prepareLayout(RowViews rowViews, RowMetrics rowMetrics, PartitionedPortfolioRow self) {

    }
}
