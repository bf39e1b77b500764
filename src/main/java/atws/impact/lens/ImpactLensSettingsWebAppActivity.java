/*
 * Opens the settings web app for a given lens. getStartIntent packs the lens's settings relative
 * URL, settings title and code name into a WebRequestParams extra under a fixed key.
 * createFragment then passes all intent extras to the settings fragment as its arguments.
 */
package atws.impact.lens;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppActivity;
import atws.shared.web.Lens;
import atws.shared.web.WebRequestParams;

public class ImpactLensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<ImpactLensSettingsWebAppFragment> {

    public static Intent getStartIntent(Context context, Lens lens) {
        Intent intent = new Intent(context, ImpactLensSettingsWebAppActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", new WebRequestParams().setRelUrl(lens.settingsRelativeURL()).setTitle(lens.settingsTitle()).setLensCodeName(lens.codeName()));
        return intent;
    }

    @Override
    public ImpactLensSettingsWebAppFragment createFragment() {
        return ImpactLensSettingsWebAppFragment.getInstance(getIntent().getExtras());
    }
}
