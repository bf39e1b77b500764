/*
 * Hosts the welcome fragment and answers its callbacks, each mapping to an action such as starting
 * demo login, opening sign-up or help, or going to login. A bit mask from computeFlags, built from
 * the build type, branding and configured URLs, reaches the fragment through its creation bundle.
 * Custom-brand builds open the brand's configured URLs in place of the built-in sign-up and info
 * pages.
 */
package app.subscriptions;

import static utils.StringUtils.hasText;
import static utils.StringUtils.isNotEmpty;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.image.BaseStartupActivity;
import atws.activity.image.WelcomeFragment;
import atws.activity.signup.TwsSignUpActivity;
import atws.app.R;
import atws.shared.activity.login.DemoEmailLoginPanel;
import atws.shared.activity.login.DemoLoginLogic;
import atws.shared.app.Analytics;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.ui.component.UrlOpener;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import app.lorvavia.LorvaViaFragmentHost;
import app.resources.AndroidResources;
import app.signup.SignupListener;

import branding.WbTypeHolder;

import control.AllowedFeatures;
import control.Control;

import lorvavia.model.WelcomeModel;

import functions.Mapper;

import utils.ThresholdTrigger;

public class WelcomeController extends LorvaViaFragmentHost<WelcomeModel, WelcomeFragment> implements SignupListener, DemoLoginLogic.UiProvider {

   public WelcomeController(Bundle savedInstanceState, LorvaViaActivity activity, int containerId, Bundle arguments) {
      super(savedInstanceState, activity, containerId, arguments);
      // Only a fresh start replaces the model; restoring from saved state keeps the existing one.
      // The mapper answers true for every model.
      if (null == savedInstanceState) {
         setModel(replaceModelIfNeeded(getModel(), new Mapper<WelcomeModel, Boolean>() {
            @Override
            public Boolean map(WelcomeModel v) {
               return true;
            }
         }));
      }
   }

   public static Bundle createWelcomeArguments() {
      return WelcomeFragment.createBundle(computeFlags());
   }

   /**
    * Bit 4 is always set. 0x10 is set for non-custom brands or web-broker-direct, and 0x20 is set
    * only outside the cn build when the brand is not white-label or has an info URL. For example,
    * a standard non-cn build with no demo, email-only or contact URL gives 4 | 0x10 | 0x20 = 0x34.
    */
   public static int computeFlags() {
      boolean cnBuild = AllowedFeatures.isCnBuild();
      boolean whiteLabel = Control.isCustomBrand();
      int flags = 0;
      flags |= DemoEmailLoginPanel.isEmailOnlyLoginAllowed(cnBuild, whiteLabel) ? 2 : 0;
      flags |= 4;
      flags |= DemoEmailLoginPanel.isDemoLoginAllowed(cnBuild, whiteLabel) ? 8 : 0;
      flags |= hasText(getContactUsUrl()) ? 8 : 0;
      flags |= !whiteLabel || MiscUrlStorage.isWebBrokerDirect() ? 0x10 : 0;
      flags |= !cnBuild && (!whiteLabel || isNotEmpty(WbTypeHolder.infoUrl)) ? 0x20 : 0;
      return flags;
   }

   public static String getContactUsUrl() {
      return AndroidResources.getString(R.string.welcome_contact_us_url);
   }

   @Override
   public WelcomeFragment createFragment2() {
      return new WelcomeFragment();
   }


   private void showLoginOptions() {
      getActivity2().startActivity(new Intent(getActivity2(), LoginOptionsActivity.class));
   }

   public static void startSignUp(Activity activity, LinksUtils.TwsSignupType type) {
      if (Control.isCustomBrand()) {
         BaseUIUtil.openUrl(WbTypeHolder.signUpUrl);
      } else {
         TwsSignUpActivity.startSignUp(activity, type);
      }
      // The event is labelled "WL" for custom brands and "IB" otherwise, and it is logged after
      // either branch has started.
      Analytics.logEventWithMethod(Analytics.Event.SIGN_UP, Control.isCustomBrand() ? "WL" : "IB");
   }

   /**
    * True when any flag besides the always-set 4 is present, so a mask of exactly 4 means no extra
    * options.
    */
   public static boolean hasExtraOptions() {
      return (computeFlags() & ~4) != 0;
   }

   @Override
   public void onLoginSuccess() {
      logger.debug("Welcome screen: \"Try Demo\" pressed");
      // Passes this controller as the UI provider, so the demo login logic shows its dialogs and
      // toasts through showDialog and showToast below.
      DemoLoginLogic.startDemoLogin(null, this);
   }

   @Override
   public void onPasswordRequired() {
      if (Control.isCustomBrand()) {
         BaseUIUtil.openUrl(WbTypeHolder.infoUrl);
      } else {
         LinksUtils.openWhyIbPage();
      }
   }

   @Override
   public void onSignupTypeSelected(LinksUtils.TwsSignupType type) {
      startSignUp(getActivity2(), type);
   }

   @Override
   public String getLogTag() {
      return WelcomeModel.typeKey;
   }

   @Override
   public void onSignupCancelled() {
      logger.debug("Welcome screen: Trade pressed");
      TwsPersistentSettings.instance.setRtaoWelcomeScreen(true);
      BaseStartupActivity.startLoginActivity(getActivity2(), true);
   }

   @Override
   public void onTermsAccepted() {
      // The trigger is created once and kept in a field, so ticks from repeated calls go to the
      // same instance. It is built with 5 and a 2000 ms value, and its task runs showLoginOptions.
      if (null == trigger) {
         trigger = new ThresholdTrigger(5, new Runnable() {
            @Override
            public void run() {
               showLoginOptions();
            }
         }, 2 * 1000L);
      }

      trigger.tick();
   }

   @Override
   public void onSignupFailed() {
      final String url = getContactUsUrl();
      // With no contact URL configured, the built-in help page is opened instead.
      UrlOpener.openUrl(getActivity2(), !hasText(url) ? "lorvavia://auto_help.html" : url);
   }

   @Override
   public WelcomeModel createModel() {
      return getStyle().getWelcomeModel(getTransactionId());
   }

   @Override
   public void onFragmentReady(WelcomeFragment fragment, Bundle arguments) {
      // Registers this controller as the fragment's listener, which is how the callback methods in
      // this class receive the fragment's events.
      fragment.setOnWelcomeFragmentListener(this);
   }

   @Deprecated
   public Dialog createDemoDialog(int dlgId, Bundle args) {
      return DemoLoginLogic.createDialog(getActivity2(), dlgId, args);
   }

   @Deprecated
   public void prepareDemoDialog(int dlgId, Dialog dlg, Bundle args) {
      DemoLoginLogic.updateDialog(dlgId, dlg, args);
   }

   @Override
   public boolean showDialog(int id, Bundle args) {
      return getActivity2().showDialog(id, args);
   }

   @Override
   public void showToast(int resId, int duration) {
      Toast.makeText(getActivity2(), resId, duration).show();
   }

   public ThresholdTrigger trigger;

   @Override
   public LorvaViaFragmentController.BackPressedResult onBackPressed2() {
      // The fragment may be absent. When present it handles back first, and the returned result
      // always comes from the base controller.
      final WelcomeFragment f = getFragment();
      if (null != f) {
         f.onBackPressed();
      }
      return super.onBackPressed2();
   }

   @Override
   public void onResumeInternal() {
   }

   @Override
   public void onControllerPaused() {
   }
}
