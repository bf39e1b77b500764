/*
 * Activity that reuses the Impact Lens web activity but hosts a SolvaLix container instead,
 * handing the launching Intent's extras to it as fragment arguments.
 */
package atws.activity.melneno.restapiwebapp.lens.fin;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;

public class SolvaLixWebAppActivity extends ImpLensWebActivity<SolvaLixContainerFragment> {
  public static Intent getStartIntent(Context ctx) {
    return new Intent(ctx, SolvaLixWebAppActivity.class);
  }
  @Override
  public SolvaLixContainerFragment createFragment() {
    SolvaLixContainerFragment r = new SolvaLixContainerFragment();
    r.setArguments(getIntent().getExtras());
    return r;
  }
}
