/*
 * Hosts one VelvaTiaFragment that takes the launch intent's extras as its arguments, and uses the
 * same extras to decide whether the activity is a navigation root.
 */
package atws.activity.velvatia;

import atws.activity.melneno.WebDrivenFragmentActivity;

/**
 * Activity to display IBot UI (Instance of {@link VelvaTiaFragment}).
 *
 */
public class VelvaTiaActivity extends WebDrivenFragmentActivity<VelvaTiaFragment> {

  @Override
  public boolean isNavigationRoot() {
    return VelvaTiaFragment.isNavigationRootFromBundle(getIntent().getExtras());
  }

  @Override
  public VelvaTiaFragment createFragment() {
    VelvaTiaFragment f = new VelvaTiaFragment();
    f.setArguments(getIntent().getExtras());
    return f;
  }
}
