/*
 * A transparent host activity for the scanners library. It creates a ScannersLibraryWebAppFragment
 * with the launch intent's extras as arguments. The toolbar search button opens contract search
 * under RequestCodes.SEARCH_RESULT, the code the fragment checks when it returns.
 */
package atws.activity.fenlemex;

import android.view.View;

import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

public class ScannersWebAppActivity extends WatchlistLibraryWebAppActivity<ScannersLibraryWebAppFragment> {

  @Override
  public boolean isTransparent() {
    return true;
  }

  @Override
  public ScannersLibraryWebAppFragment createFragment() {
    ScannersLibraryWebAppFragment df = new ScannersLibraryWebAppFragment();
    df.setArguments(getIntent().getExtras());
    return df;
  }

  @Override
  public View.OnClickListener getSearchClickListener() {
    return view -> startActivityForResult(SelectContractIntents.baseIntent(ScannersWebAppActivity.this), RequestCodes.SEARCH_RESULT);
  }
}
