/*
 * Image subscription for the about screen, whose only addition is reporting the about image type
 * to the shared image logic.
 */
package app.subscriptions;

import atws.activity.image.AboutActivity;

import browser.AdBrowser;

public class AboutSubscription extends ImageSubscription<AboutActivity> {
   public AboutSubscription(SubscriptionKey key) {
      super(key);
   }


   @Override
   public AdBrowser getImageType() {
      return AdBrowser.ABOUT;
   }
}
