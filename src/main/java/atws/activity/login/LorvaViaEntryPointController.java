/*
 * Keeps the LorvaVia entry-point fragment in step with activation, enabled banking features and
 * pending recovery, and sends its button presses to the matching activities. The constructor
 * attaches or recovers the fragment and registers a broadcast receiver that reruns
 * updateEntryPoint. onResume refreshes the two recovery flags and then does the same.
 * updateEntryPoint packs this state into a bit mask for the fragment and records bankingAction,
 * which onBankingClicked later reads to pick the banking screen. The owner calls
 * unregisterReceiver to detach the receiver.
 */
package atws.activity.login;

import AlvoVik.AlvoVikClient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity;
import atws.activity.lorvavia.debug.LorvaViaDebugActivity;
import atws.activity.lorvavia.depositcheck.LorvaViaCheckActivity;
import atws.activity.lorvavia.directdebit.LorvaViaDdActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.login.LorvaViaEntryPointFragment;
import atws.shared.app.Analytics;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.persistent.PersistentSettings;

import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import control.Control;

import app.navigation.AppPlatformHolder;

import app.melneto.LorvaViaPlatformAccessor;
import app.melneto.LorvaViaAppFactory;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.RecoveryStatus;

import app.resources.AndroidResources;

import utils.CommonUtils2;

/**
 * Drives the LorvaVia entry-point fragment: which buttons it shows, and which screen opens when a
 * button is pressed.
 */
public class LorvaViaEntryPointController implements LorvaViaEntryPointFragment.LorvaViaEntryPointListener {

  /**
   * With a startup mode active, this is an instance that is never added to the fragment manager,
   * yet updateEntryPoint still configures it.
   */
  public final LorvaViaEntryPointFragment fragment;
  public final Context context;
  public final BroadcastReceiver receiver;

  /**
   * Both flags are set in onResume. They decide the recovery badge bit and which recovery screen
   * the register actions open.
   */
  public boolean lorvaViaUuidRecover;
  public boolean lorvaViaRecover;
  /**
   * Written by updateEntryPoint and read by onBankingClicked.
   */
  public BankingAction bankingAction;

  public enum BankingAction {
    NO_BANKING,
    DEBIT_CARD,
    DIRECT_DEBIT,
    DEPOSIT_CHECK
  }

  public LorvaViaEntryPointController(Bundle savedInstanceState, Context context, FragmentManager fragmentManager, int containerId) {
    this.context = context;

    // With a startup mode, the fragment is created but never added and gets no listener, so its
    // button callbacks do not reach this controller.
    if (!AppStartupParamsMgr.hasStartupMode()) {
      if (savedInstanceState == null) {
        fragment = addEntryPointFragment(fragmentManager, containerId);
      } else {
        // On a restore, the fragment is looked up under the tag that addEntryPointFragment uses.
        // If it is missing, the case is reported and a new fragment is added.
        LorvaViaEntryPointFragment existingFragment = (LorvaViaEntryPointFragment) fragmentManager.findFragmentByTag("LorvaViaEntryPointFragmentTag");
        if (existingFragment == null) {
          reportMissingFragment();
          existingFragment = addEntryPointFragment(fragmentManager, containerId);
        }
        fragment = existingFragment;
      }
      fragment.setOnLorvaViaEntryPointFragmentListener(this);
    } else {
      fragment = new LorvaViaEntryPointFragment();
    }

    // Every broadcast the receiver gets re-evaluates the entry point; it refers back to this
    // controller until unregisterReceiver runs.
    receiver = new LorvaViaReportingBroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateFromBroadcast(LorvaViaEntryPointController.this);
      }
    };

    LorvaViaReportingBroadcastReceiver.register(context, receiver);
  }

  public static void updateFromBroadcast(LorvaViaEntryPointController lorvaViaEntryPointController) {
    lorvaViaEntryPointController.updateEntryPoint();
  }

  /**
   * Returns null when the app is not activated, so callers must skip the item.
   */
  public static PageConfigContext createDebugConfigItem(final Activity activity) {
    boolean isActivated = AlvoVikClient.isAppActivatedLite2(LorvaViaModel.isDebugLogging(), new LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().getApplication()));
    if (isActivated) {
      return new PageConfigContext<>(AndroidResources.getJoinedString(R.string.LORVAVIA_DEBUG_TITLE2, "${keyApp}"), PageConfigContext.PageConfigType.ACTION,
              () -> startDebugActivity(activity),
              null,
              null);
    } else {
      return null;
    }
  }

  public static void startDebugActivity(Activity activity) {
    Intent debugIntent = new Intent(activity, LorvaViaDebugActivity.class);
    activity.startActivity(debugIntent);
  }

  @Override
  public void onAuthenticateClicked() {
    LorvaViaAppFactory.startLorvaViaActivity(context);
  }

  @Override
  public void onBankingClicked() {
    // bankingAction comes from the last updateEntryPoint. NO_BANKING reaches the default branch
    // and is only logged, with ordinal 0.
    switch(bankingAction) {
      case DEPOSIT_CHECK:
        LorvaViaCheckActivity.startDepositCheckActivity(context);
        break;
      case DIRECT_DEBIT:
        LorvaViaDdActivity.startDirectDebitActivity(context, 1, false);
        break;
      case DEBIT_CARD:
        LorvaViaCardPreAuthActivity.startCardPreAuthActivity(context);
        break;
      default:
        CommonUtils2.logErrorMessage("Banking button was clicked while bankingAction's ordinal is " + bankingAction.ordinal());
    }
  }

  @Override
  public void onRegisterBadgeClicked() {
    CommonUtils2.logDebug("LorvaViaEntryPointController.onRegisterBadgeClicked() m_lorvaViaUuidRecover=" + lorvaViaUuidRecover + "; m_lorvaViaRecover=" + lorvaViaRecover);
    // The badge opens UUID recovery when the key UUID changed and ordinary recovery otherwise,
    // even if lorvaViaRecover is false. Both calls pass false, where onRegisterClicked passes
    // true.
    if (lorvaViaUuidRecover) {
      LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(context, false);
    } else {
      LorvaViaRecoveryActivity.startLorvaViaRecoveryActivity(context, false);
    }
  }

  @Override
  public void onRegisterClicked() {
    CommonUtils2.logDebug("LorvaViaEntryPointController.onRegisterClicked() m_lorvaViaUuidRecover=" + lorvaViaUuidRecover + "; m_lorvaViaRecover=" + lorvaViaRecover);
    if (lorvaViaUuidRecover) {
      // Pressing the "Register" button leads to recovering lost key uuid
      LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(context, true);
    } else if (lorvaViaRecover) {
      // Pressing the "Register" button leads to key recovery
      LorvaViaRecoveryActivity.startLorvaViaRecoveryActivity(context, true);
    } else {
      // With neither recovery flag set, the Register button starts user enablement.
      Intent intent = new Intent(context, LorvaViaEnableUserActivity.class);
      context.startActivity(intent);
    }
  }

  /**
   * The fragment is added under the tag the constructor looks up after a restore. commit() only
   * schedules the transaction, but the returned instance can be configured right away.
   */
  public final LorvaViaEntryPointFragment addEntryPointFragment(FragmentManager fragmentManager, int containerId) {
    LorvaViaEntryPointFragment localFragment = new LorvaViaEntryPointFragment();
    fragmentManager.beginTransaction()
        .add(containerId, localFragment, "LorvaViaEntryPointFragmentTag")
        .commit();
    return localFragment;
  }

  public final void updateEntryPoint() {
    boolean isLogging = LorvaViaModel.isDebugLogging();
    LorvaViaPlatformAccessor accessor = new LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().getApplication());
    boolean isActivated = AlvoVikClient.isAppActivatedLite2(isLogging, accessor);
    // 1: not activated, 2: activated; 4 adds the banking button, 8 the recovery badge
    int buttonFlags = isActivated ? 2 : 1;

    // bankingAction is reset on each update, so switching a feature off clears the previous
    // choice.
    bankingAction = BankingAction.NO_BANKING;
    if (isActivated) {
      boolean isDebitCard = Control.getInstance().getAllowedFeatures().isDebitCardEnabled(isLogging, accessor);
      boolean isDirectDebit = Control.getInstance().getAllowedFeatures().isDirectDebitEnabled(isLogging, accessor);
      boolean isDepositCheck = Control.getInstance().getAllowedFeatures().isDepositCheckEnabled(isLogging, accessor);

      // A single enabled feature gets its own title, icon and action. Any combination falls
      // through to the general banking button, which opens the debit card screen. For example,
      // direct debit alone gives DIRECT_DEBIT and flags 2|4 = 6, while all three give DEBIT_CARD
      // with the banking title.
      if ( isDebitCard || isDirectDebit || isDepositCheck) {
        buttonFlags |= 4;
        if (isDebitCard && !isDirectDebit && !isDepositCheck) {
          bankingAction = BankingAction.DEBIT_CARD;
          fragment.setBankingButton(R.string.AUTHORIZE_DEBIT_CARD, R.drawable.ic_debit_card);
        } else if (isDirectDebit && !isDebitCard && !isDepositCheck) {
          bankingAction = BankingAction.DIRECT_DEBIT;
          fragment.setBankingButton(R.string.LORVAVIA_DIRECTDEBIT_TITLE, R.drawable.directdebit);
        } else if (isDepositCheck && !isDebitCard && !isDirectDebit) {
          bankingAction = BankingAction.DEPOSIT_CHECK;
          fragment.setBankingButton(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE, R.drawable.scan);
        } else {
          bankingAction = BankingAction.DEBIT_CARD;
          fragment.setBankingButton(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE, R.drawable.ic_banking);
        }
      }
    }
    // Example: not activated with a pending recovery gives 1|8 = 9, and activated with banking and
    // a recovery gives 2|4|8 = 14.
    if (lorvaViaUuidRecover || lorvaViaRecover) {
      // show the recovery badge
      buttonFlags |= 8;
    }
    fragment.setButtonFlags(buttonFlags);
  }

  /**
   * Logs the missing-fragment case and also sends it to analytics as an exception.
   */
  public final void reportMissingFragment() {
    String exStr = "LorvaViaEntryPointController is created with non null savedInstanceState, but LorvaViaEntryPointFragment is missing from fragmentManager. See: MOBILEPLAT-20967";
    CommonUtils2.logErrorMessage(exStr);
    Analytics.logException(Analytics.Event.EXCEPTION, new Exception("MOBILEPLAT-20967"), exStr);
  }

  public void unregisterReceiver() {
    // Unregisters through LocalBroadcastManager; call this when the owner is torn down.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  public void onResume() {
    boolean isActivated = AlvoVikClient.isAppActivatedLite2(LorvaViaModel.isDebugLogging(), new LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().getApplication()));
    // Both flags are refreshed before updateEntryPoint, which reads them to set the badge bit.
    lorvaViaUuidRecover = PersistentSettings.instance.isUuidChanged();
    lorvaViaRecover = RecoveryStatus.isRecoveryPending(isActivated);
    updateEntryPoint();
    CommonUtils2.logDebug("LorvaViaEntryPointController.onResume() m_lorvaViaUuidRecover=" + lorvaViaUuidRecover + "; m_lorvaViaRecover=" + lorvaViaRecover);
  }
}
