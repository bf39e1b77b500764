/*
 * Base activity for lens settings web pages. It turns off the trade launchpad and feature intros,
 * and suppresses one kind of bottom sheet for first-time users. It also delays closing until any
 * pending watchlist-to-CCP import sync has finished.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import app.remote.CqeMessage;
import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.ProgressDialogFragment;

import app.requests.Notification2;

abstract public class BaseLensSettingsWebAppActivity<Frag extends BaseLensSettingsWebAppFragment> extends RestWebAppActivity<Frag> {

  public boolean enableImpactTradeLaunchpad() {
    return false;
  }

  public boolean allowFeatureIntro() {
    return false;
  }

  @Override
  public boolean allowToShowBottomSheet(Notification2 n) {
    boolean firstTimeUser = getIntent().getBooleanExtra("atws.activity.melneno.restapiwebapp.impactdashboard.firsttimeuser", false);
    // A CqeMessage is blocked only when the first-time-user extra is true; any other notification
    // is always allowed.
    return !(n instanceof CqeMessage) || !firstTimeUser;
  }

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_nofyi_back;
  }

  /**
   * When a CCP import is pending, waits for the sync with a progress dialog before closing the activity.
   */
  @Override
  public void finishWebAppActivity() {
    // Nothing happens if state is already saved or the activity is finishing, so a call made then
    // does not close it.
    if (!states().isSaveInstanceState() && !isFinishing()) {
      if (WatchlistToCcpStorageMgr.s3ImportPending) {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.init(false, null);
        progressDialog.show(fragment().getFragment().getChildFragmentManager(), "PROGRESS");
        // Both callbacks re-check the state, because the sync finishes later and the activity may
        // have been saved or finished in the meantime; in that case the dialog stays and super is
        // not called.
        WatchlistToCcpStorageMgr.syncRegionDefaultsIfNeeded(new WatchlistToCcpStorageMgr.ApplyCallback() {
          @Override
          public void onSkipped() {
            if (!states().isSaveInstanceState() && !isFinishing()) {
              progressDialog.dismiss();
              BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
            }
          }

          @Override
          public void onApplied() {
            if (!states().isSaveInstanceState() && !isFinishing()) {
              progressDialog.dismiss();
              BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
            }
          }
        });
      }
      else {
        super.finishWebAppActivity();
      }
    }
  }

  @Override public abstract Frag createFragment();
}
