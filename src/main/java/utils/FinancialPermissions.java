/*
 * Answers permission questions by combining Control's connection state and allowed features, the
 * current account's allocation details, the client's pending-request state, SSO availability and
 * user access rights. Each method is a stateless AND of those checks.
 */
package utils;

import atws.shared.app.BaseClient;
import atws.shared.uar.UserAccessRight;
import account.AllocationAccount;
import account.AllocationProperties;
import app.alerts.SsoAuthenticator;
import app.uar.UarDataManager;
import control.AllowedFeatures;
import control.Control;

public final class FinancialPermissions {

  public final static boolean isSessionReady() {
    return Control.getInstance().getAllowedFeatures().isConnected();
  }

  /**
   * True only when an account exists, the session is connected, and the account's allocation
   * details are present and active; any missing piece gives false.
   */
  public final static boolean isAccountAccessible() {
    final AllocationAccount account = Control.getInstance().getAccount();
    if( account != null ) {
      final AllocationProperties alocDet = account.getAllocationDetails();
      if( isSessionReady()
          && alocDet != null 
          && alocDet.isActive() ) {
        return true;
      }
    }
    return false;
  }

  public final static boolean isTradingEnabled() {
    return Control.getInstance().getAllowedFeatures().canTrade();
  }

  public final static boolean isTradingWithoutAccount() {
    return FinancialPermissions.isTradingEnabled()
        && AllocationAccount.isMissing( Control.getInstance().getAccount() );
  }

  public final static boolean canUseFinancialInbound() {
    return BaseClient.getInstance().hasPendingRequest()
        && SsoAuthenticator.isSsoAvailable()
        && UarDataManager.INSTANCE.hasRight( UserAccessRight.FINANCIAL_INBOUND );
  }

  /**
   * True when Control does not report the server offline, AllowedFeatures.isImpact is false, and
   * the client has a pending request.
   */
  public final static boolean isOfflineMode() {
    return !Control.isServerOffline()
        && !AllowedFeatures.isImpact()
        && BaseClient.getInstance().hasPendingRequest();
  }

  public final static boolean canUseFinancialOutbound() {
    return BaseClient.getInstance().hasPendingRequest()
        && UarDataManager.INSTANCE.hasRight( UserAccessRight.FINANCIAL_OUTBOUND );
  }
}
