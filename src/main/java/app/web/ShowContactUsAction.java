/*
 * Defines a shared full-screen policy constant for the contact-us screen, keyed by
 * show_contact_us.
 */
package app.web;

import atws.shared.web.FullscreenPolicy;

public class ShowContactUsAction extends FullscreenPolicy {
  public static final ShowContactUsAction SHOW_CONTACT_US = new ShowContactUsAction("show_contact_us");

  public ShowContactUsAction(String policyKey) {
    super(policyKey);
  }
}
