/*
 * Orders section of the contract-details page. It wraps its layout like the other sections and
 * shares a BottomSheetToHeaderViewModel with its parent fragment. While resumed, m_extraListener
 * sits on the subscription's orders model. Each change recounts all, active and open orders, with
 * the contract's investments added to all and open, pushes the counts to the header model and
 * reapplies visibility. In orders mode the title is hidden, and the content is hidden too when
 * exactly one open item exists on a single account; the first order row is then handed to the
 * header. Title-mode changes observed from the view also reapply visibility.
 */
package atws.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import atws.activity.contractdetails.BottomSheetToHeaderViewModel;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails.ContractDetailsTableAdapter;
import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;

import v3.SectionPage;

import control.AllowedFeatures;
import control.Control;

import app.bottomsheet.OrderRowHolder;

import app.jaltavio.BaseOrdersModel;
import app.jaltavio.ContractJaltaVioModel;

import logic.BaseOrderRow;

import app.snapshot.OrdersTable;

public class ContractDetails3OrdersFragment extends BaseContractDetailsOrdersFragment implements ContractDetailsSection {

  /**
   * Taken from the parent fragment's store on every onCreateViewGuarded, so the listener and
   * handleVisibility rely on a view having been created first.
   */
  private BottomSheetToHeaderViewModel m_headerViewModel = null;

  private View m_sectionContent = null;
  private View m_sectionTitle = null;

  /**
   * Example: 3 orders with 2 active and 1 open, plus 2 investments, posts all 5, active 2, open 3.
   */
  private final Runnable m_extraListener = () -> {
    if (m_record != null) {
      ContractJaltaVioModel model = getOrCreateSubscription().ordersSubscription();
      // Investments count toward all and open but not toward active.
      int investmentsCount = TorviTecManager.getInstance().getInvestmentsForConId(m_record.getContract().getConId()).size();

      int all = PortfolioUtils.countAllOrders(model) + investmentsCount;
      int active = PortfolioUtils.countActiveOrders(model);
      int open = PortfolioUtils.countOpenOrders(model) + investmentsCount;
      m_headerViewModel.getOrderCounts().setValue(new BottomSheetToHeaderViewModel.OrderCounts(all, active, open));
      handleVisibility();
    } else {
      logger().err("m_extraListener can't process event. Record is null");
    }
  };

  /**
   * Built from the arguments on attach; supplies the descriptor behind the layout, wrapper and
   * section name.
   */
  private app.bottomsheet.ContractDetailsSection m_fragLogic;

  private void handleVisibility() {
    final boolean ordersModeAndOpenOrdersModel = m_headerViewModel.isOrdersMode();
    if (ordersModeAndOpenOrdersModel) {
      BaseUIUtil.setVisible(m_sectionTitle, false);
      // Reads the last counts the listener posted; an open count of 1 with a single account sets
      // the flag and hides the content.
      boolean hasOnlyPartialFills = ((BottomSheetToHeaderViewModel.OrderCounts) m_headerViewModel.getOrderCounts().getValue()).getOpenCount() == 1
          && Control.getInstance().getAllocationDataHolder().isSingleAccount();
      BaseUIUtil.setVisible(m_sectionContent, !hasOnlyPartialFills);
      // The first row goes to the header only when the model has rows.
      if (hasOnlyPartialFills && !getOrCreateSubscription().ordersSubscription().getRows().isEmpty()) {
        m_headerViewModel.getOrderRow().setValue((BaseOrderRow) getOrCreateSubscription().ordersSubscription().getRows().get(0));
      }
    } else {
      // Outside orders mode, both title and content are shown.
      BaseUIUtil.setVisible(m_sectionTitle, true);
      BaseUIUtil.setVisible(m_sectionContent, true);
    }
  }

  @Override
  public OrdersTable createOrdersAdapter(BaseOrdersModel ordersModel) {
    // The row layout depends on the build flag; the single OrderRowTable column supplies a holder
    // drawing the whole row.
    return new ContractDetailsTableAdapter(getActivity(), ordersModel, this, new OrderRowTable(ordersModel),
        AllowedFeatures.isHsbcGlobalTraderOnly() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row);
  }

  @Override
  public int getLayoutResId() {
    SectionConfig descriptor = sectionData();
    // Integer.MIN_VALUE marks the missing-descriptor case.
    int result = Integer.MIN_VALUE;
    if (descriptor != null) {
      result = descriptor.getLayoutResId();
    } else {
      logger().err(".getLayout section descriptor is null");
    }

    return result;
  }

  @Override
  public void onAttachGuarded(Context context) {
    super.onAttachGuarded(context);
    m_fragLogic = new app.bottomsheet.ContractDetailsSection(getArguments());
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // Nothing to do before the view: the subscription is made in onCreateViewGuarded.
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Built once per view lifetime; the base class clears m_rootView in onDestroyViewGuarded.
    if (m_rootView == null) {
      m_rootView = inflater.inflate(getLayoutResId(), container, false);
      ViewGroup contentContainer = null;
      View wrapper = null;
      if (container != null) {
        wrapper = ContractDetailsSection.createWrapper(sectionData(), inflater, container);
        if (wrapper != null) {
          contentContainer = wrapper.findViewById(R.id.cd_section);
        }
      } else {
        logger().err(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
      }

      // Inflated against the wrapper's cd_section group when found, then added to it by hand.
      View view = inflater.inflate(getLayoutResId(), contentContainer != null
          ? contentContainer : container, false);
      if (contentContainer != null) {
        contentContainer.addView(view);
      }

      // The root is the wrapper when one exists, so title and content are found anywhere in the
      // wrapped tree.
      m_rootView = wrapper != null ? wrapper : view;
      ContractDetailsSection.applyMargins(view, sectionData());

      // The subscription must exist before onResumeGuarded registers the listener on its orders
      // model.
      getOrCreateSubscription(); // ensure the subscription exists

      m_sectionTitle = m_rootView.findViewById(R.id.section_title);
      m_sectionContent = m_rootView.findViewById(R.id.section_content);
    }

    // Uses the parent fragment's store so parent and section share one instance;
    // requireParentFragment throws IllegalStateException when there is no parent fragment.
    m_headerViewModel = new ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel.class);

    return m_rootView;
  }

  @Override
  public void onPauseGuarded() {
    super.onPauseGuarded();
    // Paired with the registration in onResumeGuarded, so counts are pushed only while resumed.
    getOrCreateSubscription().ordersSubscription().removeListener(m_extraListener);
  }

  @Override
  public void onResumeGuarded() {
    // Registered before super's resume work.
    getOrCreateSubscription().ordersSubscription().addListener(m_extraListener);
    TorviTecManager.getInstance().reloadAccounts(requireContext());
    super.onResumeGuarded();
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
    super.onViewCreatedGuarded(view, savedInstanceState);
    // Observed with the view as lifecycle owner; each title-mode change reapplies visibility.
    m_headerViewModel.getTitleMode().observe(getViewLifecycleOwner(), bottomSheetSection -> handleVisibility());
  }

  @Override
  public void setContainer(SectionPage container) {
  }

  @Override
  public SectionConfig sectionData() {
    return m_fragLogic != null ? m_fragLogic.getDescriptor() : null;
  }

  @Override
  public String sectionName() {
    SectionConfig section = sectionData();
    // The name is the descriptor's code name, unlike the title used in
    // BaseContractDetailsFragment.
    return section != null ? section.getCodeName() : null;
  }

  @Override
  public String loggerName() {
    return "ContractDetails3OrdersFragment";
  }

  @Override
  public ContractDetailsOrderSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    Bundle arguments = getArguments();
    if (arguments == null) {
      // The model below is built from the arguments, so none means no subscription.
      throw new IllegalArgumentException("Fragment has no arguments");
    }
    ContractDetailsModel model = new ContractDetailsModel(arguments);
    // m_record is whatever setRecord stored before the first onCreateViewGuarded, where the
    // subscription is first requested.
    return new ContractDetailsOrderSubscription(key, m_record, model);
  }

  public static class OrderRowTable extends TableColumn {
    public final BaseOrdersModel model;

    public OrderRowTable(BaseOrdersModel model) {
      // The column header is a single empty string.
      super(100, 3, -1, new String[]{""});
      this.model = model;
    }

    @Override
    public ColumnHolder createHolder(View v) {
      return new OrderRowHolder(v, true, model);
    }
  }

}
