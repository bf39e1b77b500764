/*
 * Base for contract-details sections with no data feed of their own. createSubscription returns
 * the shared null subscription. Layout, title and header flags come from a SectionConfig
 * descriptor, which is built from the fragment arguments on attach. On view creation the section
 * layout is inflated into a descriptor-built wrapper when a parent exists, or against the parent
 * alone otherwise, and then margins are applied. The title view is looked up after the view
 * exists, and the header is refreshed on each resume, so sectionData is null (and logged) until
 * onAttachGuarded has run.
 */
package atws.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import v3.SectionPage;


import org.json.JSONException;

import utils.CommonUtils2;

public abstract class BaseContractDetailsFragment<T extends BaseSubscription> extends BaseFragment<T> implements
    ContractDetailsSection {

  /**
   * Built in onAttachGuarded from the arguments; sectionData and sectionName return null before
   * then.
   */
  private app.bottomsheet.ContractDetailsSection m_fragLogic;
  /**
   * Never assigned in this class; updateHeader passes it to setVisible as it stands.
   */
  public ViewGroup m_sectionHeader;
  public TextView m_titleView;
  private SectionPage m_container;

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
  }

  @Override
  public T createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    // Unchecked cast: the one shared null subscription is returned whatever T is, so subclasses
    // get no live data here unless they override this.
    return (T) BaseSubscription.NULL_SUBSCRIPTION;
  }

  public SectionPage getContainer() {
    return m_container;
  }

  int getLayoutResId() {
    SectionConfig descriptor = sectionData();
    // Integer.MIN_VALUE marks the missing-descriptor case; callers inflate with the returned value
    // directly.
    int result = Integer.MIN_VALUE;
    if (descriptor != null) {
      result = descriptor.getLayoutResId();
    } else {
      logger().err(".getLayoutResId section data is null");
    }

    return result;
  }

  @Override
  public void onAttachGuarded(Context context) {
    super.onAttachGuarded(context);
    // Done on attach so the descriptor is ready when onCreateViewGuarded runs, which comes after
    // attach.
    m_fragLogic = new app.bottomsheet.ContractDetailsSection(getArguments());
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup contentContainer = null;
    View wrapper = null;
    if (container != null) {
      // The wrapper is built from the descriptor and the parent; section content goes into its
      // cd_section group.
      wrapper = ContractDetailsSection.createWrapper(sectionData(), inflater, container);
      if (wrapper != null) {
        contentContainer = wrapper.findViewById(R.id.cd_section);
      }
    } else {
      logger().err(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
    }

    // attachToRoot is false, and the parent only supplies layout params: the wrapper's content
    // group when found, else the fragment's parent. Adding to the content group happens by hand
    // below.
    View view = inflater.inflate(getLayoutResId(), contentContainer != null
        ? contentContainer : container, false);
    if (contentContainer != null) {
      contentContainer.addView(view);
    }

    // Margins go on the inner section view, not on the wrapper.
    ContractDetailsSection.applyMargins(view, sectionData());

    // The fragment's root is the wrapper when one was made; the inner view stands alone only
    // otherwise.
    return wrapper != null ? wrapper : view;
  }

  @Override
  public void onDestroy() {
    // Cleared before super so the destroyed fragment keeps no page reference.
    m_container = null;
    super.onDestroy();
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Runs on every resume, after onViewCreatedGuarded has had its chance to find the title view.
    updateHeader();
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    // Looked up in the root from onCreateViewGuarded, which is the wrapper when one was built;
    // null if no section_title exists, and updateHeader then skips the text.
    m_titleView = view.findViewById(R.id.section_title);
  }

  @Override
  public SectionConfig sectionData() {
    return m_fragLogic != null ? m_fragLogic.getDescriptor() : null;
  }

  @Override
  public String sectionName() {
    return m_fragLogic != null ? m_fragLogic.getDescriptorTitle() : null;
  }

  @Override
  public void setContainer(SectionPage container) {
    m_container = container;
  }

  public void updateHeader() {
    SectionConfig descriptor = sectionData();
    if (descriptor == null) {
      logger().err(".updateHeader section sectionData is null");
      return;
    }

    // The header shows only when the descriptor asks for it and has a title.
    boolean visible = descriptor.isShowHeader() && CommonUtils2.isNotEmpty(descriptor.getTitle());
    // Example: showHeader true with title "Prices" shows the header; showHeader true with an empty
    // title hides it; showHeader false hides it whatever the title.
    BaseUIUtil.setVisible(m_sectionHeader, visible);

    // When hidden, the title keeps its old text; since visible already requires a non-empty title,
    // the nested check shows the title whenever this branch runs.
    if (m_titleView != null && visible) {
      m_titleView.setText(CommonUtils2.nullToEmpty(descriptor.getTitle()));
      BaseUIUtil.setVisible(m_titleView, CommonUtils2.isNotEmpty(descriptor.getTitle()));
    }
  }
}
