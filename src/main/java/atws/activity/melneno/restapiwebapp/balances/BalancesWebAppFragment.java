/*
 * Shows balances through a REST-backed web app and creates a BalancesSubscription for each key and
 * request params. It adds a privacy setting to the inherited config items, and it reports config
 * items only when privacy mode is allowed or extended logging is on. It keeps its instance across
 * orientation changes, closes on a nav menu click, returns to the alternate page mode on back
 * press once loaded, and uses a scrolling layout.
 */
package atws.activity.melneno.restapiwebapp.balances;

import android.os.Bundle;

import app.ui.AppUiUtil;

import atws.activity.base.BaseActivity;
import atws.activity.base.PageMode;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.PersistentSettings;
import atws.shared.web.WebRequestParams;

import balances.BalancesSubscription;

import control.AllowedFeatures;

import java.util.List;

import melneno.WebAppType;

public class BalancesWebAppFragment extends RestWebAppFragment<BalancesSubscription> implements ConfigMenuHost {

  /**
   * Factory called by BalancesContainerFragment; args may be null, and the container later
   * replaces a null bundle with a new one before writing account data into it.
   */
  public static BalancesWebAppFragment getInstance(Bundle args) {
    BalancesWebAppFragment fragment = new BalancesWebAppFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public PageMode backPressActionForLoadedWebApp() {
    return PageMode.ALTERNATE;
  }

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> result = super.configItemsList();
    // Adds to the list returned by super, so the privacy item comes after the inherited items; the
    // cast throws if the host activity is not a BaseActivity.
    AppUiUtil.addPrivacyConfig((BaseActivity) getActivity(), result);
    return result;
  }

  @Override
  public boolean configItemsPresent() {
    return AllowedFeatures.PRIVACY_MODE.isAllowed(true) || PersistentSettings.instance.isExtendedLog();
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // do not recreate BalancesWebAppFragment during orientation change
    super.onCreateGuarded(savedInstanceState);
    setRetainInstance(true);
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.IServer_AccountSupport_SSO_JSI;
  }

  @Override
  public BalancesSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
    return new BalancesSubscription(key, params);
  }

  @Override
  public boolean closeOnNavMenuClick() {
    return true;
  }

  @Override
  public int getWebDrivenLayout() {
    return R.layout.scrolling_web_driven_layout;
  }

  @Override
  public boolean privacyModeSupport() {
    return true;
  }
}
