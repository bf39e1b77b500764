/*
 * Binds an expandable quote row whose data holds a record and chart paint data. The constructor
 * looks up the bid/ask texts, the chart view, a fallback text view, the hidden panel and an action
 * button once. bindRow then fills these views from the row's data on each bind. A compact holder
 * hides the panel and skips bindRow entirely. The chart area shows the ChartView or the text view,
 * not both, sized to a share of the screen width and a fixed resource height. snapshotStarted and
 * symbolCode survive between binds: one limits the snapshot animation and the other feeds the
 * action button's click.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.ColumnIds;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.portfolio.rows.PortfolioRowBinder;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtil;

import control.Control;
import control.Record;

import portfoliodata.ItemInfo;


/**
 * Contains a fixed size view bitmap for the chart or text which are exactly the same size as they should fit inside the Position cell.
 */
public abstract class ChartRowHolder extends ColumnHolder<BaseRow<ExpanderRowData, ItemInfo>, ExpanderRowData> {

    /**
     * Fills the portfolio part of the layout from the bound record, and receives null when the row
     * has no data.
     */
    public final PortfolioRowBinder extraBinder;

    public static final String FIRST_TEXT = AndroidResources.getString(StringIds.firstLabel);
    public static final String SECOND_TEXT = AndroidResources.getString(StringIds.secondLabel);

    public final TextView bidSizePrice;
    public final TextView askPriceSize;
    public final View bidAskContainer;
    public final ChartView chartView;
    public final TextView textView;
    public final boolean compact;
    public final View hiddenPanel;
    public final int bitmapHeight;
    /**
     * Set once a snapshot animation has started, so that repeated binds of a ready snapshot do not
     * restart it. A bind with a chart that is not ready clears it.
     */
    public boolean snapshotStarted;
    public final View actionButton;
    /**
     * Contract id of the most recently bound record, read by the action button's click handler. It
     * stays null until a row with data is bound.
     */
    public String symbolCode;
    public String symbol;

    public ChartRowHolder(View layout, boolean compact) {
        super(layout);
        this.compact = compact;
        hiddenPanel = layout.findViewById(ViewIds.hiddenPanel);
        // The panel is hidden for good here because bindRow returns before it could make the panel
        // visible again.
        if (compact) {
            hiddenPanel.setVisibility(View.GONE);
        }
        chartView = (ChartView) layout.findViewById(ViewIds.chart);
        chartView.recycleBitmap(false);
        chartView.chartFontSize(getChartFontSize());
        // A single height is used for both the chart and the fallback text, so the row keeps its
        // height when it switches between them.
        bitmapHeight = AndroidResources.getDimensionPixels(ResourceIds.chartHeight);
        textView = (TextView) layout.findViewById(ViewIds.chartText);

        bidSizePrice = (TextView) layout.findViewById(ViewIds.bidSizePrice);
        BaseUIUtil.setDescriptionPair(bidSizePrice, null, "BID_SIZE_X_PRICE");

        askPriceSize = (TextView) layout.findViewById(ViewIds.askPriceSize);
        BaseUIUtil.setDescriptionPair(askPriceSize, null, "ASK_PRICE_X_SIZE");

        bidAskContainer = layout.findViewById(ViewIds.bidAskContainer);

        actionButton = layout.findViewById(ViewIds.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the contract from symbolCode at click time, so a click uses whichever
                // record was bound last.
                OptionExerciseUtil.openOptionExercise(Control.getInstance().findContract(symbolCode));
            }
        });
        LayoutInflater inflater = (LayoutInflater) layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        extraBinder = new PortfolioRowBinder(inflater, layout);
    }

    public static float getChartFontSize() {
        return AndroidResources.getDimension2(ResourceIds.chartFontSize);
    }

    @Override
    public void bindRow(BaseRow<ExpanderRowData, ItemInfo> row) {
        // Compact holders skip all binding, and their views keep whatever state the constructor
        // left.
        if (compact) {
            return;
        }

        ExpanderRowData data = row.getData();
        BaseUIUtil.setVisible(hiddenPanel, data != null && row.isFlagged()); // the expanded row's panel: the row layouts keep it hidden, and a collapsed row keeps its last data
        if (data != null) {
            Record record = data.getRecord();
            // Status 2 replaces both bid and ask with "???" instead of formatting prices.
            int paintState = BaseUIUtil.getStatusColor(record, record.getDataFlags(), false);
            symbolCode = record.getConidEx();
            symbol = record.getSymbol();
            if (paintState != 2) {
                String bidSize = record.getBidSize();
                String askSize = record.getAskSize();
                CharSequence bidorQuote = BaseUIUtil.formatPipsPrice(record.getBid(), record.getSnapshotFlag());
                CharSequence askorQuote = BaseUIUtil.formatPipsPrice(record.getAsk(), record.getSnapshotFlag());

                // A side counts as missing only when both its price and its size are empty. Either
                // one is enough to show that side, and the empty part is shown as an empty string.
                boolean bidValueMissing = !CommonUtils2.isNotEmpty(bidorQuote) && !CommonUtils2.isNotEmpty(bidSize);
                boolean askValueMissing = !CommonUtils2.isNotEmpty(askorQuote) && !CommonUtils2.isNotEmpty(askSize);

                // When both sides are missing, passing nulls hides the whole bid/ask container.
                if (!bidValueMissing || !askValueMissing) {
                    // In left-to-right layouts, bid is shown as "size x price" and ask as "price x
                    // size". Right-to-left layouts swap the order inside each string and add bidi
                    // marks. For example, bid size 100 and bid 1.25 give "100 x 1.25" in LTR and
                    // "1.25 x 100" in RTL.
                    CharSequence firstText = bidValueMissing ? "" :
                            !BaseUIUtil.isRtl() ? String.format("%s x %s", CommonUtils2.nullToEmpty(bidSize), CommonUtils2.nullToEmpty(bidorQuote)) :
                                    BaseUIUtil.applyBidi(String.format("%s x %s", CommonUtils2.nullToEmpty(bidorQuote), CommonUtils2.nullToEmpty(bidSize)));
                    CharSequence secondText = askValueMissing ? "" :
                            !BaseUIUtil.isRtl() ? String.format("%s x %s", CommonUtils2.nullToEmpty(askorQuote), CommonUtils2.nullToEmpty(askSize)) :
                                    BaseUIUtil.applyBidi(String.format("%s x %s", CommonUtils2.nullToEmpty(askSize), CommonUtils2.nullToEmpty(askorQuote)));
                    setBidAskText(firstText, secondText);
                } else {
                    setBidAskText(null, null);
                }
            } else {
                setBidAskText("???", "???");
            }

            ChartPaintData chartPaint = data.getChartPaint();

            // A chart that is not ready shows its message in the text view at the chart's size, so
            // the row does not change height. It also clears snapshotStarted so that the next
            // ready snapshot animates again.
            if (!chartPaint.isReady()) {
                String message = chartPaint.getMessage();
                chartView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(message);

                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                layoutParams.width = getChartWidth(textView);
                layoutParams.height = bitmapHeight;
                textView.setLayoutParams(layoutParams);
                if (Control.isLogEnabled()) {
                    CommonUtils2.logMessageWithFlag("Adapter bitmap REMOVED " + data.getSubtitle() + " TEXT:" + message, true);
                }
                snapshotStarted = false;
            } else {
                textView.setVisibility(View.GONE);
                chartView.setVisibility(View.VISIBLE);
                chartView.setChartPaintData(chartPaint);
                // The animation starts only on the first bind of a ready snapshot; later binds
                // only pass in new paint data.
                if (chartPaint.isSnapshot() && !snapshotStarted) {
                    chartView.startSnapshotAnimation(chartPaint);
                    snapshotStarted = true;
                }

                ViewGroup.LayoutParams layoutParams = chartView.getLayoutParams();
                layoutParams.width = getChartWidth(chartView);
                layoutParams.height = bitmapHeight;
                chartView.setLayoutParams(layoutParams);

                if (Control.isLogEnabled()) {
                    CommonUtils2.logMessageWithFlag("Adapter ChartPaintData SET " + data.getKey() + " " + chartPaint, true);
                }
            }

            extraBinder.update(record);

            String portfolioTooltipText = record.getTooltipText();

            // The button is shown only when the tooltip text is non-empty and is not the string
            // "false".
            boolean showActionButton = CommonUtils2.isNotEmpty(portfolioTooltipText) &&
                    !CommonUtils2.equalStrings(portfolioTooltipText, Boolean.FALSE.toString());
            BaseUIUtil.setVisible(actionButton, showActionButton);
        } else {
            // A row without data clears both bid/ask texts, which also hides their container, and
            // hides the chart, the text and the action button.
            setBidAskText("", "");
            textView.setVisibility(View.GONE);
            chartView.setVisibility(View.GONE);
            extraBinder.update(null);
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Computes the chart width as the screen width times the configured percentage, with integer
     * division. For example, a 1080 px screen at 40 percent gives 1080 * 40 / 100 = 432 px.
     */
    public final int getChartWidth(View view) {
        int width = BaseUIUtil.getScreenWidthOrDefault(view.getContext());
        int percent = AndroidResources.getInteger(ColumnIds.chartWidthPercent);
        return width * percent / 100;
    }

    public final void setBidAskText(CharSequence bidText, CharSequence askText) {
        // The container is visible when at least one side has text, so null or empty pairs hide
        // it.
        BaseUIUtil.setVisible(bidAskContainer, CommonUtils2.hasText(bidText) || CommonUtils2.hasText(askText));

        bidSizePrice.setText(bidText);
        askPriceSize.setText(askText);
    }
}
