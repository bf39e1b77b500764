/*
 * Activity that opens the settings page of a given lens.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import android.content.Context;
import android.content.Intent;

import atws.shared.web.Lens;
import atws.shared.web.WebRequestParams;

public class LensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<LensSettingsWebAppFragment> {

  public static Intent getStartIntent(Context ctx, Lens lens) {
    Intent r = new Intent(ctx, LensSettingsWebAppActivity.class);
    // One WebRequestParams extra carries the lens's settings relative URL, settings title and code
    // name; the fragment receives all the extras as its arguments.
    r.putExtra("atws.activity.webapp.url.data", new WebRequestParams().setRelUrl(lens.settingsRelativeURL()).setTitle(lens.settingsTitle()).setLensCodeName(lens.codeName()));
    return r;
  }
  @Override
  public LensSettingsWebAppFragment createFragment() {
    return LensSettingsWebAppFragment.getInstance(getIntent().getExtras());
  }

}
