/*
 * Settings fragment whose subscription type depends on the current lens.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import android.os.Bundle;

import app.solvalix.SolvaLixWebAppLogic;
import atws.activity.melneno.restapiwebapp.lens.LensWebAppSubscription;
import lensimpl.DefaultLensSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.Lens;
import atws.shared.web.WebRequestParams;

public class LensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<LensWebAppSubscription> {

  public static LensSettingsWebAppFragment getInstance(Bundle bundle) {
    LensSettingsWebAppFragment r = new LensSettingsWebAppFragment();
    r.setArguments(bundle);
    return r;
  }
  @Override
  public LensWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
    // The FIN lens gets a SolvaLixWebAppLogic subscription; every other lens, and a null lens,
    // gets a DefaultLensSubscription.
    return getCurrentLens() == Lens.FIN ? new SolvaLixWebAppLogic(key, params) : new DefaultLensSubscription(key, params);
  }

  @Override
  public String loggerName() {
    return "LensSettingsWebAppFragment";
  }

}
