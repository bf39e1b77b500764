/*
 * Shows option performance details for one contract and size: a profit/loss chart,
 * probability-of-profit text, max loss, break-even prices and max return. PerfDetailSubscription
 * holds the record, the size and the last snapshot and performance replies, and fetches them
 * through Control. It sends a request again only when the last reply is older than five minutes or
 * the size differs from the one last requested. Replies are cached in the subscription and pushed
 * to the fragment through a posted render, so a rebound fragment is filled from the cache. Record
 * and size come from saved state, fragment arguments or setData, and feed both the subscription
 * key and the subscription.
 */
package atws.impact.options.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseActivityDelegate;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.profit.PerformanceChartView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.QuoteFormatUtil;

import app.resources.AndroidResources;

import control.Control;
import control.Record;
import control.RecordSource;

import app.options.OptionRequest;
import app.options.SnapshotData;
import app.options.PerformanceListener;
import app.options.PerformancePoint;
import app.options.SnapshotListener;

import app.contract3.SecType;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.text.tags.FixTags;

import common.BaseUtils;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import math.curve.CurveSplitter;

import utils.CommonUtils2;

public class ImpactOptPerfDetailFragment extends BaseFragment<ImpactOptPerfDetailFragment.PerfDetailSubscription> {

    private PerformanceChartView m_performanceDetailsChart;
    private TextView m_profitProbabilityDescriptionTV;
    private TextView m_profitProbabilityDescriptionTV2;
    private TextView m_profitProbabilityDescriptionTV3;
    private TextView m_profitProbabilityTitleTV;
    private ImageView m_performanceInfoIcon;
    private TextView m_maxLossValueTV;
    private TextView m_breakEvenValueTV;
    private TextView m_maxReturnValueTV;

    /**
     * Filled lazily from the arguments by getRecord and getSize, unless onCreateGuarded or setData
     * has already set them.
     */
    private Record m_record;
    private Integer m_size;

    /**
     * Used both to split the raw break-even text and to join the formatted values again.
     */
    private static final String BREAK_EVEN_SEPARATOR = ", ";

    /**
     * Caches, for each of the two requests, the command id, the request sent, the time of the last
     * successful reply and the reply data, so that onSubscribe can decide whether to fetch again.
     */
    public static class PerfDetailSubscription extends StateDialogSubscription<Activity> {

        private final Record record;
        private int size;

        private String basicDataRequestId;
        private OptionRequest basicDataRequest;
        private long basicDataTime;
        private SnapshotData basicData;

        private String chartRequestId;
        private OptionRequest chartRequest;
        private long chartDataTime;
        private String chartLabel;
        private List<PerformancePoint> chartData;
        private String chartNote;

        /**
         * Watches the record's option performance field; each change re-posts only the cached
         * snapshot, and only when a fragment is attached and a snapshot has arrived. The chart is
         * not redrawn here.
         */
        private final RecordSource recordListener = new RecordSource() {
            @Override
            public void onRecordChanged(final Record r) {
                BaseTwsPlatform.post(this::refresh);
            }

            private void refresh() {
                final ImpactOptPerfDetailFragment fragment = (ImpactOptPerfDetailFragment) getFragment();
                if (fragment != null) {
                    if (basicData != null) {
                        fragment.updatePerformanceDetailsBasicData(basicData);
                    }
                }
            }

            @Override
            public FlagSet getContract() {
                return new FlagSet(MarketField.OPTION_PERFORMANCE);
            }
        };

        public PerfDetailSubscription(BaseSubscription.SubscriptionKey key, final Record record, int size) {
            super(key);
            this.record = record;
            this.size = size;
        }

        /**
         * Chart state is applied first, then the snapshot if one has arrived.
         */
        private void render(ImpactOptPerfDetailFragment fragment) {
            fragment.setChartData(chartLabel, chartData, chartNote);
            if (basicData != null) {
                fragment.updatePerformanceDetailsBasicData(basicData);
            }
        }

        @Override
        public void onSubscribe() {
            // Without a record nothing is requested, and the method returns before refreshing the
            // view.
            if (record == null) {
                CommonUtils2.logErrorMessage("ImpactOptPerfDetailFragment: no record to subscribe");
                return;
            }
            // Market data is requested only when subscribeWithFlag returns true.
            if (record.subscribeWithFlag(recordListener, true)) {
                Control.getInstance().requestMarketData(record);
            }
            String conid = record.getConidEx();

            // basicDataTime and chartDataTime start at 0, so on the first subscribe now minus 0
            // exceeds 300000 ms and both requests go out; a resubscribe 2 minutes after a reply,
            // with the same size, finds 120000 ms not above 300000 and reuses the cache.
            long currentTimeMillis = System.currentTimeMillis();
            // basic data and chart data are re-requested when older than 5 minutes or when the size changed
            if (currentTimeMillis - basicDataTime > TimeUnit.MINUTES.toMillis(5) ||
                    !BaseUtils.equalObjects(size, (FixTags.optionSizeTag.getFrom(basicDataRequest)))) {
                // The previous snapshot command, if one was issued, is removed by its id before a
                // new one is sent.
                if (BaseUtils.isNotEmpty(basicDataRequestId)) {
                    Control.getInstance().removeCommand(basicDataRequestId);
                }
                // The request is kept so that its size tag can be compared on the next subscribe.
                basicDataRequest = OptionRequest.forSize(conid, size);
                basicDataRequestId = Control.getInstance().requestSnapshotChain(basicDataRequest, new SnapshotListener() {
                    @Override
                    public void onSnapshot(final SnapshotData snapshot) {
                        // Only a successful reply sets the timestamp; onError leaves basicDataTime
                        // and basicData as they were.
                        basicDataTime = System.currentTimeMillis();
                        basicData = snapshot;
                        refreshView();
                    }

                    @Override
                    public void onError(final String error) {
                        CommonUtils2.logErrorMessage("Option chain performance details basic data request failed, reason=" + error);
                    }
                });
            }
            if (currentTimeMillis - chartDataTime > TimeUnit.MINUTES.toMillis(5) ||
                    !BaseUtils.equalObjects(size, (FixTags.optionSizeTag.getFrom(chartRequest)))) {
                if (BaseUtils.isNotEmpty(chartRequestId)) {
                    Control.getInstance().removeCommand(chartRequestId);
                }
                // Clearing the points and setting the loading label makes render show the label
                // instead of the old curve until the reply arrives.
                chartData = null;
                chartLabel = AndroidResources.getString(R.string.LOADING);
                chartRequest = OptionRequest.forPrice(conid, size);
                chartRequestId = Control.getInstance().requestPerformance(chartRequest, new PerformanceListener() {

                    @Override
                    public void onPerformance(final List<PerformancePoint> points, String notes) {
                        chartDataTime = System.currentTimeMillis();
                        // The label is cleared so that setChartData falls through to plotting the
                        // points, or to NO_DATA for an empty list.
                        chartLabel = null;
                        chartData = points;
                        chartNote = notes;
                        refreshView();
                    }

                    @Override
                    public void onError(String error) {
                        CommonUtils2.logErrorMessage("performanceChartRequest error: " + error);
                        // The error text becomes the label; chartData is still null from the
                        // request step, so only the message is shown.
                        chartLabel = error;
                        refreshView();
                    }
                });
            }
            // Renders whatever is cached at this point, such as the loading label or data that is
            // still fresh.
            refreshView();
        }

        @Override
        public void beforeSubscriptionBind(BaseActivityDelegate baseFragment) {
            super.beforeSubscriptionBind(baseFragment);
            postRender(baseFragment);
        }

        /**
         * Rendering is posted through BaseTwsPlatform.post rather than run inline, including when
         * it is triggered from request callbacks.
         */
        public final void postRender(BaseActivityDelegate baseFragment) {
            ImpactOptPerfDetailFragment fragment = (ImpactOptPerfDetailFragment) baseFragment;
            BaseTwsPlatform.post(() -> render(fragment));
        }

        /**
         * Does nothing when no fragment is attached; the cached data is rendered by
         * beforeSubscriptionBind on the next bind.
         */
        private void refreshView() {
            BaseActivityDelegate f = getFragment();
            if (f != null) {
                postRender(f);
            }
        }

        @Override
        public void onUnsubscribe() {
            // record is null-checked here, as in onSubscribe.
            if (record != null) {
                // Uses the same listener and flag value as onSubscribe.
                record.unsubscribeWithFlag(recordListener, true);
            }
        }
    }

    /**
     * True only for SecType.OPTIONS and SecType.BAG.
     */
    public static boolean allowForSecType(SecType secType) {
        return secType == SecType.OPTIONS || secType == SecType.BAG;
    }

    /**
     * Example: "101.5, 98.25" splits into two values, each is formatted for the currency, and they
     * are joined back with ", ". The separator is added only before the second and later values.
     * Empty input returns null, which leaves the TextView blank.
     */
    private String formattedBreakEvenValue(String text, String currency) {
        if (BaseUtils.isEmpty(text)) {
            return null;
        }
        String[] values = text.split(BREAK_EVEN_SEPARATOR);
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() != 0) {
                sb.append(BREAK_EVEN_SEPARATOR);
            }
            sb.append(QuoteFormatUtil.formatQuotePrice(value, currency));
        }
        return sb.toString();
    }

    /**
     * Reads the conidExchange argument only on the first call; requireArguments throws if the
     * fragment has no arguments. The result can still be null when Control has no record for that
     * key.
     */
    private Record getRecord() {
        if (m_record == null) {
            Bundle args = requireArguments();
            String conidExchange = args.getString("atws.activity.conidExchange");
            m_record = Control.getInstance().getRecordByConidEx(conidExchange);
        }
        return m_record;
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so an absent size becomes 0; the value is then
     * cached in m_size.
     */
    private int getSize() {
        if (m_size == null) {
            Bundle args = requireArguments();
            m_size = args.getInt("impact.option.chain.perf.details.size");
        }
        return CommonUtils2.intOrDefault(m_size, 0);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String className, BaseSubscription.SubscriptionKey key, int number) {
        final Record rec = getRecord();
        return super.createSubscriptionKeyImpl(className + "_" + (rec == null ? "" : rec.getConidEx()) + "_" + getSize(), key, number);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // On recreation, saved state takes priority over the arguments; otherwise the getters fill
        // the cache from the arguments before getOrCreateSubscription needs record and size for
        // the key and the constructor.
        if (savedInstanceState != null) {
            String conidExchange = savedInstanceState.getString("atws.activity.conidExchange");
            m_record = Control.getInstance().getRecordByConidEx(conidExchange);
            m_size = savedInstanceState.getInt("impact.option.chain.perf.details.size");
        } else {
            getRecord();
            getSize();
        }
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_option_perf_details_fragment, root, false);
    }

    @Override
    public void onSaveInstanceGuarded(final Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // State is written only when a record exists, under the same keys that onCreateGuarded
        // reads back.
        if (getRecord() != null) {
            outState.putString("atws.activity.conidExchange", getRecord().getConidEx());
            outState.putInt("impact.option.chain.perf.details.size", m_size);
        }
    }

    /**
     * Changes the subscription's size only when it differs. The next time onSubscribe runs, its
     * size check finds that the stored requests carry the old size and sends new ones, however
     * fresh they are.
     */
    public void onSizeChanged(int newSize) {
        PerfDetailSubscription s = getSubscription();
        if (s != null && s.size != newSize) {
            s.size = newSize;
            s.reloadData();
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_performanceDetailsChart = view.findViewById(R.id.performance_chart);
        m_profitProbabilityDescriptionTV = view.findViewById(R.id.profit_prob_description);
        m_profitProbabilityDescriptionTV2 = view.findViewById(R.id.profit_prob_description2);
        m_profitProbabilityDescriptionTV3 = view.findViewById(R.id.profit_prob_description3);
        m_profitProbabilityTitleTV = view.findViewById(R.id.profit_prob_title);
        m_performanceInfoIcon = view.findViewById(R.id.performance_chart_info_sign);
        m_maxLossValueTV = view.findViewById(R.id.max_loss_value);
        m_breakEvenValueTV = view.findViewById(R.id.break_even_value);
        m_maxReturnValueTV = view.findViewById(R.id.max_return_value);
        BaseUIUtil.setLinkText(m_performanceInfoIcon, "options_profit_probability");
    }

    /**
     * Setting both fields in advance makes getRecord and getSize skip the arguments bundle, unless
     * saved state replaces them in onCreateGuarded.
     */
    public void setData(Record record, final int size) {
        m_record = record;
        m_size = size;
    }

    @Override
    public PerfDetailSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        // Built from the same cached record and size that went into the subscription key.
        return new PerfDetailSubscription(key, getRecord(), getSize());
    }

    private void updatePerformanceDetailsBasicData(SnapshotData basicData) {
        String stateReason = basicData.getDescription();
        // The description is shown only when non-empty and is hidden otherwise.
        boolean showDescription = BaseUtils.isNotEmpty(stateReason);
        BaseUIUtil.setVisible(m_profitProbabilityDescriptionTV, showDescription);
        if (showDescription) {
            m_profitProbabilityDescriptionTV.setText(stateReason);
        }
        String probabilityTitle = basicData.getProbabilityTitle();

        boolean showProbabilityTitle = BaseUtils.isNotEmpty(probabilityTitle);
        // The title and its info icon are shown or hidden together.
        BaseUIUtil.setVisibleAll(showProbabilityTitle, m_profitProbabilityTitleTV, m_performanceInfoIcon);
        if (showProbabilityTitle) {
            m_profitProbabilityTitleTV.setText(AndroidResources.getFormattedString(R.string.PROBABILITY_OF_PROFIT_WITH_VALUE, probabilityTitle));
        }
        String currency = getRecord().getCurrency();

        String maxLoss = basicData.getMaxLoss();
        if (BaseUtils.isNotEmpty(maxLoss)) {
            try {
                // The parse is only a numeric check: numeric text such as "12.5" is formatted as a
                // price in the record's currency, and any other text is shown unchanged.
                Double.parseDouble(maxLoss);
                maxLoss = QuoteFormatUtil.formatQuotePrice(maxLoss, currency);
            } catch (NumberFormatException ignore) {
            }
        }
        m_maxLossValueTV.setText(maxLoss);

        m_breakEvenValueTV.setText(formattedBreakEvenValue(basicData.getBreakEvenPrices(), currency));

        String maxReturn = basicData.getMaxReturn();
        if (BaseUtils.isNotEmpty(maxReturn)) {
            // The same numeric check as for max loss.
            try {
                Double.parseDouble(maxReturn);
                maxReturn = QuoteFormatUtil.formatQuotePrice(maxReturn, currency);
            } catch (NumberFormatException ignore) {
            }
        }
        m_maxReturnValueTV.setText(maxReturn);
    }

    private void setChartData(String label, List<PerformancePoint> data, String note) {
        // Priority: a non-empty label (loading or error) wins; otherwise non-null data is plotted,
        // or NO_DATA is shown for an empty list. With neither a label nor data, nothing changes,
        // and the description lines are touched only once data has arrived.
        if (BaseUtils.isNotEmpty(label)) {
            m_performanceDetailsChart.setLabel(label);
        } else if (data != null) {
            if (data.isEmpty()) {
                m_performanceDetailsChart.setLabel(AndroidResources.getString(R.string.NO_DATA));
            } else {
                CurveSplitter curveSplitter = new CurveSplitter(data);
                m_performanceDetailsChart.setChartData(curveSplitter);
            }
            // The percentage comes from the record's own profit probability, not from the
            // snapshot.
            m_profitProbabilityDescriptionTV2.setText(AndroidResources.getFormattedString(R.string.PROFIT_PROBABILITY_DESCRIPTION1, m_record.getProfitProbability()));
            m_profitProbabilityDescriptionTV2.setVisibility(View.VISIBLE);
            // The third line is set only when strategy info is enabled and the note is non-empty;
            // otherwise its visibility is left as it was.
            if (m_record.getStrategyInfo().isEnabled() && BaseUtils.isNotEmpty(note)) {
                m_profitProbabilityDescriptionTV3.setText(AndroidResources.getString(R.string.PROFIT_PROBABILITY_DESCRIPTION2));
                m_profitProbabilityDescriptionTV3.setVisibility(View.VISIBLE);
            }
        }
    }
}
