/*
 * Web app fragment for the SolvaLix page, built on the Impact Lens fragment but with its own title
 * and subscription type.
 */
package atws.activity.melneno.restapiwebapp.lens.fin;

import android.os.Bundle;

import app.solvalix.SolvaLixWebAppSubscription;
import app.resources.AndroidResources;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import control.AllowedFeatures;
import control.Control;

public class SolvaLixWebAppFragment extends ImpLensWebAppFragment<SolvaLixWebAppSubscription> {

  public static SolvaLixWebAppFragment getSolvaLixFragmentInstance(Bundle bundle) {
    SolvaLixWebAppFragment r = new SolvaLixWebAppFragment();
    r.setArguments(bundle);
    return r;
  }

  @Override
  public String getTitle() {
    // Under Impact the title is empty; otherwise it is the FIN lens string resource.
    return AllowedFeatures.isImpact() ? "" : AndroidResources.getString(R.string.FIN_LENS);
  }

  @Override
  public SolvaLixWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
    // The subscription is bound to the account current at creation time, read from the Control
    // singleton.
    return new SolvaLixWebAppSubscription(key, params, Control.getInstance().getAccount());
  }

  @Override public String loggerName() {
    return "SolvaLixWebAppFragment";
  }
}
