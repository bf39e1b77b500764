/*
 * Shows the contact-us page as a REST web app of type RestApi_JSI. Each subscription is a
 * ContactUsWebApp built from the key and request params the base fragment supplies. A click on the
 * navigation menu closes the page.
 */
package atws.activity.contactus;

import android.os.Bundle;

import atws.activity.base.PageMode;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import webapp.ContactUsWebApp;

import melneno.WebAppType;

public class ContactUsFragment extends RestWebAppFragment<ContactUsWebApp> {
   @Override
   public boolean closeOnNavMenuClick() {
      return true;
   }

   @Override
   public void onCreateGuarded( Bundle savedInstanceState ) {
      super.onCreateGuarded( savedInstanceState );
      // Keeps this fragment instance across activity re-creation, such as a rotation. The web app
      // subscription it holds then stays in place instead of being built again.
      setRetainInstance( true );
   }

   @Override
   public ContactUsWebApp newSubscriptionInstance( BaseSubscription.SubscriptionKey key, WebRequestParams params ) {
      return new ContactUsWebApp( key, params );
   }

   @Override
   public String loggerName() {
      return "ContactUsFragment";
   }

   @Override
   public PageMode backPressActionForLoadedWebApp() {
      // When a loaded web app is shown, a back press is handled in page mode ALTERNATE_FULL rather than by the
      // default behaviour.
      return PageMode.ALTERNATE_FULL;
   }

   @Override
   public WebAppType webappType() {
      return WebAppType.RestApi_JSI;
   }
}
