/*
 * Table column whose cells are PortfolioModelsRowViewHolder instances, which choose, per row type,
 * the view whose height is managed. A position row uses the holder's parent view and a cash row
 * the holder's own view. A pie row draws its chart and legend but returns no view, so height
 * layout is skipped for it. The legend is a LinearLayout whose first child is kept and whose later
 * children are one legend row per slice. Those rows are inflated only when the slice count changes
 * and are refilled on every bind.
 */
package partitions;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRowType;
import atws.shared.activity.partitions.PieView;
import atws.shared.chart.ChartTheme;
import atws.shared.ui.component.LinkButton;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.CellHolderInterface;
import atws.shared.ui.table.TableColumn;

import app.platform.ClientController;
import app.resources.AndroidResources;
import app.portfolio.rows.PartitionedPortfolioRow;
import app.portfolio.rows.PieData;
import app.portfolio.rows.RowModel;

import java.util.List;

public class PortfolioModelsAdapter extends TableColumn<PartitionedPortfolioRow> {

    public PortfolioModelsAdapter() {
        super(50, 5, R.id.column_1, new String[]{AndroidResources.getString(R.string.UNKNOWN)});
    }

    @Override
    public CellHolderInterface createHolder(View converted) {
        return new PortfolioModelsRowViewHolder(converted);
    }

    public static class PortfolioModelsRowViewHolder extends PartitionRowViewHolder {
        public LayoutInflater m_layoutInflater;
        public LinearLayout legendLayout;
        public AdjustableTextView pieRowHeading;
        public PieView pieView;

        public PortfolioModelsRowViewHolder(View row) {
            super(row);
        }

        @Override
        public View findTypeView(PartitionedPortfolioRowType rowType) {
            // Wizard rows are found by their content view and pie rows by their parent container;
            // other types have none.
            if (rowType == PartitionedPortfolioRowType.WIZARD) {
                return getContentView();
            }
            if (rowType == PartitionedPortfolioRowType.PIE) {
                return itemView.findViewById(R.id.pieRowParent);
            }
            return null;
        }

        @Override
        public View createRowView(PartitionedPortfolioRow t, PartitionedPortfolioRowType rowType) {
            View view = null;
            switch (rowType) {
                case POSITION:
                    // Position rows size the holder's parent view, not itemView.
                    view = (View) itemView.getParent();
                    break;
                case WIZARD:
                    view = bindWizard(t);
                    break;
                case PIE:
                    // A pie row is bound in place and leaves view null, so layoutRow does not run
                    // for it.
                    bindPie(t);
                    break;
                case CASH:
                    view = itemView;
                    break;
                default:
                    break;
            }
            return view;
        }

        @Override
        public String toString() {
            return "PortfolioModelsRowViewHolder[rowType=" + getRowType() + "]";
        }

        public final void fillLegend(PieData data) {
            List<RowModel> slices = data.getRows();
            final int legendCaptions = slices.size();
            // Child 0 is kept, so the legend row count is children minus one. A layout with no
            // children gives -1, which never equals a slice count, so the rows are rebuilt and
            // nothing is removed.
            int validCaptions = legendLayout.getChildCount() - 1;

            // Rebuild the legend rows only if the slice count changed
            if (validCaptions != slices.size()) {
                // Example: 4 children and 5 slices give validCaptions 3, which differs from 5, so
                // children 1 to 3 are removed and 5 rows are inflated, leaving 6 children.
                if (validCaptions > 0) {
                    legendLayout.removeViews(1, validCaptions);
                }
                for (int i = 0; i < legendCaptions; i++) {
                    if (m_layoutInflater == null) {
                        // The inflater is fetched from the item's context on first need and kept
                        // in a field.
                        m_layoutInflater = (LayoutInflater) itemView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }
                    View v = m_layoutInflater.inflate(R.layout.legend_row, legendLayout, false);
                    legendLayout.addView(v);
                }
            }
            ChartTheme theme = data.getTheme();
            final int fontColor = theme.getValueFontSize();
            final int labelFontColor = theme.getSpacing();
            final Typeface textFont = theme.getBoldTypeface();
            // Legend row i is child i + 1, skipping the kept first child. Values are rewritten on
            // every bind, even when no rows were rebuilt.
            for (int i = 0; i < legendCaptions; i++) {
                RowModel modelSlice = slices.get(i);
                View childAt = legendLayout.getChildAt(i + 1);
                childAt.findViewById(R.id.colorIndicator).setBackgroundColor(modelSlice.getRowType());
                AdjustableTextView pText = (AdjustableTextView) childAt.findViewById(R.id.percentage);
                // Every legend row gets the same theme colours and typeface; only the indicator
                // colour and the two texts vary per slice.
                pText.setTextColor(fontColor);
                pText.setTypeface(textFont);
                pText.setText(modelSlice.getSubtitle());
                AdjustableTextView legendCaption = (AdjustableTextView) childAt.findViewById(R.id.legendCaption);
                legendCaption.setTextColor(labelFontColor);
                legendCaption.setText(modelSlice.getValue());
            }
        }

        public final void bindPie(PartitionedPortfolioRow t) {
            // Each view is looked up on the first pie bind and cached in a field.
            if (legendLayout == null) {
                legendLayout = (LinearLayout) itemView.findViewById(R.id.parentLegendView);
            }
            if (pieRowHeading == null) {
                pieRowHeading = (AdjustableTextView) itemView.findViewById(R.id.pieRowHeading);
            }
            if (pieView == null) {
                pieView = (PieView) itemView.findViewById(R.id.pieview);
            }
            PieData pieData = t.getPieData();
            pieRowHeading.setTextColor(pieData.getTheme().getLabelFontSize());
            pieView.setChartData(pieData);
            // Invalidating makes the pie redraw with the new data.
            pieView.invalidate();
            fillLegend(pieData);
        }

        public final View bindWizard(PartitionedPortfolioRow t) {
            itemView.findViewById(R.id.wizard_row_contents);
            PartitionedPortfolioRow.WizardData wizardData = t.getWizardData();

            LinkButton investmentStrategyWizard = (LinkButton) itemView.findViewById(R.id.investmentStrategyWizardLinkButton);
            LinkButton findMoneyManager = (LinkButton) itemView.findViewById(R.id.findMoneyManagerLinkButton);
            LinkTextView wizardAdMoneyManagerText = (LinkTextView) itemView.findViewById(R.id.wizardAdMoneyManagerText);
            investmentStrategyWizard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClientController.getInstance();
                    throw null;
                }
            });
            findMoneyManager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClientController.getInstance();
                    throw null;
                }
            });
            wizardAdMoneyManagerText.setClickable(true);
            throw null;
        }
    }
}
