/*
 * Tracks allocation data subscriptions keyed by request type and account. It sends a server
 * request for a key only while that key is Initialized, and runs the key's listeners when matching
 * data arrives. Subscribing, update handling and clearing are posted to the control's login task
 * scheduler, while both unsubscribe methods act on the caller's thread; all of them share the
 * concurrent listeners map. A key moves from Initialized to Requested when its message is sent,
 * and to Received when an update for it is handled. A relogin update resets the surviving keys and
 * requests them again.
 */
package account;

import static common.BaseUtils.equalObjects;
import static common.BaseUtils.equalStrings;
import static common.BaseUtils.isEmpty;
import static utils.CommonUtils2.isEmptyCollection;

import control.Control;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import app.message.FixMessage;
import utils.CommonUtils2;
import utils.ErrorReporter;
import utils.ForEachList;
import utils.TimerThread;

/**
 * Requests allocation data (models, groups, profiles, sub-accounts) and notifies subscribed listeners.
 */
public class AllocationDataRequestManager {

	/**
	 * Lifecycle of a request key: only Initialized keys send a request, Requested keys wait for
	 * the response, and Received keys run a new listener at once.
	 */
	public enum RequestState {
		/** request is initialized */
		Initialized,
		/** Request pending */
		Requested,
		/** request received */
		Received,
	}

	/**
	 * Allocation data request can be performed on either groups, profiles or sub-accounts which are linked to
	 * specific parent account
	 */
	public enum RequestType {
		/** Models without a parent account */
		GLOBAL_MODELS,
		/** Allocation Groups and Profiles groups information */
		GROUPS_PROFILES,
		/** Sub-accounts for specific parent account */
		SUB_ACCOUNTS,
		/** sub-models for specific parent account */
		SUB_MODELS,
		}

	/**
	 * Callback indicating whether the data request was sent
	 */
	public static interface ResultCallback {
		void onResult(boolean result);
	}

	/**
	 * Map key for one subscription. Equality uses only type and account, so a fresh probe finds
	 * the stored key whatever its state, and the mutable state lives on the stored instance.
	 */
	public static class RequestKey {
		public RequestState state;
		public final RequestType type;
		public final AllocationAccount account;

		public RequestKey( RequestType requestType, AllocationAccount account) {
			state = RequestState.Initialized;
			this.type = requestType;
			this.account = account;
		}

		public final void setState( RequestState state) {
			this.state = state;
		}

		public AllocationAccount getAccount() {
			return account;
		}

	    @Override public boolean equals(Object o) {
	        if (this == o)
	            return true;

	        if (o == null || getClass() != o.getClass())
	            return false;

	        RequestKey other = (RequestKey) o;
	        if (type != other.type)
	            return false;

	        if (!equalObjects( account, other.account))
	            return false;

	        return true;
	    }

	    /**
	     * A null account adds nothing to the hash, so two keys of the same type that both have no
	     * account hash alike.
	     */
	    @Override public int hashCode() {
	    	return type.hashCode() + (account != null ? account.getDisplayId().hashCode() : 0);
	    }

	    @Override public String toString() {
	    	return type + "-" + (account != null ? account.toString() : "");
	    }
	}

	/** listeners per request */
	public final Map<RequestKey, ForEachList<Runnable>> listeners = new ConcurrentHashMap<RequestKey, ForEachList<Runnable>>();
	/**
	 * When enabled, requestData sends its message from a one-shot timer after getDelay() instead
	 * of at once.
	 */
	public static final ErrorReporter.Setting simulateDelaySetting = new ErrorReporter.Setting("Simulate Allocations Data Response Delay", null, 5000L);

	/**
	 * posts handling of an account data update
	 */
	public void onAccountDataUpdated( final AllocationDataHolder update) {
		// Handling is deferred to the same scheduler that runs requestData, so key states and
		// listener lists are changed from scheduled tasks.
		control().scheduleLoginTask( new Runnable() {
			@Override public void run() {
				handleAccountUpdate( update);
			}
		});
	}

	/**
	 * Looks up without creating, and a null account is replaced by allAccount, the account global
	 * subscriptions use. Removing the key drops all its listeners; the result is false when no
	 * such key was stored.
	 */
	public boolean unsubscribe( RequestType type, AllocationAccount account) {
		RequestKey forKey = getOrCreateRequest( type, account != null ? account : AllocationAccount.allAccount, false);
		return forKey != null ? listeners.remove( forKey) != null : false;
	}

	/**
	 * No result callback is passed, so a failed request only removes the key.
	 */
	public void subscribe( RequestType type, AllocationAccount account, Runnable listener) {
		requestData( type, account, listener, null);
	}

	/**
	 * Request allocation data from the server - callback is notified whether the request was sent
	 */
	public void requestData(final RequestType type, final AllocationAccount account, final Runnable listener, final ResultCallback callback) {
		control().scheduleLoginTask( new Runnable() {
			@Override public void run() {
				// With creation on, an unstored key is returned when none matches; the put below
				// is what stores it.
				RequestKey forKey = getOrCreateRequest( type, account, true);
				if ( forKey == null) {
					// should never happen
					callback.onResult( false);
					return;
				}

				ForEachList<Runnable> keyListeners = listeners.get( forKey);
				if ( keyListeners == null) {
					keyListeners = new ForEachList<Runnable>();
					listeners.put( forKey, keyListeners);
				}

				// A listener already in the list is not added twice, so repeated subscribe calls
				// do not make it run twice per update.
				if (listener != null && !keyListeners.contains(listener)) {
					keyListeners.add( listener);
				}

				if (forKey.state == RequestState.Received) {
					// notify listener on already received update immediately
					if (listener != null) {
						// Only the new listener is run, in a list of its own, so earlier listeners
						// are not notified again.
						ForEachList<Runnable> list = new ForEachList<Runnable>();
						list.add(listener);
						runAll( list);
					}
					return;
				}

				// Requested means a response is still due; this listener is run with the others
				// when that response is handled.
				if (forKey.state != RequestState.Initialized) {
					return;
				}

				// request only while connected
				Control control = control();

				FixMessage fixMessage = null;
				// Offline, or when no message fits the key, the code falls through to remove the
				// key.
				if ( control.isConnected()) {
					RequestType requestType = forKey.type;

					if ( requestType == RequestType.GLOBAL_MODELS) {
						fixMessage = AccountOnDemandItem.createDefault();
					} else if ( requestType == RequestType.GROUPS_PROFILES) {
						fixMessage = new AccountOnDemandGroup();
					} else if ( requestType == RequestType.SUB_ACCOUNTS) {
						// Sub-account requests need a real, profile-linked parent; for allAccount
						// or null no message is built and the key is dropped.
						fixMessage = account != null && !AllocationAccount.isAllAccount( account) && account.isProfileLinked() ? AccountOnDemandItem.createClientItem( account.getAllocationId()) : null;
					} else if ( requestType == RequestType.SUB_MODELS) {
						// Sub-model requests need a real parent and the contract request queue's
						// sub-model flag.
						fixMessage = account != null && !AllocationAccount.isAllAccount( account) && control.getContractRequestQueue().isSubModel() ? AccountOnDemandItem.createMasterItem( account.getAllocationId()) : null;
					}

					if ( fixMessage != null) {
						// State is set before sending, so later requests for this key wait instead
						// of sending again, even while a simulated delay holds the message back.
						forKey.setState(RequestState.Requested);
						final FixMessage messageToSend = fixMessage;

						// optional simulated response delay
						if (simulateDelaySetting.isEnabled())
							TimerThread.startOneShot( "AllocationDataRequestManager.notifyDataUpdate pacer", simulateDelaySetting.getDelay(),  new TimerTask() {
								@Override public void run() {
									control.sendMessage(messageToSend, null);
								}
							});
						else
							control.sendMessage( messageToSend, null);

						// The callback reports true once the send is issued or scheduled, before
						// any response arrives.
						if ( callback != null)
							callback.onResult( true);

						return;
					}
				}

				// Removing the key drops every listener on it, including ones added by earlier
				// calls, so the next subscribe starts from a new Initialized key.
				listeners.remove( forKey);

				if ( callback != null) {
					callback.onResult( false);
				}
			}
		});
	}

	/**
	 * Uses allAccount, the account handleAccountUpdate resolves for group updates and for model
	 * updates with an empty id.
	 */
	public void subscribeGlobal( final RequestType type, Runnable listener) {
		subscribe( type, AllocationAccount.allAccount, listener);
	}

	/**
	 * Removes the listener from every key's list and reports whether any list held it. Keys stay
	 * in the map even when their list becomes empty.
	 */
	public boolean unSubscribe( Runnable listener) {
		boolean containedInListeners = false;
		for (ForEachList<Runnable> forEachList : listeners.values()) {
			if (forEachList.remove(listener)) {
				containedInListeners = true;
			}
		}

		// debug
		if (CommonUtils2.isExtLogEnabled()) {
			int listenersCount = 0;
			StringBuilder builder = new StringBuilder();
			Set<RequestKey> keys = listeners.keySet();
			for (RequestKey requestKey : keys) {
				ForEachList<Runnable> list = listeners.get(requestKey);
				if (!isEmptyCollection(list)) { 
					listenersCount += list.size();
					builder.append(requestKey + "=" + list);
				}
			}
	
			CommonUtils2.logMessage(String.format("AllocationDataRequestManager.unSubscribe current listeners(%s):", listenersCount) + builder.toString());
		}

		return containedInListeners;
	}

	/**
	 * The contains check uses equals and hashCode, and the scan then returns the stored instance,
	 * whose state matters, rather than the probe. Example: a probe for SUB_ACCOUNTS of an account
	 * whose stored key is Requested comes back as that stored key, in state Requested. Without
	 * creation, an unmatched key yields null.
	 */
	public final RequestKey getOrCreateRequest(RequestType type, AllocationAccount account, boolean createIfNeeded) {
		RequestKey requestKey = new RequestKey(type, account);
		if ( listeners.keySet().contains( requestKey)) {
			for ( RequestKey forKey : listeners.keySet()) {
				if (equalObjects(forKey, requestKey))
					return forKey;
			}
		}

		return !createIfNeeded ? null : requestKey;
	}

	/**
	 * Maps an update's display name to a key. Master keys give GLOBAL_MODELS for an empty id and
	 * otherwise SUB_MODELS for the found parent; group keys give GROUPS_PROFILES, and client keys
	 * give SUB_ACCOUNTS. Only stored keys are found, so updates nobody subscribed to are only
	 * logged.
	 */
	public final void handleAccountUpdate(AllocationDataHolder update) {
		RequestKey forKey = null;
		String displayName = update.getDisplayName();
		String allocationId = update.getAllocationId();

		if ( AccountOnDemandItem.isMasterKey( displayName)) {
			AllocationAccount parentAccount = findAccount( allocationId);
			// An empty id makes findAccount return allAccount, so this resolves to the same key
			// that subscribeGlobal stores for models.
			if ( isEmpty( allocationId) || parentAccount != null) {
				RequestType requestType = isEmpty( allocationId) ? RequestType.GLOBAL_MODELS : RequestType.SUB_MODELS;
				forKey = getOrCreateRequest(requestType, parentAccount, false);
			} else {
				// no parent with given ID - doesn't make sense
				CommonUtils2.logErrorMessage( String.format( "AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s", allocationId, update));
			}
		} else if ( AccountOnDemandGroup.isAccountGroupKey( displayName)) {
			forKey = getOrCreateRequest(RequestType.GROUPS_PROFILES, AllocationAccount.allAccount, false);
		} else if ( AccountOnDemandItem.isClientKey( displayName)) {
			// sub-account update
			AllocationAccount parentAccount = findAccount( allocationId);
			// Unlike the model branch, the key lookup below still runs when the parent is missing,
			// with a null account.
			if ( !isEmpty( allocationId) && parentAccount == null) {
				// no parent with given ID - doesn't make sense
				CommonUtils2.logErrorMessage( String.format( "AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s", allocationId, update));
			}
			forKey = getOrCreateRequest(RequestType.SUB_ACCOUNTS, parentAccount, false);
		}

		if ( forKey != null) {
			// Received is set even when there are no listeners, so a later subscriber is run at
			// once from requestData.
			forKey.setState(RequestState.Received);
			ForEachList<Runnable> list = listeners.get( forKey);
			if (!isEmptyCollection(list))
				runAll(list);
			else
				CommonUtils2.logMessageWithFlag(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring '%s' since no actual listeners.", update), true);
		} else if (equalStrings( "A", displayName)) {
			// relogin - re-request all subscriptions
			removeInvalid();
			// The loop works on a copy of the key set; the scheduled requests may later remove
			// keys whose request fails.
			List<RequestKey> requestKeys = new ArrayList<RequestKey>( listeners.keySet());
			for (RequestKey requestKey : requestKeys) {
				// Resetting to Initialized lets the scheduled request send again. The null
				// listener leaves the existing listeners in place.
				requestKey.setState(RequestState.Initialized);
				subscribe( requestKey.type, requestKey.account, null);
			}

			if (!CommonUtils2.isEmptyCollection(requestKeys) && CommonUtils2.isExtLogEnabled()) {
				CommonUtils2.logMessage(String.format("AllocationDataRequestManager.onAccountDataUpdated-relogin re-requested %s", requestKeys));
			}
		} else
			CommonUtils2.logMessageWithFlag(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring %s", update), true);
	}

	/**
	 * Drops every key whose account is not allAccount, together with its listeners, keeping only
	 * global subscriptions.
	 */
	public final void removeInvalid() {
		ArrayList<RequestKey> list = new ArrayList<RequestKey>();
		Set<RequestKey> goodKeys = listeners.keySet();
		for (RequestKey goodKey : goodKeys) {
			AllocationAccount account = goodKey.getAccount();
			if (!account.equals(AllocationAccount.allAccount)) {
				list.add(goodKey);
			}
		}

		for (RequestKey requestKey : list) {
			listeners.remove(requestKey);
		}
	}

	/**
	 * Clearing is posted to the login task scheduler rather than done on the caller's thread.
	 */
	public void clearListeners() {
		control().scheduleLoginTask( new Runnable() {
			@Override 
			public void run() {
				listeners.clear();
			}
		});
	}
	
	/**
	 * An empty id means allAccount. Otherwise the lookup is by id or name, then by sub-account
	 * code, and it returns null when neither matches.
	 */
	public static AllocationAccount findAccount(String allocationId) {
		if (isEmpty( allocationId))
			return AllocationAccount.allAccount;
		AllocationAccount account = AllocationDataHolder.findAccountByIdOrName( allocationId);
		return account == null ? AllocationDataHolder.findSubAccountByCode( allocationId) : account;
	}

	/**
	 * Runs each listener through the list's forEachItem on the calling thread.
	 */
	public static void runAll( final ForEachList<Runnable> listiners) {
		listiners.forEachItem( new ForEachList.ItemAction<Runnable>() {
			@Override public void accept(Runnable value) {
				value.run();
			}
		});
	}
	
	public static Control control() {
		return Control.getInstance();
	}
}
