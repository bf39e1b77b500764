/*
 * Base fragment for lens settings pages that finds its lens from the init data's lens code name
 * and uses it for the title.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import atws.activity.melneno.restapiwebapp.lens.LensWebAppSubscription;
import atws.activity.base.ToolbarHost;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.web.Lens;

import melneno.WebAppType;

public abstract class BaseLensSettingsWebAppFragment<SubsT extends LensWebAppSubscription> extends RestWebAppFragment<SubsT> {

  public Lens getCurrentLens() {
    return Lens.byCodeName(webappInitData().getLensCodeName());
  }

  @Override
  public String getTitle() {
    LensWebAppSubscription subscription = getSubscription();
    String titleFromSubscription = subscription != null ? subscription.getQueriedTitle() : null;
    Lens lens = getCurrentLens();
    // Title order: the subscription's queried title, else the lens settings title, else an empty
    // string when no lens is found.
    return titleFromSubscription == null ? (lens != null ? lens.settingsTitle() : "") : titleFromSubscription;
  }

  public void setupTitle(String queriedTitle) {
    ToolbarHost toolbarHost = twsToolbarAccessor();
    // Without a toolbar host the title is not set.
    if (toolbarHost != null) {
      toolbarHost.setTitle(queriedTitle, getTitleView());
    }
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.RestApi_SSO;
  }
}
