/*
 * Connects a contract-details chart section to its subscription lifecycle. The constructor
 * registers the object with the section's subscription host and builds a RecordFragmentBinder for
 * the model's record, while the ChartSubscription helper receives the same record. On bind, the
 * chart helper takes the orders model from the section's orders subscription and the binder
 * attaches to the section; unbind clears it again. Subscribe and unsubscribe run the base logic
 * first, then start or stop the binder.
 */
package contractdetails.chart;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails.SubscriptionHost;
import atws.activity.contractdetails4.RecordFragmentBinder;
import atws.activity.contractdetails4.SectionDelegate;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.chart.ChartView;

import app.contract3.ComboContract;
import app.jaltavio.ContractJaltaVioModel;
import app.table.cells.ContractDetails4OrderSubscription;
import control.Record;

public class ContractDetailsChartSubscription extends AbstractActivityLogic<BaseActivity, ComboContract, Record> {
   public final RecordFragmentBinder chart;

   /**
    * Without a host the error is logged and construction continues, so the binder is still built
    * but the object is not registered under the carousel index.
    */
   public ContractDetailsChartSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic logic, ContractDetails4SectionDescriptor descriptor, ContractDetailsModel model) {
      super(key);
      SubscriptionHost manager = logic.getSubscriptionManager();
      if (manager != null) {
         manager.registerSubscription(this, logic.getCarouselIdx());
      } else {
         this.getLogger().err(".constructor can't register subscription. CD subscription manager was not found");
      }

      Record record = model.getRecord();
      this.chart = new RecordFragmentBinder(record, descriptor.sectionMktDataFlags(model));
      // getChartSection casts getHelper(), so the helper must already exist once super(key)
      // returns; otherwise this line fails.
      this.getChartSection().setRecord(record.getKey(), record);
   }

   @Override
   public void beforeSubscriptionBind(BaseActivityDelegate client) {
      SectionDelegate section = (SectionDelegate)client;
      SubscriptionHost manager = section.subscriptionManager();
      if (manager != null) {
         // The orders model comes from the sibling ORDERS subscription; if that subscription is
         // absent or of another type, setOrdersModel is not called and the helper keeps whatever
         // orders model it had.
         BaseSubscription subscription = manager.locateSubscription(ContractDetails4SectionDescriptor.ORDERS);
         if (subscription instanceof ContractDetails4OrderSubscription) {
            ContractJaltaVioModel ordersModel = ((ContractDetails4OrderSubscription)subscription).getOrdersModel();
            ChartSubscription<BaseActivity> chartHelper = (ChartSubscription)this.getHelper();
            if (chartHelper != null) {
               chartHelper.setOrdersModel(ordersModel);
            }
         }
      }

      super.beforeSubscriptionBind(client);
      if (client instanceof SectionDelegate) {
         // The binder is attached only for SectionDelegate clients and is cleared again in
         // onUnbindSubscription.
         this.chart.attachFragment(section);
      }

   }

   @Override
   public KeyedSubscriber<BaseActivity, ComboContract, Record> buildHelper() {
      // Returns no helper; the chart helper is produced by createHelper.
      return null;
   }

   public ChartSubscription<BaseActivity> getChartSection() {
      return (ChartSubscription)this.getHelper();
   }

   @Override
   public KeyedSubscriber<BaseActivity, ComboContract, Record> createHelper(BaseSubscription.SubscriptionKey key) {
      return new ChartSubscription<>(this, false, ChartView.Mode.contractDetails4);
   }

   @Override
   public String loggerName() {
      return "ContractDetails4ChartSectionSubscription";
   }

   @Override
   public void onSubscribe() {
      super.onSubscribe();
      this.chart.subscribe();
   }

   @Override
   public void onUnbindSubscription(BaseActivityDelegate client) {
      super.onUnbindSubscription(client);
      if (client instanceof SectionDelegate) {
         this.chart.clearFragment();
      }

   }

   @Override
   public void onUnsubscribe() {
      super.onUnsubscribe();
      this.chart.unsubscribe();
   }
}
