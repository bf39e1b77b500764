/*
 * Runs the full-screen chart screen by tying a ChartHelper, which feeds record data through a
 * RecordRouter, and a ChartSubscription presenter to a FullScreenChartActivity. When the presenter
 * is built, createHelper tries to take the trader model, orders model and saved bundle from a
 * contract details chart named by FullScreenChartArgs, and builds a fresh trader model when none
 * is found. Subscribing registers this logic with SubscriptionManager and then starts the chart
 * helper, while unsubscribing stops the helper before the base teardown. The TvOffConfirmation
 * dialog passes the user's answer back to the bound activity.
 */
package atws.chart;

import android.os.Bundle;

import atws.activity.contractdetails2.ContractDetailsRegistry;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.app.R;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.chart.ChartHelper;
import atws.shared.chart.ChartHost2;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;
import contractdetails.chart.ContractDetailsChartSubscription;
import app.contract3.ComboContract;
import control.Record;
import app.jaltavio.ContractJaltaVioModel;
import app.platform.SubscriptionManager;
import app.records.RecordRouter;
import app.resources.AndroidResources;
import utils.CommonUtils2;

/**
 * Logic of the full-screen chart. When opened from a contract details screen, the chart state
 * of that screen is picked up, otherwise a new chart is created.
 */
public class FullScreenChartFragment extends AbstractActivityLogic<FullScreenChartActivity, ComboContract, Record> implements ChartHost2 {

  /**
   * Owns the record router that getChartData and setChartData expose to ChartHost2 callers.
   */
  public final ChartHelper chartHelper;
  /**
   * Set only by createHelper, so getMenuHandler returns null and beforeBind cannot run until
   * createHelper has run.
   */
  public ChartSubscription chartPresenter;

  /**
   * Chosen once from the args and fixed for the life of this logic; it picks the ChartView mode.
   */
  public final boolean tradingView;
  public final TvOffConfirmation tvOffConfirmation = new TvOffConfirmation();

  /**
   * Keys the inherited helper by a ComboContract built from the record's conidEx, with the record
   * as its parameter, and registers with SubscriptionManager at once.
   */
  public FullScreenChartFragment(Record record, FullScreenChartArgs args) {
    super(args);
    tradingView = FullScreenChartArgs.isTradingView(args);
    chartHelper = new ChartHelper(this, record);
    helper.setKeyAndParam(new ComboContract(record.getConidEx()), record);
    SubscriptionManager.setSubscription(this);
  }

  @Override
  public RecordRouter getChartData() {
    return chartHelper.getRouter();
  }

  @Override
  public void onSubscribe() {
    // Registers again on each subscribe, before the base subscribe and before the chart helper
    // starts.
    SubscriptionManager.setSubscription(this);
    super.onSubscribe();
    chartHelper.start();
  }

  @Override
  public void onUnsubscribe() {
    // Stops the chart helper before the base unsubscribe, which is the reverse of the order in
    // onSubscribe.
    chartHelper.stop();
    super.onUnsubscribe();
  }

  @Override
  public KeyedSubscriber<FullScreenChartActivity, ComboContract, Record> buildHelper() {
    // Gives a new presenter in the mode chosen by tradingView, but unlike createHelper it does not
    // store it in chartPresenter.
    return new ChartSubscription<>(this, true, tradingView ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
  }

  @Override
  public ChartSubscription getMenuHandler() {
    return chartPresenter;
  }

  /**
   * Returns Trader Subscription fragment either from details fragment or creates new if not found
   */
  @Override
  public KeyedSubscriber<FullScreenChartActivity, ComboContract, Record> createHelper(BaseSubscription.SubscriptionKey key) {
    // The key must be a FullScreenChartArgs; any other key type throws ClassCastException here.
    FullScreenChartArgs args = (FullScreenChartArgs) key;
    ChartTraderModel traderModel = null;
    ContractJaltaVioModel ordersModel = null;
    Bundle chartBundle = null;
    int detailsId = FullScreenChartArgs.getDetailsId(args);
    // A details id of -1 means there is no contract details chart to reuse, so the chart is created from scratch
    if (detailsId != -1) {
      // First looks for the chart on an open ContractDetailsActivity2 with this id.
      ChartSubscription chartFromActivity = ContractDetailsRegistry.findChartSubscription(detailsId);
      // Falls back to the chart section of a ContractDetailsActivity4 screen. The lookup key nests
      // a section key, made of the section fragment's class name, "_" and the args' section key,
      // inside a parent key made of the activity class name and the same details id.
      if (chartFromActivity == null) {
        String parentClassName = ContractDetailsActivity4.class.getName();
        BaseSubscription.SubscriptionKey parentKey = new BaseSubscription.SubscriptionKey(parentClassName, detailsId);
        String sectionKeyClassName = ContractDetails4ChartSectionFragment.class.getName()
            + "_" + FullScreenChartArgs.getSectionKey(args);
        BaseSubscription.SubscriptionKey key2 = new BaseSubscription.SubscriptionKey(sectionKeyClassName, parentKey, detailsId);
        ContractDetailsChartSubscription chartFragment = (ContractDetailsChartSubscription) SubscriptionManager.getSubscription(key2);
        if (chartFragment != null) {
          chartFromActivity = chartFragment.getChartSection();
        }
      }
      if (chartFromActivity != null) {
        // In trading-view mode the details chart's trader model is not reused, so a new
        // tradingView-mode model is made below, but the orders model and bundle are still taken.
        if (!FullScreenChartArgs.isTradingView(args)) {
          traderModel = chartFromActivity.getChartViewInstance();
        }
        ordersModel = chartFromActivity.getOrdersModelInstance();
        chartBundle = chartFromActivity.getBundle();
      }
    }
    // Also covers a details id of -1 and a details chart that was not found in either place.
    if (traderModel == null) {
      traderModel = new ChartTraderModel(FullScreenChartArgs.isTradingView(args) ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
    }
    chartPresenter = new ChartSubscription<>(this, true, traderModel);
    if (ordersModel != null) {
      chartPresenter.setOrdersModel(ordersModel);
    }
    if (chartBundle != null) {
      chartPresenter.setBundle(chartBundle);
    }
    return chartPresenter;
  }

  @Override
  public void onUnbindActivity(FullScreenChartActivity activity) {
    // Takes the departing activity off the chart helper's router before the base unbind runs.
    chartHelper.getRouter().setSource(null);
    super.onUnbindActivity(activity);
  }

  @Override
  public void beforeBind(FullScreenChartActivity activity) {
    // Needs chartPresenter to be set, because its orders model is read right after the chart
    // helper is activated on the new activity.
    super.beforeBind(activity);
    chartHelper.activate(activity);
    RowSelection rowSelection = chartPresenter.getOrdersModelInstance();
    if (rowSelection != null) {
      // Gives the orders model, when there is one, a new table adapter bound to the current
      // activity on every bind.
      rowSelection.setAdapter(new TableAdapter2<>(activity(), null, -1));
    }
  }

  public void showTvOffConfirmation() {
    tvOffConfirmation.showPrompt();
  }

  @Override
  public void setChartData(RecordRouter data) {
    chartHelper.setData(data);
  }

  @Override
  public AbstractActivityLogic getHostSettings() {
    // The logic object itself serves as the host settings.
    return this;
  }

  /**
   * Confirmation dialog whose buttons each look up the bound activity when pressed and do nothing
   * past logging if none is bound.
   */
  public final class TvOffConfirmation extends StateDialogSubscription<FullScreenChartActivity>.ButtonDialogState {

    public TvOffConfirmation() {
      // Go back is button one, I am sure button three (it confirms); no button two (Integer.MAX_VALUE)
      super(R.string.GO_BACK, Integer.MAX_VALUE, R.string.I_AM_SURE);
    }

    @Override
    public void onButtonOne() {
      CommonUtils2.logMessage("ConfirmTvOff cancelled");
      FullScreenChartActivity activity = FullScreenChartFragment.this.activity();
      if (activity != null) {
        activity.onTvOffCancelled();
      }
    }

    /**
     * Button two counts as a cancel, so every answer except button three goes to onTvOffCancelled.
     */
    @Override
    public void onButtonTwo() {
      CommonUtils2.logMessage("ConfirmTvOff discarded");
      FullScreenChartActivity activity = FullScreenChartFragment.this.activity();
      if (activity != null) {
        activity.onTvOffCancelled();
      }
    }

    @Override
    public void onButtonThree() {
      CommonUtils2.logMessage("ConfirmTvOff confirmed");
      FullScreenChartActivity activity = FullScreenChartFragment.this.activity();
      if (activity != null) {
        activity.onTvOffConfirmed();
      }
    }

    /**
     * Shows the dialog with the localized chart-off confirmation text.
     */
    public void showPrompt() {
      showMessage(AndroidResources.getString(R.string.TV_CHART_OFF_CONFIRM));
    }

  } // class TvOffConfirmation

  /**
   * Subscription key for the screen that also carries where to find a details chart to reuse: the
   * details id (-1 for none), the trading-view flag and the section key.
   */
  public static final class FullScreenChartArgs extends BaseSubscription.SubscriptionKey {

    public final int detailsId;
    public final boolean tradingView;
    public final String sectionKey;

    public FullScreenChartArgs(BaseSubscription.SubscriptionKey parentKey, int detailsId, boolean isTV, String sectionKey) {
      super(parentKey);
      this.detailsId = detailsId;
      this.tradingView = isTV;
      this.sectionKey = sectionKey;
    }

    public static boolean isTradingView(FullScreenChartArgs args) {
      return args.tradingView;
    }

    public static int getDetailsId(FullScreenChartArgs args) {
      return args.detailsId;
    }

    public static String getSectionKey(FullScreenChartArgs args) {
      return args.sectionKey;
    }

  }

}
