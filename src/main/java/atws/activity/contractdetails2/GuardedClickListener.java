package atws.activity.contractdetails2;

import android.os.SystemClock;
import android.view.View;

import utils.CommonUtils2;

/**
 * Passes a click on to the wrapped listener, but not a second click that follows within half a
 * second; an error of the listener is logged, not thrown.
 */
public class GuardedClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL_MS = 500;

    private final View.OnClickListener m_listener;
    private long m_lastClickTime;

    public GuardedClickListener(View.OnClickListener listener) {
        m_listener = listener;
    }

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - m_lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        m_lastClickTime = now;
        try {
            m_listener.onClick(view);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("GuardedClickListener: click failed: " + e, e);
        }
    }
}
