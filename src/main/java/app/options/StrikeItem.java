/*
 * Links one StrikeContracts row to the ExpirationStrikes that loaded it.
 */
package app.options;

public class StrikeItem {
  private final ExpirationStrikes owner;
  private final StrikeContracts contract;

  public StrikeItem(ExpirationStrikes owner, StrikeContracts contract) {
    this.owner = owner;
    this.contract = contract;
  }
}
