/*
 * Hosts the contact-us web page in a container that shows a close icon instead of the usual
 * navigation icon. Its fragment is given the launching intent's extras.
 */
package atws.activity.contactus;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.shared.ui.TwsToolbar;

public class ContactUsActivity extends RestWebAppActivity<ContactUsFragment> {
   @Override
   public TwsToolbar.NavDefaultDrawable titleImageForLeaf() {
      return TwsToolbar.NavDefaultDrawable.CLOSE;
   }

   @Override
   public boolean enableImpactTradeLaunchpad() {
      return false;
   }

   @Override
   public ContactUsFragment createFragment() {
      ContactUsFragment retVal = new ContactUsFragment();
      // The intent extras become the fragment's arguments, so whatever the caller put in the
      // intent reaches the fragment and the web app it builds.
      retVal.setArguments( getIntent().getExtras() );
      return retVal;
   }
}
