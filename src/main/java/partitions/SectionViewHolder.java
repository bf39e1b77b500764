/*
 * Base holder for section and subsection rows of the partitioned portfolio list. It returns a
 * content view only for those two types, and returns the header container only while the row's
 * summary is visible. bindSection fills the title, the signed daily P&L and the market value from
 * a PartitionSummary, and sets which header, loading and no-data views show. onPreBind hides the
 * loading view and clears the summary's loading flag once a visible row has a zero minimum ratio.
 * Views are looked up lazily on first use and cached in fields.
 */
package partitions;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRowType;
import atws.shared.util.BaseUIUtil;

import app.model.BaseRow;
import app.resources.AndroidResources;
import app.portfolio.rows.PartitionedPortfolioRow;
import app.portfolio.rows.RowMetrics;
import app.ui.AppUiUtil;
import app.text.CommonUtils2;

import java.util.List;

/**
 * Represents the section or its sub section.
 */
public abstract class SectionViewHolder extends PartitionRowViewHolder {

    public TextView pnlText;
    public TextView titleText;
    public TextView marketValueText;
    public final String todaySuffix = " " + AndroidResources.getString(R.string.TODAY);
    public final String plusSign = "+";

    public final View fixedHeaderContainer;
    public final View scrollableHeaderContainer;

    public View headerContainer;
    public View loadingView;
    public View noDataView;

    public SectionViewHolder(View row) {
        super(row);

        fixedHeaderContainer = itemView.findViewById(R.id.fixed_header_container);
        scrollableHeaderContainer = itemView.findViewById(R.id.scrollable_header_container);

        // Header containers swallow clicks
        fixedHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        scrollableHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public void setNoDataVisible(boolean visible) {
        if (noDataView == null) {
            noDataView = itemView.findViewById(R.id.no_data);
        }
        AppUiUtil.setVisible(noDataView, visible);
    }

    @Override
    public View getHeaderView(View row, BaseRow baseRow) {
        if (baseRow instanceof PartitionedPortfolioRow) {
            PartitionedPortfolioRow portfolioRow = (PartitionedPortfolioRow) baseRow;

            // The header is returned only for rows whose summary is visible; otherwise the result
            // is null.
            if (portfolioRow.getSummary().isVisible()) {
                if (headerContainer == null) {
                    headerContainer = itemView.findViewById(R.id.header_container);
                }
                return headerContainer;
            }
        }
        return null;
    }

    @Override
    public View findTypeView(PartitionedPortfolioRowType rowType) {
        if (rowType != PartitionedPortfolioRowType.SECTION && rowType != PartitionedPortfolioRowType.SUBSECTION) {
            return null;
        }
        return getContentView();
    }

    @Override
    public void onPreBind(PartitionedPortfolioRow self, RowMetrics rowMetrics, PartitionedPortfolioRowType rowType) {
        // Applies only to a visible row whose minimum ratio is 0. Loading is cleared both in the
        // summary and in the view, so a later bindSection also reads it as not loading.
        if (rowMetrics.isVisibleRow() && rowMetrics.getMinRatio() == 0) {
            self.getSummary().setLoading(false);
            getLoadingView().setVisibility(View.GONE);
        }
    }

    @Override
    public String toString() {
        return "BaseSectionViewHolder[rowType=" + getRowType() + "]";
    }

    public final String formatChange(String change) {
        // Example: "12.5" becomes "+12.5" followed by the TODAY suffix, and "-3" becomes "-3"
        // followed by it. Input that is null or has no text is returned unchanged.
        if (CommonUtils2.hasText(change)) {
            boolean negative = change.charAt(0) == '-';
            if (negative) {
                return change + todaySuffix;
            } else {
                return plusSign + change + todaySuffix;
            }
        } else {
            return change;
        }
    }

    public final View getLoadingView() {
        if (loadingView == null) {
            loadingView = itemView.findViewById(R.id.loading);
        }
        return loadingView;
    }

    public String formatTitle(String changedTitle) {
        // Hook for subclasses; here the title is returned unchanged.
        return changedTitle;
    }

    public void setTitle(String title) {
        if (titleText == null) {
            titleText = (TextView) itemView.findViewById(R.id.title);
        }
        titleText.setText(formatTitle(title));
    }

    public void bindSection(PartitionedPortfolioRow.PartitionSummary summary) {
        String changedTitle = summary.getTitleText();
        String pnlValue = summary.getPnlText();
        String mktValue = summary.getMarketValue();
        boolean loading = summary.isLoading();
        boolean sectionVisible = summary.isVisible();
        boolean expanded = summary.isExpanded();
        List<PartitionedPortfolioRow.SummaryItem> items = summary.getItems();
        // The no-data view shows only for an expanded, finished section whose item list is present
        // but empty; a null list does not show it.
        boolean noData = expanded && !loading && items != null && items.isEmpty();

        //show title and total labels
        setTitle(changedTitle);

        if (pnlText == null) {
            pnlText = (TextView) itemView.findViewById(R.id.pnl);
        }
        pnlText.setText(formatChange(pnlValue));
        // The colour comes from the raw value's sign, not from the formatted text.
        int color = BaseUIUtil.getSignColor(pnlValue, getContext());
        pnlText.setTextColor(color);
        AppUiUtil.setInvisible(pnlText, pnlValue != null);

        if (marketValueText == null) {
            marketValueText = (TextView) itemView.findViewById(R.id.mkt_val);
        }
        marketValueText.setText(mktValue);
        AppUiUtil.setInvisible(marketValueText, mktValue != null);

        // Headers show only for a visible section that is expanded or still loading. Example: a
        // visible, collapsed, loaded section hides both headers.
        boolean makeVisible = sectionVisible && (expanded || loading);
        AppUiUtil.setVisible(fixedHeaderContainer, makeVisible);
        AppUiUtil.setVisible(scrollableHeaderContainer, makeVisible);
        AppUiUtil.setVisible(getLoadingView(), loading);
        setNoDataVisible(noData);
    }
}
