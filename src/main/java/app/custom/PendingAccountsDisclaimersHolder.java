/*
 * Loads the pending-account disclaimers once and hands them to each caller that asks. The first
 * call moves the state from 0 to 10 and sends one request for the pending-accounts key; calls
 * while the state is 10 only queue their listener; calls after the reply (state 20) get the map at
 * once on the caller's thread. The reply value is split into records, each record into key=value,
 * and stored in a map shared by all instances. The queued listeners are then given the map, and
 * the queue is cleared.
 */
package app.custom;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import utils.CommonUtils2;
public class PendingAccountsDisclaimersHolder {
	
	private static final String FIELD_SEPARATOR = Character.toString('\u001e');
	/**
	 * Static, so every holder instance reads and fills the same map.
	 */
	private static final Map<String, String> disclaimers = new HashMap<String, String>();
	private final Object lock = new Object();
	// 0: not requested, 10: request pending, 20: disclaimers loaded
	private final AtomicInteger state = new AtomicInteger(0);
	private final List<DisclaimersListener> listeners = new ArrayList<DisclaimersListener>();

	private Object getLock() {
		return lock;
	}

	private AtomicInteger getState() {
		return state;
	}

	private List getListeners() {
		return listeners;
	}
	
	private static Map getDisclaimers() {
		return disclaimers;
	}
	
	public void requestDisclaimers(final DisclaimersListener disclaimersListener) {
		boolean requestDisclaimers = false;
		boolean needCall = false;
		synchronized (getLock()) {
			// The check and the state change happen under one lock, so when several calls race,
			// only one of them sends the request.
			if (getState().get() == 0) {
				requestDisclaimers = true;
				getListeners().add(disclaimersListener);
				getState().set(10);
			} else if (getState().get() == 10) {
				getListeners().add(disclaimersListener);
			} else {
				needCall = true;
			}
		}
		
		if (requestDisclaimers) {
			final CustomString ci = CustomString.pendingAccDisclaimers;
			Control.getInstance().requestDisclaimer(ci, new DisclaimerListListener() {
				@Override
				public void onDisclaimerList(final List<CustomString> list) {
					for (CustomString ci1 : list) {
						// Entries that came back with an error have no value and are skipped; the
						// state still becomes 20, even if the map stays empty.
						if (CommonUtils2.isNotEmpty(ci1.getValue())) {
							// StringTokenizer skips empty tokens, so adjacent separators give no
							// empty records.
							StringTokenizer fieldsTokens = new StringTokenizer(ci1.getValue(), FIELD_SEPARATOR);
							while (fieldsTokens != null && fieldsTokens.hasMoreTokens()) {
								// Only the first two '=' tokens are used: "A=b=c" stores A -> b,
								// while "A=" or "=b" yields only one token, so no value, and is
								// logged.
								StringTokenizer fieldTokens = new StringTokenizer(fieldsTokens.nextToken(), "=");
								String fieldKey = null;
								if (fieldTokens.hasMoreTokens()) {
									fieldKey = fieldTokens.nextToken();
								}
								String fieldValue = null;
								if (fieldTokens.hasMoreTokens()) {
									fieldValue = fieldTokens.nextToken();
								}
								if (CommonUtils2.isNotEmpty(fieldKey) && CommonUtils2.isNotEmpty(fieldValue)) {
									// Keys are upper-cased, so "title=x" and "TITLE=y" end up
									// under one key, and the later record wins.
									getDisclaimers().put(fieldKey.toUpperCase(), fieldValue);
								} else {
									CommonUtils2.logErrorMessage(String.format("PendingAccountsDisclaimersHolder: wrong format in response'%s'", ci1.getValue()));
								}
							}
						}
					}
					
					synchronized (getLock()) {
						// Set under the lock, so a concurrent caller either queued its listener
						// earlier (and is notified below) or sees 20 and calls back itself.
						getState().set(20);
					}
					
					for (DisclaimersListener listener : (List<DisclaimersListener>) getListeners()) {
						listener.onDisclaimers(getDisclaimers());
					}
					
					getListeners().clear();
				}
			});
		} else if (needCall) {
			// The map is already loaded, so the listener is called synchronously.
			disclaimersListener.onDisclaimers(disclaimers);
		}
	}
}
