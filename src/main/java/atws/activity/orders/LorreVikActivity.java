package atws.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.lorrevik.LorreVikChart;
import app.lorrevik.LorreVikPreviewDialog;
import app.lorrevik.LorreVikSubscription2;
import app.orders.Contract;
import app.platform.SubscriptionManager;
import app.records.RecordUpdater;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import control.Record;
import utils.CommonUtils2;

/**
 * Exit strategy screen: a profit taker and a stop loss attached to a parent order, or to the open
 * position when no parent order id is passed. The subscription does the work; this screen hosts
 * the chart panel and the preview dialog.
 */
public class LorreVikActivity extends BaseActivity<LorreVikSubscription2> implements RecordUpdater {
    private static final int PREVIEW_DIALOG = 175;

    private final LorreVikChart m_chart = new LorreVikChart();
    private LorreVikSubscription2 m_subscription;

    /**
     * The side is the side of the exit orders (the opposite of the position or parent order).
     */
    public static Intent createIntent(Context context, char side) {
        Intent intent = new Intent(context, LorreVikActivity.class);
        intent.putExtra("atws.act.order.side", side);
        return intent;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.exit_strategy);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
        m_subscription = locateSubscription();
        if (m_subscription == null) {
            Intent intent = getIntent();
            Contract contract = intent.getParcelableExtra("atws.contractdetails.data");
            if (contract == null) {
                CommonUtils2.logErrorMessage("LorreVikActivity: contract extra is missing, closing");
                finish();
                return;
            }
            long parentOrderId = intent.getLongExtra("atws.act.order.orderId", 0);
            char side = intent.getCharExtra("atws.act.order.side", 'S');
            Record record = contract.getRecord();
            m_subscription = new LorreVikSubscription2(parentOrderId, side, record, intent.getStringExtra("atws.pportfolio.partition.id"));
        }
        m_chart.bind(this, findViewById(R.id.exit_strategy), m_subscription.parentOrderId, m_subscription.getAccountNumber());
        if (savedInstanceState != null) {
            m_chart.onRestoreChartState(savedInstanceState);
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.lorreVikKey;
    }

    @Override
    public LorreVikSubscription2 getSubscription() {
        return m_subscription;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        m_chart.onSaveChartState(outState);
    }

    @Override
    public void onDestroyGuarded() {
        m_chart.destroyChart();
        super.onDestroyGuarded();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (id == PREVIEW_DIALOG) {
            LorreVikPreviewDialog dialog = new LorreVikPreviewDialog(this);
            dialog.initialize(this, args);
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void updateFromRecord(Record record) {
        m_chart.updateRecord(record);
    }

    /**
     * The header shows the snapshot action for records with primary-only (delayed) market data.
     */
    public void updateSnapshotButton() {
        m_chart.ensureExitPanel();
    }

    public void onPriceProbabilityLoaded() {
        m_chart.applyChartModeOnUi();
    }

    public void onParentOrderLoaded() {
        m_chart.loadParentOrder();
        m_chart.updateButtons();
    }

    public void onParentOrderUpdated() {
        m_chart.resetExitPanel();
        m_chart.updateButtons();
    }

    public void onSubmitPressed() {
        removeDialog(PREVIEW_DIALOG);
        m_subscription.submitOrder();
    }

    /**
     * The exit orders are placed: the caller gets the chosen prices back and the screen closes.
     */
    public void onOrderSubmitted() {
        runOnUiThread(() -> {
            Intent result = m_subscription.buildResultIntent();
            setResult(Activity.RESULT_OK, result);
            finish();
        });
    }
}
