/*
 * Web app activity hosting an OpenIAFragment built from the intent's extras. It uses the Impact IA
 * portfolio title layout with a close button, supports theming, and is neither a navigation root
 * nor shown with the Impact trade launchpad.
 */
package atws.impact.portfolio.ia;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;

public class OpenIAActivity extends RestWebAppActivity<OpenIAFragment> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Toolbar and button are looked up with null checks, so a title layout without the button
        // simply gets no close handler. When the button is present, tapping it finishes the
        // activity.
        ViewGroup toolbar = getTwsToolbar();
        if (toolbar != null) {
            ImageView closeButton = toolbar.findViewById(R.id.ia_close_button);
            if (closeButton != null) {
                closeButton.setOnClickListener(v -> finish());
            }
        }
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public OpenIAFragment createFragment() {
        OpenIAFragment f = new OpenIAFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_ia_portfolio;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
