/*
 * Shows one REST web-app section in contract details and forwards its user actions to the paired
 * subscription. The subscription is looked up again through the host each time it is needed, so
 * the view holds no reference to it. Expanding or collapsing switches the subscription's
 * webAppEnabled flag, and expanding also marks it subscribed. A "show more" link is added to the
 * title and shown only while the section is expanded, a more URL exists and the subscription
 * reports SSO pending.
 */
package atws.activity.melneno.restapiwebapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails2.SectionHost;
import atws.activity.contractdetails2.WebViewSectionWrapper;
import atws.app.R;
import atws.shared.persistent.CdSection;
import atws.shared.util.BaseUIUtil;

import app.contract3.ContractDescription2;

import control.Record;

import utils.CommonUtils2;

import melneno.WebAppType;

/**
 * View part of a REST web driven section.
 *
 * Subscription data and logic are kept in the paired subscription.
 */
public class RestWebAppSectionView<SubsT extends RestWebAppSectionSubscription> extends WebViewSectionWrapper {

  /**
   * Null until initTitle inflates it.
   */
  public TextView showMoreLink;
  public final CdSection sectionData;

  public RestWebAppSectionView(CdSection appData, ViewGroup parent, SectionHost host, ContractDescription2 contractDescription, int position) {
    super(appData.getId(), parent, host, contractDescription, position, appData.getCaption());
    sectionData = appData;
  }

  @Override
  public void buildContent(Object data) {
  }

  @Override
  public View initTitle(String caption) {
    View view = super.initTitle(caption);

    ViewGroup extraHoler = (ViewGroup) view.findViewById(R.id.sectionTitleExtraContainer);
    // Inflated into the title's extra container and hidden at first; updateShowMoreLink decides
    // its visibility later.
    showMoreLink = (TextView) LayoutInflater.from(view.getContext()).inflate(R.layout.reuters_section_extra_header, extraHoler)
        .findViewById(R.id.show_more_link);
    showMoreLink.setVisibility(View.GONE);
    showMoreLink.setOnClickListener(this::onShowMoreClicked);
    return view;
  }

  private void onShowMoreClicked(View v) {
    SubsT subscription = getSubscription2();
    if (subscription != null) {
      subscription.openMoreUrl(getHost().headerTitle().toString());
    }
  }

  public SubsT createSubscription(CdSection data, boolean isExpanded, Record record) {
    // Always builds the base subscription class behind an unchecked cast, so a view typed with a
    // subclass of SubsT must override this method.
    return (SubsT) new RestWebAppSectionSubscription(data, isExpanded, record);
  }
  
  public SubsT getSubscription2() {
    // Looked up by section data in the host's subscription; the result may be null, which is why
    // every caller checks it.
    return (SubsT) getHost().getSubscription().getSectionSubscription(sectionData);
  }
  
  public void refreshWebApp(boolean shouldResubscribe) {
    // Reloads only when a web view exists and a resubscribe is requested; otherwise nothing
    // happens.
    if (getWebView() != null && shouldResubscribe) {
      getWebView().webAppProcessor().reload();
    }
  }

  @Override
  public WebAppType getWebAppType() {
    return WebAppType.RestApi_SSO;
  }
  
  public final RestWebAppSectionSubscription applyWebAppEnabled(boolean isExpanded) {
    RestWebAppSectionSubscription subscription = getSubscription2();
    if (subscription != null) {
      subscription.setWebAppEnabled(isExpanded);
    }
    return subscription;
  }
  
  @Override
  public void onExpandFinished(boolean isExpanded) {
    super.onExpandFinished(isExpanded);
    RestWebAppSectionSubscription subscription = applyWebAppEnabled(isExpanded);
    // Only expanding subscribes, and only when not already subscribed; collapsing just turns
    // webAppEnabled off.
    if (isExpanded && subscription != null && !subscription.isSubscribed()) {
      subscription.setSubscribed(true);
    }
    updateShowMoreLink(isExpanded);
  }
  
  @Override
  public void onResult(Integer statusCode) {
    // A null status code shows the link again, if the other conditions allow it; any non-null code
    // leaves it as it is.
    if (statusCode == null) {
      updateShowMoreLink(true);
    }
  }

  public final void updateShowMoreLink(boolean visible) {
    RestWebAppSectionSubscription subscription = getSubscription2();
    // Without a subscription the link keeps its current visibility.
    if (subscription != null) {
      BaseUIUtil.setVisible(showMoreLink,visible && isExpanded() &&
          CommonUtils2.isNotEmpty(sectionData.getUrls().getMoreUrlValue()) && subscription.isSsoPending());
    }
  }

}
