/*
 * Generic activity for a lens web page that takes an account-selector-aware container; by default
 * it hosts the Impact Lens container.
 */
package atws.activity.melneno.restapiwebapp.lens.impact;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;
import atws.app.R;

public class ImpLensWebActivity<Frag extends ContainerForWebAppWithAccountSelector>
    extends BaseLeafWebActivityAccountSelectorAware<Frag> {
  public static Intent getStartIntent(Context ctx) {
    return new Intent(ctx, ImpLensWebActivity.class);
  }

  @Override
  public int customTitleLayoutId() {
    // The 3-dot title layout is used when the page is opened as root, and the back-button layout
    // otherwise.
    return openInRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back;
  }

  @Override
  public Frag createFragment() {
    ImpLensContainerFragment r = new ImpLensContainerFragment();
    r.setArguments(getIntent().getExtras());
    // The cast to Frag is unchecked; subclasses with another container type, such as
    // SolvaLixWebAppActivity, override this method.
    return (Frag) r;
  }
}
