/*
 * A blank activity that picks the screen to open after login and launches it, staying underneath.
 * openDestinationActivity reads the last activity, fragment and extra from user storage. It moves
 * legacy activity classes onto RootContainerActivity fragments and applies the homepage,
 * option-exercise and news rules. getLastActiveActivityIntent then resolves the intent through the
 * nav menu descriptors. allowedToCreate and allowedToShow use the collapse state and a first-open
 * flag to start the root screen again when this activity is shown outside a collapse. If the
 * activity stays in front for a second, a trouble area with log upload appears.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.navigation.ActivityRouter;
import app.navigation.AppPlatformHolder;
import app.navmenu.impact.ImpactNavMenuItemFactory;
import app.platform.ClientController;
import app.resources.AndroidResources;
import app.ui.RootActivity;

import atws.activity.account.AccountActivity;
import atws.activity.account.AccountFragment;
import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityLogic;
import atws.activity.base.CollapseManager;
import atws.activity.base.Describable;
import atws.activity.calendar.CalendarActivity;
import atws.activity.calendar.CalendarContainerFragment;
import atws.activity.fenlemex.ScannersLibraryWebAppFragment;
import atws.activity.fenlemex.ScannersWebAppActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.homepage.HomepageActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.mta.MtaFragment;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.ScannersListFragment;
import atws.activity.melneno.restapiwebapp.news2.NewsActivity;
import atws.app.R;
import atws.impact.feedback.FeedbackLogic;
import atws.shared.app.LogoutHelper;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.log.Uploader;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.Control;
import control.DisconnectReason;

import auth.AuthHost;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;

public class NavMenuBlankActivity extends BaseActivity implements ActivityMarker, AuthHost, Describable {

    /**
     * Delay in milliseconds before the trouble area is shown after a resume.
     */
    private static final int ONE_SEC = 1000;

    // contains true/false if this activity started when Collapse! is true/false respectively
    // determines if this activity has be shown when !collapsing - otherwise screen will be blank forever
    // null when Collapse state was read and used !
    private Boolean m_collapsing;
    /**
     * Set once the destination has been launched from onCreateGuarded; the next allowedToShow
     * clears it, so that first show skips the restore branch.
     */
    private boolean m_firstOpen;
    /**
     * Created in onCreateGuarded; it schedules and cancels m_showTrouble, and the null checks
     * cover lifecycle calls made before it exists.
     */
    private Handler m_handler;

    /**
     * Failure callback for the crash report upload; it shows the log dialog from this activity.
     */
    private final Runnable UPLOAD_FAILED_TASK = new Runnable () {
        @Override
        public void run() {
            BaseUIUtil.createLogDialog(NavMenuBlankActivity.this).show();
        }
    };

    /**
     * Hidden on every pause and resume, and made visible only by m_showTrouble.
     */
    private View m_troubleContainer;

    private static Class<? extends Fragment> allowedNewsFragment() {
        return AppPlatformHolder.getActivityRouter().getNewsFragmentClass();
    }

    /**
     * Collects candidate intents from the menu descriptors (Impact items or MenuIcons). A
     * descriptor is a candidate if its intent targets activityClass directly, or if its fragment
     * class equals targetFragment. A fragment match is wrapped in an activityClass intent with the
     * descriptor extras and the "atws.root.fragment" extra. If extraData is given, a fragment
     * match also needs the same descriptor extra data. The intent is used only when exactly one
     * candidate is found; otherwise one of the fallbacks below is built.
     */
    private static Intent getLastActiveActivityIntent(AppCompatActivity context, Class<? extends Activity> activityClass, Class<? extends Fragment> fragmentClass, String extraData) {
        String targetRootActivity = activityClass.getName();
        // fragment matching applies only when the root container is the target
        String targetFragment = targetRootActivity.equals(RootContainerActivity.class.getName()) && fragmentClass != null ? fragmentClass.getName() : null;
        Map<String, NavMenuItemDescriptor> descriptors;
        if (AllowedFeatures.isImpact()) {
            descriptors = ImpactNavMenuItemFactory.INSTANCE.getMenuItems(context, false);
        } else {
            descriptors = MenuIcons.INSTANCE.getMenuItems(context, false);
        }
        List<Intent> g = new ArrayList<>();
        for (String key : descriptors.keySet()) {
            NavMenuItemDescriptor d = descriptors.get(key);
            Intent i = d.getIntent();
            Class<? extends Fragment> fjClass = d.getFragmentClass();
            // The direct activity match is tested first, so a descriptor that matches both ways is
            // added once, as its own intent.
            if (i != null && i.getComponent() != null && CommonUtils2.equalStrings(i.getComponent().getClassName(), targetRootActivity)) {
                g.add(i);
            } else if (fjClass != null && fjClass.getName().equals(targetFragment)) {
                Intent rootActivityIntent = new Intent(context, activityClass);
                if (i != null && i.getExtras() != null) {
                    rootActivityIntent.putExtras(i.getExtras());
                }
                rootActivityIntent.putExtra("atws.root.fragment", fjClass);
                if (extraData != null) {
                    if (CommonUtils2.equalStrings(extraData, d.getExtraData())) {
                        g.add(rootActivityIntent);
                    }
                } else {
                    g.add(rootActivityIntent);
                }
            }
        }
        Intent res;
        // Zero or several candidates are ambiguous. For example, two descriptors with the same
        // fragment class and no extraData give two candidates. The scanner fallback picks the web
        // app or the native scanner screen from the allowed features. The portfolio fallback
        // rebuilds the root intent, and any other case opens activityClass with the search
        // fragment.
        if (g.size() != 1) {
            if (CommonUtils2.equalStrings(targetRootActivity, ScannerActivity.class.getName())) {
                res = new Intent(context, Control.getInstance().getAllowedFeatures().useScannersWebApp() ? ScannersWebAppActivity.class : ScannerActivity.class);
            } else if (CommonUtils2.equalStrings(targetRootActivity, RootContainerActivity.class.getName()) && CommonUtils2.equalObjects(fragmentClass, AppPlatformHolder.getActivityRouter().getPortfolioFragmentClass())) {
                res = new Intent(context, activityClass);
                res.putExtra("atws.root.fragment", AppPlatformHolder.getActivityRouter().getPortfolioFragmentClass());
            } else {
                CommonUtils2.logWarning("Problem with location of last active activity! Returning quotes. Found items: " + g);
                res = new Intent(context, activityClass);
                res.putExtra("atws.root.fragment", AppPlatformHolder.getActivityRouter().getSearchFragmentClass());
            }
        } else {
            res = g.get(0);
        }
        CommonUtils2.logMessageWithFlag("Last activity intent: " + res, true);
        return res;
    }

    /**
     * Maps activity classes now shown as fragments to the fragment class that
     * RootContainerActivity should host; null means the stored activity is opened as is. For
     * example, a stored QuotesActivity becomes the search fragment, and the alerts activity
     * becomes the help fragment.
     */
    private static Class<? extends Fragment> migrateActivityToFragmentClassIfNeeded(Class<? extends Activity> activityClass) {
        ActivityRouter ar = AppPlatformHolder.getActivityRouter();
        if (activityClass.equals(HomepageActivity.class)) {
            return ar.getFundamentalsFragmentClass();
        } else if (activityClass.equals(AccountActivity.class)) {
            return AccountFragment.class;
        } else if (activityClass.equals(QuotesActivity.class)) {
            return ar.getSearchFragmentClass();
        } else if (activityClass.equals(ar.getAlertsActivityClass())) {
            return ar.getHelpFragmentClass();
        } else if (activityClass.equals(OptionExerciseListActivity.class)) {
            return OptionExerciseListFragment.class;
        } else if (activityClass.equals(ScannersListActivity.class)) {
            return ScannersListFragment.class;
        } else if (activityClass.equals(ScannersWebAppActivity.class)) {
            return ScannersLibraryWebAppFragment.class;
        } else if (activityClass.equals(MtaActivity.class)) {
            return MtaFragment.class;
        } else if (activityClass.equals(CalendarActivity.class)) {
            return CalendarContainerFragment.class;
        } else if (NewsActivity.class.equals(activityClass)) {
            return allowedNewsFragment();
        }
        return null;
    }

    /**
     * Checked in order: a pending portfolio open, then a session login, and otherwise a logout.
     * The Impact login counter is incremented after every one of the three branches.
     */
    public static void openDestinationActivity(AppCompatActivity context) {
        ClientController c = ClientController.getInstance();
        if (c.shouldOpenPortfolio()) {
            openPortfolio(context);
        } else if (c.isSessionLogin()) {
            AppSettings ls = UserPersistentStorage.getInstance();

            // Without user storage all three values stay null, and homepageLogin is true.
            Class<? extends Activity> activityClass = ls != null ? ls.getLastActivityClass() : null;
            Class<? extends Fragment> fragmentClass = ls != null ? ls.getLastActiveFragment() : null;
            String extraData = ls != null ? ls.getLastActiveFragmentExtra(): null;
            final boolean homepageAllowed = HomepageFragment.isHomePageAllowed();
            // The homepage is used unless the user chose to restore the last page on login.
            final boolean homepageLogin = ls == null || !ls.restoreLastPageOnLogin();
            // The FYI intent, when allowed, takes the place of the last page unless a later rule
            // clears it.
            Intent intent = Control.getInstance().getAllowedFeatures().openFyiOnLogin() ? BaseFyiListLogic.createFyiIntent(context) : null;
            // A stored legacy activity is moved onto RootContainerActivity only when it has a
            // fragment mapping; an unmapped activity keeps its own class.
            if (activityClass != null && !activityClass.equals(RootContainerActivity.class)) {
                Class<? extends Fragment> fjClass = migrateActivityToFragmentClassIfNeeded(activityClass);
                if (fjClass != null) {
                    fragmentClass = fjClass;
                    activityClass = RootContainerActivity.class;
                }
            }
            if (activityClass == null) {
                activityClass = RootContainerActivity.class;
            }
            if (activityClass.equals(RootContainerActivity.class)) {
                // No stored fragment means the search fragment.
                if (fragmentClass == null) { // search hack
                    fragmentClass = AppPlatformHolder.getActivityRouter().getSearchFragmentClass();
                }
                // The homepage overrides the stored page and drops the FYI intent.
                if (homepageAllowed && homepageLogin) {
                    fragmentClass = AppPlatformHolder.getActivityRouter().getFundamentalsFragmentClass();
                    intent = null; // no FYI when opening the home page
                }
                // For example, when the homepage is not allowed and the stored fragment is
                // HomepageFragment, the portfolio fragment opens and the FYI intent is dropped.
                if (!homepageAllowed && CommonUtils2.equalStrings(fragmentClass.getName(), HomepageFragment.class.getName())) {
                    fragmentClass = AppPlatformHolder.getActivityRouter().getPortfolioFragmentClass();
                    CommonUtils2.logMessage("Homepage is not allowed. " + fragmentClass + " will be used instead");
                    intent = null;
                } else if (Control.getInstance().getAllowedFeatures().isOptionExerciseDisabled() && CommonUtils2.equalStrings(OptionExerciseListFragment.class.getName(), fragmentClass.getName())) {
                    fragmentClass = AppPlatformHolder.getActivityRouter().getSearchFragmentClass();
                    CommonUtils2.logMessage("Option Exercise is not allowed. " + fragmentClass + " will be used instead");
                } else if (AppPlatformHolder.getActivityRouter().getNewsFragmentClass().equals(fragmentClass)) {
                    fragmentClass = allowedNewsFragment();
                }
            }
            // A surviving FYI intent wins; otherwise the last-page intent is resolved from the
            // menu descriptors.
            if (intent == null) {
                intent = getLastActiveActivityIntent(context, activityClass, fragmentClass, extraData);
            }
            // Every intent launched on this path, including the FYI one, is marked as opened in
            // root.
            intent.putExtra("open_in_root", true);
            context.startActivity(intent);
        } else {
            CommonUtils2.logWarning("Nav blank can not define initial activity. Login cancelled already! Logging out...");
            LogoutHelper.logout(DisconnectReason.REGULAR);
        }
        if (AllowedFeatures.isImpact()) {
            FeedbackLogic.incrementLoginCounter();
        }
    }

    /**
     * Unlike the login path, this intent gets no "open_in_root" extra.
     */
    private static void openPortfolio(Activity context) {
        Intent intent = new Intent(context, RootContainerActivity.class);
        intent.putExtra("atws.root.fragment", AppPlatformHolder.getActivityRouter().getPortfolioFragmentClass());
        context.startActivity(intent);
    }

    /**
     * On a refresh, the collapse state is captured once for the next allowedToShow call.
     */
    @Override
    public boolean allowedToCreate(boolean refresh) {
        if (refresh) {
            m_collapsing = CollapseManager.getInstance().isCollapsing();
        }
        return super.allowedToShow();
    }

    @Override
    public boolean allowedToShow() {
        // restore case!
        if (((m_collapsing != null && !m_collapsing) || (m_collapsing == null && !CollapseManager.getInstance().isCollapsing())) && !m_firstOpen) {
            Intent i = CollapseManager.createRootIntent(this);
            i.putExtra("open_in_root", true);
            startActivity(i);
            CommonUtils2.logErrorMessage("restoring NavMenuBlankActivity when not collapsing - open QuotesActivity");
        }
        // The captured state is used once; later shows read the live collapse state.
        m_collapsing = null;
        m_firstOpen = false;
        return super.allowedToShow();
    }

    @Override
    public RootActivity<NavMenuBlankActivity> description() {
        return new RootActivity<>(NavMenuBlankActivity.class);
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    @Override
    public boolean allowFeatureIntro() {
        // no intro from this blank activity
        return false;
    }

    @Override
    public boolean isFeatureBottomNavMenu() {
        return false;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean showFeedbackButton() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.nav_menu_blank_activity);
        m_handler = new Handler();
        m_troubleContainer = findViewById(R.id.trouble_report_container);
        ((Button) findViewById(R.id.open_navigation)).setText(BaseUIUtil.fromHtml(AndroidResources.getString(R.string.OPEN_NAVIGATION_UDERLINED)));
        ((Button) findViewById(R.id.report_problems)).setText(BaseUIUtil.fromHtml(AndroidResources.getString(R.string.REPORT_PROBLEM_UDERLINED)));
        // Only a fresh creation launches the destination, not a recreation from saved state; the
        // flag keeps the following allowedToShow from also starting the root screen.
        if (savedInstanceState == null) {
            openDestinationActivity(this);
            m_firstOpen = true;
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /**
     * Uploads a crash report; if the upload fails, UPLOAD_FAILED_TASK shows the log dialog.
     */
    public void onLogUpload(View v) {
        Uploader.reportCrash(this, null, UPLOAD_FAILED_TASK);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending trouble timer so the area cannot appear while the activity is not in
        // front.
        hideTroubleArea();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Hiding first removes any earlier pending callback, so each resume leaves exactly one
        // one-second timer running.
        hideTroubleArea();
        if (m_handler != null) {
            m_handler.postDelayed(m_showTrouble, ONE_SEC);
        }
    }

    private void hideTroubleArea() {
        if (m_handler != null) {
            m_handler.removeCallbacks(m_showTrouble);
        }

        if (m_troubleContainer != null) {
            m_troubleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on m_handler one second after a resume that was not followed by a pause, and logs an
     * error when it shows the area.
     */
    private Runnable m_showTrouble = new Runnable() {
        @Override
        public void run() {
            m_troubleContainer.setVisibility(View.VISIBLE);
            CommonUtils2.logErrorMessage("Trouble Aarea shown on NAV Blank !");
        }
    };

}
