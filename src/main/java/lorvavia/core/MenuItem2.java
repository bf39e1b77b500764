/*
 * Runs a two-step data delivery read against the management server. initDataRead3 checks
 * activation and network, processDDParameters2 blocks repeat starts and sets up the server, and
 * getSessionData2 fetches a challenge and message type for a SessionDataCallback.
 * completeDataRead3 then fetches the delivered values and builds a DataDeliveryResult for a
 * DataReadCallback only when the server reports auth_res as true. Failures reach callers as
 * KeyCallbackError values through onError. The processing flag is shared: each initDataRead3 call
 * clears it and processDDParameters2 sets it.
 */
package lorvavia.core;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;

import org.json.JSONException;
import org.json.JSONObject;

public final class MenuItem2 {
	private static final String LOG_TAG_DATA_DELIVERY = "LorvaVia Data Delivery";
	private static final String NO_MSG_FOUND = "NO_MSG_FOUND";

	public Account account;
	/**
	 * processDDParameters2 sets this, and only initDataRead3 clears it, so a call routed through
	 * initDataRead3 always gets past the guard.
	 */
	public boolean processing = false;
	public AlvoVikClient api;

	public MenuItem2(AlvoVikClient _api) {
		api = _api;
		account = new Account();
	}

	public final void getSessionData2(boolean verbose, String serverEnvironment, IPlatformAccessor pa, SessionDataCallback pf) throws JSONException {
		if (verbose) pa.log2(LOG_TAG_DATA_DELIVERY, 1, "getSessionData() called");
    	
		String initDataReadResponse = account.initDataRead(verbose, serverEnvironment, api.mgmtUrl, pa);
		
		if (verbose) pa.log2(LOG_TAG_DATA_DELIVERY, 2, "(dataDelivery) initDataReadResponse: " + initDataReadResponse);
		
		// Each error path ends in exactly one onError call: NO_MSG_FOUND maps to its own code, and
		// any other error string goes through mapServerError.
		if (api.hasErrorInResponse(initDataReadResponse)) {
			if (api.getErrorFromResponse(initDataReadResponse).equals(NO_MSG_FOUND)) {
				pf.onError(KeyCallbackError.NO_DATA_DELIVERY_MSG_FOUND);
				return;
			}
			
			KeyCallbackError cbeError = AlvoVikClient.mapServerError(api.getErrorFromResponse(initDataReadResponse));
			pa.log2(LOG_TAG_DATA_DELIVERY, 4, "(data delivery) initDataReadResponse: " + initDataReadResponse);
			pf.onError(cbeError);
		}
		else {
			JSONObject json = new JSONObject(initDataReadResponse);
			// Only plain spaces are removed, so "ab cd" becomes "abcd" while tabs or newlines
			// stay. A missing challenge or msg_type key throws JSONException to the caller.
			String challenge = json.getString("challenge").replaceAll(" ", "");
			pa.log2(LOG_TAG_DATA_DELIVERY, 2, "Data Delivery parameter fetch succeeded: " + json);
			pf.onResult(challenge, json.getString("msg_type"));
		}
	}

	public final void processDDParameters2(boolean verbose, String serverEnvironment, IPlatformAccessor pa, SessionDataCallback pf) throws JSONException {
		if (verbose) pa.log2(LOG_TAG_DATA_DELIVERY, 1, "processDDParameters() called");
      //ensure only one challenge is initiated at a time.
       	if (!processing) {
       		processing = true;
       	}
       	else {
       		// A repeat call returns silently without invoking pf, so that caller gets no callback.
       		return;
       	}
			
       	// This checks the client's own serverEnvironment field. The serverEnvironment parameter is
       	// only forwarded to getSessionData2.
       	if (api.serverEnvironment == null) {
       		pa.log2(LOG_TAG_DATA_DELIVERY, 4, "(dataDeliver) initialize(): No Server Environment.");
       		pf.onError(KeyCallbackError.NO_SERVER_ENVIRONMENT); 
       	}
       	else {
       		// When initServer returns false, this method makes no callback of its own and skips
       		// the session fetch.
       		if (!CellHolder.initServer(verbose, "DATA_DELIVERY", pa, account, api, pf)) {
       			return;
       		} 
       		getSessionData2(verbose, serverEnvironment, pa, pf);
       	}
	}
	
	public void initDataRead3(boolean verbose, String serverEnvironment, SessionDataCallback pf) {
		IPlatformAccessor pa = api.platformAccessor;
		// Clearing the flag here lets each new read start even if an earlier one never finished.
		processing = false;

		if (verbose)
			pa.log2(LOG_TAG_DATA_DELIVERY, 1, "initDataRead() called");

		if (!AlvoVikClient.isAppActivatedLite2(verbose, pa)) {
			pa.log2(LOG_TAG_DATA_DELIVERY, 4, "Error: an activated app is required.");
			pf.onError(KeyCallbackError.APP_NOT_ACTIVATED);
		}
		else {
			try {
				if (pa.isNetworkAvailable()) {
					processDDParameters2(verbose, serverEnvironment, pa, pf);
				}
				else {
					pa.log2(LOG_TAG_DATA_DELIVERY, 4, "No network connectivity.");

					pf.onError(KeyCallbackError.NO_NETWORK_CONNECTIVITY);
				}
			} catch (Exception e) {
				pa.log2(LOG_TAG_DATA_DELIVERY, 4, "initDataRead() hit an exception in execution");
				pa.logException(LOG_TAG_DATA_DELIVERY, "Exception: ", e);
				pf.onError(KeyCallbackError.ERROR);
			}
		}
	}

	public void completeDataRead3(boolean verbose, String serverEnvironment, DataReadCallback dc) {
		IPlatformAccessor pa = api.platformAccessor;

		try {
        	if (verbose) 
        		pa.log2(LOG_TAG_DATA_DELIVERY, 1, "completeDataRead() called");
			
			String ddResponse = account.completeDataRead(verbose, serverEnvironment, api.mgmtUrl, pa);

			// The response is parsed before the error check, so a body that is not JSON lands in
			// the catch as ERROR instead of a mapped server error.
			JSONObject dataJson = new JSONObject(ddResponse);

        	if (verbose) {
        		// Logging works on a copy, so swapping value_2 for its readSecondary form never
        		// changes dataJson, whose original value_2 goes into the result.
        		JSONObject logJson = new JSONObject(dataJson.toString());
        		if (logJson.has("value_2")) {
        			String dataDeliverySecondary = pa.readSecondary(logJson.getString("value_2"));
			        logJson.put("value_2", dataDeliverySecondary);     	
        		}
				pa.log2(LOG_TAG_DATA_DELIVERY, 2, "(dataDelivery) completeDataReadResponse: " + logJson);
        	}

			if (api.hasErrorInResponse(ddResponse)) {
				if (api.getErrorFromResponse(ddResponse).equals(NO_MSG_FOUND)) {
					dc.onError(KeyCallbackError.NO_DATA_DELIVERY_MSG_FOUND);
				}
				else {
					KeyCallbackError cbeError = AlvoVikClient.mapServerError(api.getErrorFromResponse(ddResponse));

					JSONObject logJson = new JSONObject(dataJson.toString());
	        		if (logJson.has("value_2")) {
	        			String dataDeliverySecondary = pa.readSecondary(logJson.getString("value_2"));
				        logJson.put("value_2", dataDeliverySecondary);     	
	        		}
					pa.log2(LOG_TAG_DATA_DELIVERY, 2, "(dataDelivery) completeDataReadResponse: " + logJson);

					dc.onError(cbeError);
				}
			}
			else {
				// A missing auth_res key throws and ends as ERROR. A false value gives
				// INVALID_CHALLENGE_RESPONSE.
				if (dataJson.getBoolean("auth_res")) {
					String msg_type = dataJson.getString("msg_type");
		        	
					String name_cd_1 = dataJson.getString("name_cd_1");
					String value_1 = dataJson.getString("value_1");
		        	
					String name_cd_2 = dataJson.getString("name_cd_2");
					String value_2 = dataJson.getString("value_2");
					
					// The constructor takes both name codes before both values, which differs from
					// the order in which they are read above.
					DataDeliveryResult data = new DataDeliveryResult(msg_type, name_cd_1, name_cd_2, value_1, value_2);
					pa.log2(LOG_TAG_DATA_DELIVERY, 2, "Data delivery succeeded for msg_type: " + msg_type);
					dc.onReply(data);
				}
				else {
					dc.onError(KeyCallbackError.INVALID_CHALLENGE_RESPONSE);
				}
			}
		}
        catch (Exception e) {
			pa.log2(LOG_TAG_DATA_DELIVERY, 4, "completeDataRead() hit an exception in execution");
			pa.logException(LOG_TAG_DATA_DELIVERY, "Exception: ", e);
			dc.onError(KeyCallbackError.ERROR);
		}
	}
}
