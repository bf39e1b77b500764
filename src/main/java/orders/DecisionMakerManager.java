/*
 * Keeps one shared list of decision makers loaded from the server, plus the selected one. The
 * first request call sends a single "dm" message. Later callers either run their runnable at once,
 * if the list has loaded, or queue it. The nested callback rebuilds the list from the JSON reply
 * and selects the default entry. It then marks the list loaded, runs the queue and clears it. The
 * lock on m_loaded means a caller either sees the loaded flag or queues its runnable before the
 * flag is set. reset clears the flags, list and selection, so the next request fetches again.
 */
package orders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import control.Control;

import request.RequestCallback;
import commands.Command;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class DecisionMakerManager {
	public static final DecisionMakerManager INSTANCE = new DecisionMakerManager();

	/**
	 * Returned by findDecisionMaker when nothing matches. DecisionMaker.isEmpty tests it by
	 * identity, so an equal-valued instance made elsewhere does not count as empty.
	 */
	public static final DecisionMaker EMPTY_DECISION_MAKER = new DecisionMaker("", "");

	// can be null on the start because of the async nature of loading decision makers
	public DecisionMaker m_selected;

	public final DecisionMakersCallback m_callback = new DecisionMakersCallback();
	/**
	 * compareAndSet in request flips this once, so only one server request goes out until reset.
	 */
	public final AtomicBoolean m_requested = new AtomicBoolean(false);
	/**
	 * Also serves as the lock that orders queueing in request against markLoaded.
	 */
	public final AtomicBoolean m_loaded = new AtomicBoolean(false);

	public List<DecisionMaker> m_decisionMakers = new ArrayList<DecisionMaker>();

	/**
	 * Copy-on-write, so markLoaded iterates a snapshot and does not fail if request adds to the
	 * list concurrently.
	 */
	public List<Runnable> m_pendingCallbacks = new CopyOnWriteArrayList<Runnable>();

	public List<DecisionMaker> getDecisionMakers() {
		return m_decisionMakers;
	}

	/**
	 * Shallow copy: a later clear or add on the shared list does not change it.
	 */
	public List<DecisionMaker> copyDecisionMakers() {
		List<DecisionMaker> copy = new ArrayList<DecisionMaker>();
		copy.addAll(m_decisionMakers);
		return copy;
	}


	public DecisionMaker getSelected() {
		return m_selected;
	}

	/**
	 * An unknown or empty argument selects EMPTY_DECISION_MAKER, not null.
	 */
	public void select(String decisionMakerCodeOrName) {
		m_selected = findDecisionMaker(decisionMakerCodeOrName);
	}

	/**
	 * Linear search with the first match winning. With entries (A, Bob) and (Bob, Carl), "Bob"
	 * returns (A, Bob) because its name matches before the second entry's code is reached.
	 */
	public DecisionMaker findDecisionMaker(String decisionMakerCodeOrName) {
		if (CommonUtils2.isNotEmpty(decisionMakerCodeOrName)) {
			for (DecisionMaker decisionMaker : m_decisionMakers) {
				if (CommonUtils2.equalStrings(decisionMaker.getCode(), decisionMakerCodeOrName) ||
					CommonUtils2.equalStrings(decisionMaker.getName(), decisionMakerCodeOrName)) {
					return decisionMaker;
				}
			}
		}
		return EMPTY_DECISION_MAKER;
	}

	/**
	 * A null runnable only triggers the first request. Otherwise the runnable runs on the caller's
	 * thread if the list is loaded, or later on the callback's thread.
	 */
	public void request(Runnable runnable) {
		if (m_requested.compareAndSet(false, true)) {
			Control.getInstance().sendMessage(DecisionMakersRequest.create(), m_callback);
		}
		synchronized (m_loaded) {
			if (!m_loaded.get()) {
				if (runnable != null) {
					m_pendingCallbacks.add(runnable);
				}
				return;
			}
		}
		if (runnable != null) {
			runnable.run();
		}
	}

	public boolean isRequested() {
		return m_requested.get();
	}

	/**
	 * Leaves m_pendingCallbacks untouched, so runnables queued before a reset still run when a
	 * later markLoaded fires.
	 */
	public void reset() {
		m_requested.set(false);
		m_loaded.set(false);
		m_decisionMakers.clear();
		m_selected = null;
	}

	public static class DecisionMaker {
		public String m_code;
		public String m_name;

		/**
		 * Both fields pass through nullToEmpty, so lookups compare against "" where a field was null.
		 */
		public DecisionMaker(String code, String name) {
			m_code = CommonUtils2.nullToEmpty(code);
			m_name = CommonUtils2.nullToEmpty(name);
		}

		/**
		 * getString throws when code or name is missing. onMessage catches this; entries parsed
		 * before the bad one stay in the list.
		 */
		public DecisionMaker(JSONObject object) throws JSONException {
			this(object.getString("code"), object.getString("name"));
		}

		public static boolean isEmpty(DecisionMaker decisionMaker) {
			return (decisionMaker == null) || decisionMaker == EMPTY_DECISION_MAKER;
		}

		public String getName() {
			return m_name;
		}

		public String getCode() {
			return m_code;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DecisionMaker that = (DecisionMaker)o;

			if (!m_code.equals(that.m_code)) return false;
			return m_name.equals(that.m_name);
		}

		@Override
		public int hashCode() {
			int result = m_code.hashCode();
			result = 31 * result + m_name.hashCode();
			return result;
		}
	}

	/**
	 * Non-static inner class, so it reaches the manager's list, selection and flags directly.
	 */
	public class DecisionMakersCallback extends RequestCallback implements Command {

		@Override
		public void onMessage(MessageProxy msg) {
			// Clearing first makes each reply replace the list rather than append to it.
			getDecisionMakers().clear();
			setSelected(null);

			FixFieldMap parsedMessage = FixParser.parseToMap(msg.getMessage());
			String serverDecisionMakers = FixTags.DECISION_MAKERS.readSubString(parsedMessage, 0);
			// When the tag is absent, the list stays empty and pending runnables still run.
			if (serverDecisionMakers != null) {
				try {
					JSONObject obj = new JSONObject(serverDecisionMakers);
					String defaultDecisionMaker = obj.optString("default_decision_maker");

					JSONArray decisionMakersArray = obj.optJSONArray("decision_makers");
					if (decisionMakersArray != null) {
						for (int i = 0; i < decisionMakersArray.length(); i++) {
							DecisionMaker decisionMaker = new DecisionMaker(decisionMakersArray.getJSONObject(i));
							getDecisionMakers().add(decisionMaker);

							// An entry with an empty code is never selected. If several entries
							// share the default code, the last one wins.
							if (CommonUtils2.isNotEmpty(decisionMaker.getCode()) && CommonUtils2.equalStrings(decisionMaker.getCode(), defaultDecisionMaker)) {
								setSelected(decisionMaker);
							}
						}
					}
				} catch (JSONException e) {
					CommonUtils2.logErrorWithCause(e.getMessage(), e);
				} finally {
					// The finally block means queued runnables run even when parsing throws.
					markLoaded();
				}
			} else {
				markLoaded();
			}
		}

		@Override
		public void onError(String error) {
			// A failure still marks the list loaded, so waiting runnables run against an empty
			// list. m_requested stays true, so a new fetch needs reset.
			getDecisionMakers().clear();
			setSelected(null);

			markLoaded();

			CommonUtils2.logErrorMessage("Decision Makers error response received, error: " + error);
		}

		/**
		 * Sets the flag under the lock, then runs queued runnables outside it on the callback's
		 * thread and empties the queue.
		 */
		private void markLoaded() {
			synchronized (m_loaded) {
				m_loaded.set(true);
			}
			for (Runnable callback : m_pendingCallbacks) {
				callback.run();
			}
			m_pendingCallbacks.clear();
		}
	}

	private DecisionMaker setSelected(DecisionMaker decisionMaker) {
		m_selected = decisionMaker;
		return decisionMaker;
	}

	public static class DecisionMakersRequest extends FixMessage {
		public static String NAME = "dm";

		public DecisionMakersRequest() {
			super(NAME);
		}

		/**
		 * Each request gets a fresh id from addNewId.
		 */
		public static DecisionMakersRequest create() {
			DecisionMakersRequest result = new DecisionMakersRequest();
			result.addNewId();
			return result;
		}
	}
}
