package control;

import android.app.Activity;
import android.view.View;

import utils.CommonUtils2;

/**
 * A plain stand-in for the ads tracker: it records nothing to a server; an impression is only
 * logged and counted per ad tag.
 */
public class AdsTracker {
	private final java.util.Map<String, Integer> m_impressions = new java.util.concurrent.ConcurrentHashMap<>();

	public void trackImpression( Activity activity, View adView, String adTag ) {
		m_impressions.merge( adTag, 1, Integer::sum );
		CommonUtils2.logMessage( "AdsTracker: impression of " + adTag + " in " + ( activity != null ? activity.getClass().getSimpleName() : null ) );
	}

	public int getImpressionCount( String adTag ) {
		Integer count = m_impressions.get( adTag );
		return count != null ? count : 0;
	}
}
