/*
 * Keeps an image-screen subscription for the app's life and registers it with the subscription
 * manager once two events have both happened. One is the release task running, which sets ready;
 * the other is the bound activity being destroyed, which sets visible. Either order works because
 * each side checks the other's flag. imagesUpdatedTask forwards image updates to the bound
 * activity, if there is one.
 */
package app.subscriptions;

import static utils.CommonUtils2.logMessage;

import atws.activity.image.BaseAdImageActivity;
import atws.shared.activity.base.BaseSubscription;

import app.platform.SubscriptionManager;

import browser.AdBrowser;

public abstract class ImageSubscription<T extends BaseAdImageActivity<?>> extends BaseSubscription<T> {
   public boolean ready;
   public boolean visible = false;

   /**
    * getImageType is called during construction, so a subclass must answer without relying on its
    * own fields, which are not yet initialised at that point.
    */
   public ImageSubscription(SubscriptionKey key) {
      super(key);
      // A subscription without an image type has nothing to show.
      if (getImageType() == null) {
         throw null;
      }
   }

   @Override
   public SurvivalLevel getSurvivalLevel() {
      return SurvivalLevel.KEEP_FOREVER;
   }

   @Override
   public void onActivityBound(T activity) {
      visible = false;
   }

   @Override
   public void onActivityUnbound(T activity) {
   }

   @Override
   public void onActivityDestroyed(T activity) {
      visible = true;
      releaseIfUnused();
   }

   @Override
   public void onSubscribe() {
   }

   @Override
   public void onUnsubscribe() {
   }

   public final void releaseIfUnused() {
      if (ready) {
         logMessage("Destroying " + this.getClass().getSimpleName());
         SubscriptionManager.registerSubscription(this);
      }
   }

   public abstract AdBrowser getImageType();

   public final Runnable imagesUpdatedTask = new Runnable() {
      @Override
      public void run() {
         T a = activity();
         if (a != null) {
            a.onImagesUpdated();
         }
      }
   };

   public final Runnable releaseTask = new Runnable() {
      @Override
      public void run() {
         ImageSubscription.this.ready = true;
         if (visible) {
            ImageSubscription.this.releaseIfUnused();
         }
      }
   };
}
