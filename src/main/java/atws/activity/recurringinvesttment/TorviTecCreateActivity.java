/*
 * Hosts a TorviTecCreateFragment and hands it the launching intent's extras unchanged as its
 * arguments.
 */
package atws.activity.recurringinvesttment;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class TorviTecCreateActivity extends Gen2WebViewActivity {
    @Override
    public Gen2WebViewFragment createFragment() {
        TorviTecCreateFragment f = new TorviTecCreateFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }
}
