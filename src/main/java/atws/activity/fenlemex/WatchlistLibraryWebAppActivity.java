/*
 * A host activity for the watchlist library web app. It builds the fragment from the launch
 * intent's extras and lets the fragment drive the toolbars: it adds, clears and titles custom tool
 * views on each toolbar it has. The extras written by createIntent are read back in
 * WatchlistLibraryWebAppFragment.createSubscription. Every finish reports RESULT_OK. A new intent
 * carrying the quotes-page-modified key resubscribes both the web app and the primary quotes
 * panel.
 */
package atws.activity.fenlemex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.TwsToolbar;

import java.util.ArrayList;
import java.util.List;

public class WatchlistLibraryWebAppActivity<F extends WatchlistLibraryWebAppFragment>
    extends WebDrivenFragmentActivity<F> {

  @Override
  public F createFragment() {
    // This builds the base fragment type and casts it to F. Subclasses such as
    // ScannersWebAppActivity override it to supply their own fragment.
    WatchlistLibraryWebAppFragment df = new WatchlistLibraryWebAppFragment();
    df.setArguments(getIntent().getExtras());
    return (F) df;
  }

  @Override
  public List<View> addToolbarCustomToolView(int layoutResId, int width, int height, int leftMargin, int rightMargin, int gravity, String tag) {
    List<View> views = new ArrayList<>();
    for (TwsToolbar toolbar: getTwsToolbars()) {
      View view = getLayoutInflater().inflate(layoutResId, toolbar, false);
      view.setTag(tag);
      toolbar.addToolView(view, width, height, leftMargin, rightMargin, gravity);
      views.add(view);
    }

    return views;
  }


  @Override
  public void clearToolbarToolViews() {
    for (TwsToolbar toolbar: getTwsToolbars()) {
      toolbar.resetViews();
    }
  }

  @Override
  public void finish() {
    // Setting RESULT_OK before super.finish means a caller using startActivityForResult sees
    // success however the screen is closed.
    setResult(Activity.RESULT_OK);
    super.finish();
  }

  @Override
  public void onNewIntentGuarded(Intent intent) {
    super.onNewIntentGuarded(intent);
    Bundle extras = intent != null ? intent.getExtras() : null;
    // Only the presence of the key matters; its value is not read.
    if (extras != null && extras.containsKey("atws.form.quotes.quotesPageContentModified")) {
      fragment().resubscribeWebAppAndWatchlist();
    }
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    onResumeGuardedInt();
  }

  public void onResumeGuardedInt() {
    // Clearing FLAG_NOT_TOUCHABLE lets the window accept touches again after resume.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  @Override
  public boolean isNavigationRoot() {
    return false;
  }

  @Override
  public void setNavigationType(TwsToolbar.NavDefaultDrawable defaultBackDrawable) {}

  @Override
  public void setTitle(String toolBarTitle, int toolBarSubTitle) {
    for (TwsToolbar toolbar: getTwsToolbars()) {
      toolbar.setTitleText(toolBarTitle);
    }
  }

  /**
   * The tab is stored as a Serializable and the mode by its code name. Both are optional and left
   * out when null. createSubscription then sets a null tab and leaves the mode unset.
   */
  public static Intent createIntent(Context context, WatchlistLibraryWebAppSubscription.ScreenOpenMode mode, WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
    Intent intent = new Intent(context, WatchlistLibraryWebAppActivity.class);
    intent.putExtra("atws.skip_check.feature.intro", true);
    if (libraryTab != null) {
      intent.putExtra("atws.activity.ccp_cloud.watchlist.tab", libraryTab);
    }

    if (mode != null) {
      intent.putExtra("atws.activity.newslistactivity.mode", mode.codeName());
    }

    return intent;
  }
}
