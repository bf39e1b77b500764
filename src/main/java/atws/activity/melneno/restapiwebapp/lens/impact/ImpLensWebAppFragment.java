/*
 * Fragment for the Impact Lens REST web app, also used as the base for other lens pages that bring
 * their own subscription type. It keeps its instance across recreation, supports account changes
 * and privacy mode, and adds a privacy entry to the config menu. Its subscription is created with
 * the account current at that moment, and it is torn down when the fragment detaches rather than
 * when it is destroyed.
 */
package atws.activity.melneno.restapiwebapp.lens.impact;

import android.content.Intent;
import android.os.Bundle;

import r2.ImpLensSubscription;
import app.resources.AndroidResources;
import app.ui.AppUiUtil;
import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentLogic;
import atws.activity.base.PageMode;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.util.RequestCodes;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.FullscreenPolicy;
import atws.shared.web.WebRequestParams;

import control.Control;

import java.util.List;

import melneno.WebAppType;

/**
 * Impact Dashboard web app fragment
 */
public class ImpLensWebAppFragment<Subs extends ImpLensSubscription> extends RestWebAppFragment<Subs>
    implements ConfigMenuHost {

  @Override
  public boolean supportsAccountChange() {
    return true;
  }

  @Override
  public boolean privacyModeSupport() {
    return true;
  }

  public static ImpLensWebAppFragment<ImpLensSubscription> getImpDashFragmentInstance(Bundle bundle) {
    ImpLensWebAppFragment<ImpLensSubscription> r = new ImpLensWebAppFragment<ImpLensSubscription>();
    r.setArguments(bundle);
    return r;
  }

  @Override
  public PageMode backPressActionForLoadedWebApp() {
    return PageMode.ALTERNATE;
  }

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> fromSuper = super.configItemsList();
    // Appends the privacy config item to the list returned by super and returns that same list.
    AppUiUtil.addPrivacyConfig((BaseActivity) getActivity(), fromSuper);
    return fromSuper;
  }

  @Override
  public FragmentLogic createFragmentLogic() {
    // onFragmentDestroy is left empty and the destroy logic runs from onFragmentDetach instead, so
    // the subscription is destroyed on detach rather than on destroy.
    return new FragmentLogic(this) {
      @Override
      public void onFragmentDestroy() {
      }

      @Override
      public void onFragmentDetach() {
        // super.onFragmentDestroy is the base FragmentLogic's destroy logic, not the empty
        // override above.
        super.onFragmentDestroy();
      }
    };
  }

  @Override public String getTitle() {
    return AndroidResources.getString(R.string.IMPACT_LENS);
  }

  /**
   * Privacy is not allowed in full-screen web app mode
   */
  @Override
  public boolean isPrivacyModeToggleEnabled() {
    WebRequestParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
    // Example: params with full-screen display rules give false; missing params or non-full-screen
    // rules defer to super.
    return (params != null && FullscreenPolicy.isFullscreen(params.getDisplayRules())) ? false : super.isPrivacyModeToggleEnabled();
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case RequestCodes.REFRESH_WEB_APP:
        // A refresh request is sent to the web app only once the page has loaded; before that the
        // result is ignored here.
        if (pageLoaded()) sendToWebApp("{\"action\":\"refresh\"}");
        break;
      default:
        break;
    }
    // super runs for every request code, including REFRESH_WEB_APP.
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }

  @Override
  public void onCreateGuarded(Bundle icicle) {
    super.onCreateGuarded(icicle);
    // Retaining the instance keeps this fragment object alive across configuration changes instead
    // of recreating it.
    setRetainInstance(true);
  }

  @Override
  public void onPauseGuarded() {
    super.onPauseGuarded();
  }

  @Override
  public Subs newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
    // The cast to Subs is unchecked; subclasses with another subscription type, such as
    // SolvaLixWebAppFragment, override this method.
    return (Subs) new ImpLensSubscription(key, params, Control.getInstance().getAccount());
  }

  @Override
  public boolean configItemsPresent() {
    return true;
  }

  public int getWebDrivenLayout() {
    return R.layout.scrolling_web_driven_layout;
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.RestApi_SSO;
  }

  @Override
  public String loggerName() {
    return "ImpLensWebAppFragment";
  }
}
