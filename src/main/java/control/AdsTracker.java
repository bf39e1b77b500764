package control;

import android.app.Activity;
import android.view.View;

import utils.CommonUtils2;

/**
 * A plain stand-in for the ads tracker: it records nothing to a server; an impression is only
 * logged.
 */
public class AdsTracker {
	public void trackImpression( Activity activity, View adView, String adTag ) {
		CommonUtils2.logMessage( "AdsTracker: impression of " + adTag + " in " + ( activity != null ? activity.getClass().getSimpleName() : null ) );
	}
}
