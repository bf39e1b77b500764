/*
 * Tracks one active chart data subscription and fans its server messages out to registered
 * listeners. subscribe serves cached data or errors at once, records the subscription in currentId
 * (with an optional pan child for panning) and sends a request. Server replies arrive through the
 * listener field and are routed to each TimeSeriesReplayProcessor whose ids match. The processor
 * that handles a reply turns it into a snapshot, a backward pan or a tick. Those results are
 * written back as lastData and uiCopy, which processors then push to listeners. Shared
 * subscription state is read and written under lock, and processors sit in a copy-on-write list.
 */
package history;

import app.chart.model.ChartData;
import app.chart.model.FixDateHolder;
import app.chart.model.TimeSeriesKey;
import app.contract3.ComboContract;
import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import control.Control;
import utils.LruCache;
import utils.Logger;
import utils.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimeSeriesManager {
    public static final Logger logger = new Logger("35=w " + "TimeSeriesManager: ");

    /**
     * Lazily creates the shared instance without synchronization. A repeat call logs an error but
     * returns the same instance.
     */
    public static TimeSeriesManager getInstance() {
        if (instance == null) {
            instance = new TimeSeriesManager();
        } else {
            CommonUtils2.logErrorMessage("Duplicate TimeSeriesManager init call!");
        }

        return instance;
    }

    public static TimeSeriesManager instance;

    /**
     * Set when a request is sent and cleared on any failure or on incoming data carrying a request
     * id. While set, pan subscriptions are refused.
     */
    public boolean waitingForData;

    /**
     * Steps run in this order. First, cached data or a cached error for the key goes straight to
     * the listener. Second, under lock, a new id is recorded and a request is built if needed.
     * Third, the listener's processor is registered. Outside the lock, current data is pushed when
     * nothing was cached, any live subscription is cancelled, and the request is sent.
     */
    public void subscribe(TimeSeriesKey key, int bars, SourceWidget widget, SeriesListener listener) {
        // True when key, bars and widget match the current id or its pan child.
        boolean alreadySubscribed = matchesCurrent(key, bars, widget);
        boolean isPan = key.getPan().isPan();
        TimeSeriesData cachedChartData = (TimeSeriesData) cache.get(key);
        DirectDebitModel sm = null;
        boolean shouldUnsubscribe = false;
        if (cachedChartData != null) {
            listener.onData(key, cachedChartData);
            logger.log("cached data returned to processor " + key + " "+ listener, true);
        } else {
            Object o = cachedErrors.get(key);

            if (o != null) {
                String err = (String) o;
                listener.onError(key, null,  err);
                logger.log("cached error '" + err + "' returned to processor " + key + " "+ listener, true);
            }
        }
        TimeSeriesReplayProcessor p;

        synchronized (lock) {
            TimeSeriesId current = currentId;
            // only a previous real subscription has to be cancelled
            shouldUnsubscribe = current != null && !CommonUtils2.equalStrings(current.getReqId(), "cachedData");

            if (!alreadySubscribed || isPan) {
                if (cachedChartData != null) {
                    // The "cachedData" request id marks a subscription fed from cache, so a later
                    // subscribe does not send a cancel for it.
                    setKeyData("cachedData", bars, widget, key);
                    // clearable is false, so data replayed from cache is not put back into the
                    // cache.
                    storeData(current, cachedChartData, cachedChartData, false);
                } else {
                    if (!isPan || !waitingForData ) {
                        CommonUtils2.logDebug("requesting " + bars + " chart bars; isPan=" + isPan + "; " + key);
                        sm = DirectDebitModel.createRequest(key, widget, bars, calculatePanStartTime(key));
                        setKeyDataFromRequest(sm, bars, widget, key);
                        shouldUnsubscribe = false;
                    } else {
                        CommonUtils2.logWarning("ignoring pan - waitingForData");
                        // A pan asked for while an earlier request is still unanswered is rejected
                        // at once through the listener, and no processor is registered.
                        listener.onError(key, null, "...");
                        return;
                    }
                }
            } else {
                shouldUnsubscribe = false;
            }

            // Runs inside the lock because createProcessor copies currentId, which must be
            // non-null here. Every branch that reaches this point has set it or found it matching.
            p = createProcessor(listener);

        }
        if (cachedChartData == null) {
            if (p != null) {
                p.sendCurrentData();
            }
        }

        if (shouldUnsubscribe) {
            cancelSubscription(false);
        }

        if (sm != null) {
            PersistentSettings pers = new PersistentSettings(this.listener);
            // Set before sending, so a pan that arrives before the reply is refused.
            waitingForData = true;
            Control.getInstance().sendMessage(sm, pers);
        }

        logger.log("Subscribe response processors count:" + processors.size(), true);

    }
    /**
     * Returns the start date string of the current UI data, but only for a backward pan. It
     * returns null for no pan, a forward pan, a missing current id or no UI data.
     */
    public final String calculatePanStartTime(TimeSeriesKey key) {
        if (key == null || !key.getPan().isPan()) {
            return null;
        }

        TimeSeriesId currentId1;
        synchronized (lock) {
			currentId1 = this.currentId;
		}
        
        if (currentId1 == null) {
            CommonUtils2.logErrorMessage("Pan ignored due to global key is null: " + key);
            return null;
        }

        TimeSeriesPan pan = key.getPan();
        ChartData uiCopy = getUiCopy();
        String ret = null;

        if (uiCopy != null) {
            if (pan.isBackward()) {
                ret = uiCopy.getStartTime().getDateStr();
            }
        } else {
            CommonUtils2.logWarning("calculatePanStartTimeIfNecessary() error: uiCopy is null; key=" + key);
        }

        return ret;
    }

    /**
     * True only when the tick equals currentTickNum and differs from previousTickNum. onIncoming
     * moves previousTickNum up after each message. For example, with current 42 and previous 41,
     * tick 42 counts as current and is skipped by handleTick.
     */
    public boolean isCurrentTick(Long m_tickNum2) {
    	// reject null tick nommbers
        return m_tickNum2 != null && CommonUtils2.equalObjects(m_tickNum2, currentTickNum) && !CommonUtils2.equalObjects(m_tickNum2, previousTickNum);
    }

    /**
     * Entry point for server replies, passed to Control with every request this manager sends.
     */
    public final MessageListener listener = new MessageListener() {
        @Override
        public void onFailure(String body, String reqId, String serverId, Integer parentOrderId) {
        	waitingForData = false;
            boolean processorFound = false;
            for (TimeSeriesReplayProcessor processor : processors) {
                // Every processor is asked, so one failure can reach several listeners.
                if (processor.onFailure(body, reqId, serverId) ){
                    processorFound = true;
                }
            }

            if (!processorFound) {
                logger.warning("Processor for failure not found! request:" + reqId + " serverId:" + serverId);
            }
        }


        @Override
        public void onIncoming(AlertData data) {
            String req = data.getReqId();
            if (req != null) {
            	// Ticks carry no request id and leave the flag alone. Only replies to requests end
            	// the wait.
            	waitingForData = false;
            }
            boolean processorFound = false;
            for (TimeSeriesReplayProcessor processor : processors) {
                if (TimeSeriesReplayProcessor.matchesProcessor(processor, data.getReqId(), data.getServerId())) {

                    // handleIncoming always returns true, so only the first matching processor
                    // updates the shared data. Every matching processor still pushes the result to
                    // its listener.
                    if (!processorFound) {
                        processorFound = processor.handleIncoming(data);
                        
                    }

                    processor.sendCurrentData();
                }
            }

            if (!processorFound) {
                logger.warning("Processor for incoming not found! request:" + data.getReqId() + " serverId:" + data.getServerId());
            }

            // Recorded after all processors ran, so isCurrentTick can tell a tick already stored
            // during this message.
            previousTickNum = currentTickNum;
        }
    };

    /**
     * Copy-on-write list, so iteration stays valid while processors are added or removed from
     * callbacks such as resubscribe.
     */
    public CopyOnWriteArrayList<TimeSeriesReplayProcessor> processors = new CopyOnWriteArrayList<>();

    /**
     * Removes at most one processor, the first whose listener equals the given one. Returns true
     * when no processors remain, even if nothing was removed.
     */
    public final boolean unsubscribeProcessor(SeriesListener listener) {
        TimeSeriesReplayProcessor toRemove = null;

        for (TimeSeriesReplayProcessor p : processors) {
            if (CommonUtils2.equalObjects(p.getListener(), listener)) {
                toRemove = p;

                break;
            }
        }

        if (toRemove != null) {
            processors.remove(toRemove);

            logger.log("processor removed unsubscribe " + toRemove + " total proc:" + processors.size(), true);
        }

        return processors.size() == 0;
    }

    /**
     * The server subscription is cancelled and state reset only after the last listener leaves.
     * Caches are kept.
     */
    public void unsubscribe(SeriesListener listener) {
        if (unsubscribeProcessor(listener)) {
            cancelSubscription(true);
        }
    }

    /**
     * Replaces any processor already held for this listener. The new processor gets its own copy
     * of currentId, but the copy shares the same pan child object. Other processors for the same
     * key, bars and widget are switched to the new request and server ids so they keep matching
     * replies.
     */
    public final TimeSeriesReplayProcessor createProcessor(SeriesListener listener) {
        TimeSeriesReplayProcessor toRemove = null;

        for (TimeSeriesReplayProcessor p : processors) {
            if (CommonUtils2.equalObjects(p.getListener(), listener)) {
                toRemove = p;

                break;
            }
        }

        if (toRemove != null) {
            processors.remove(toRemove);
        }

        TimeSeriesId copy = currentId.get();

        TimeSeriesReplayProcessor newP = new TimeSeriesReplayProcessor(copy, this, listener);

        for (TimeSeriesReplayProcessor p : processors) {
            if (copy.matchesId(p.getSeriesId())) {
                p.setIds(copy.getReqId(), copy.getServerId());
            }
        }

        processors.add(newP);
        logger.log("Added processor for " + newP, true);

        return newP;
    }

    /**
     * Ignored for processors no longer registered. setKeyDataFromRequest replaces the current id
     * and clears stored data and tick numbers unless the key is a pan. Every processor still on
     * the old request id moves to the new one with a null server id, which the next incoming
     * message binds again.
     */
    public final void resubscribe(TimeSeriesReplayProcessor p) {
        if (!processors.contains(p)) {
            return;
        }

        TimeSeriesId id = p.getSeriesId();
        String oldReqId = id.getReqId();

        DirectDebitModel rm = DirectDebitModel.createResubscribeRequest(id.getKey(), id.getWidget(), id.getBars());
        setKeyDataFromRequest(rm, id.getBars(), id.getWidget(), id.getKey());

        String newId;

        synchronized (lock) {
            newId = currentId.getReqId();
        }

        for (TimeSeriesReplayProcessor p1 : processors) {
            if (CommonUtils2.equalStrings(p1.getSeriesId().getReqId(), oldReqId)) {
                p1.setIds(newId, null);
                logger.log("resubscribe " + p1 + " new req id:" + newId, true);
            }
        }

        PersistentSettings ps = new PersistentSettings(listener);
        Control.getInstance().sendMessage(rm, ps);
    }

    public final void setKeyDataFromRequest(FixMessage details, int bars, SourceWidget widget, TimeSeriesKey key) {
        setKeyData(FixTags.REQUEST_ID.getFrom(details), bars, widget, key);
    }

    /**
     * A pan key with an existing current id is attached as its pan child, replacing any earlier
     * one, and stored data is kept. Otherwise the current id is replaced and data, UI copy and
     * tick numbers are cleared, so the next snapshot is accepted.
     */
    public final void setKeyData(String reqId, int bars, SourceWidget widget, TimeSeriesKey key) {
        synchronized (lock) {
        	TimeSeriesId pan = null;
        	if (key.getPan().isPan() && currentId != null) {
        		pan = new TimeSeriesId(bars, key, widget, reqId);
        	}
        	
        	if (pan != null) {
        		currentId.setPan(pan);
        	} else {
		        currentId = new TimeSeriesId(bars, key, widget, reqId);
		        lastData = null;
		        uiCopy = null;
		        currentTickNum = null;
		        previousTickNum = null;
        	}

	        
	        logger.log("setKeyData reqId:" + reqId + " key:" + key, true);
	        
        }
    }

    /**
     * The UI copy is a new TimeSeriesData tagged with status. The server id is bound to whichever
     * id in the current chain carries this request id.
     */
    public final void bindServerData(TimeSeriesData data, TimeSeriesId id, RequestStatus status) {
        synchronized (lock) {
        	storeData(id, data, new TimeSeriesData(data, status), true);
        	TimeSeriesId ci = currentId;
			if (ci != null) {
	            ci.updateServerId(id.getReqId(), id.getServerId());
	            logger.log("Server id set:" + id.getServerId(), true);
	        } else {
	            logger.warning("Server id not set!" + id.getServerId());
	        }
		}
    }

    /**
     * The cached error is later returned by subscribe for the same key when no cached data exists.
     */
    public final void setError(TimeSeriesId seriesId, String error) {
        cachedErrors.put(seriesId.getKey(), error);
    }

    public void reset() {
        resetState(false, true);
    }

    public LruCache cache = new LruCache(5);
    public Map<TimeSeriesKey, String> cachedErrors = new HashMap<>();

    public final Object lock = new Object();
    /**
     * clearCache also drops cached data and errors. More than one live processor is logged as an
     * error unless ignoreProcessors is set. Processors are cleared outside the lock, and the
     * subscription fields inside it.
     */
    public final void resetState(boolean ignoreProcessors, boolean clearCache) {

        if (clearCache) {
            cache.clear();
            cachedErrors.clear();
        }

        if (!ignoreProcessors && (processors.size() > 1)) {
            logger.err("non zero on clear"+ processors);
        }

        processors.clear();
        synchronized (lock) {
            uiCopy = null;
            lastData = null;
            currentId = null;
            currentTickNum = null;
            previousTickNum = null;


            logger.log("Clear", true);
        }
    }

    /**
     * Static accessors through which the nested processor class reaches this manager's state.
     */
    public static Control getControlInstance() {
		return Control.getInstance();
	}

	public static TimeSeriesData peekLastData(TimeSeriesManager chartM) {
		return chartM.getLastData();
	}

	public static Long peekTickNum(TimeSeriesManager chartM) {
		return chartM.getTickNum();
	}

	public static void resubscribeProcessor(TimeSeriesManager chartM,
			TimeSeriesReplayProcessor seriesProcessor) {
		chartM.resubscribe(seriesProcessor);
	}

	public static void storeTickFor(TimeSeriesManager timeSeriesManager,
			TimeSeriesData last, Long tickNum) {
		timeSeriesManager.storeTick(last, tickNum);
	}
    
    public static Logger getLogger() {
		return logger;
	}

    public static TimeSeriesId findIdOf(TimeSeriesManager chartM, String reqId) {
		return chartM.findIdByReqId(reqId);
	}

	public static TimeSeriesData peekUiCopy(TimeSeriesManager timeSeriesManager) {
		return timeSeriesManager.getUiCopy();
	}

	public static void bindServerDataOf(TimeSeriesManager timeSeriesManager, TimeSeriesData data, TimeSeriesId action, RequestStatus status) {
		timeSeriesManager.bindServerData(data, action, status);
    }

   public static void setErrorOf(TimeSeriesManager chartM, TimeSeriesId tsid, String message) {
	   chartM.setError(tsid, message);
   }

	
	/**
	 * Identifies a subscription by bars, key and widget. Its request and server ids are mutable. A
	 * pan request is kept as a child id, and the match methods search that chain recursively.
	 */
	public static class TimeSeriesId implements Provider<TimeSeriesId> {
        public final int bars;
        public final TimeSeriesKey key;
        public final SourceWidget widget;
        public String serverId;
        public String reqId;
        
        public TimeSeriesId pan;
        public TimeSeriesId(int bars, TimeSeriesKey key, SourceWidget widget,
                String reqId) {
			super();
			this.bars = bars;
			this.key = key;
			this.widget = widget;
			this.reqId = reqId;
			
		}
        
        public int getBars() {
			return bars;
		}

        public TimeSeriesId(TimeSeriesId id2) {
            bars = id2.getBars();
            key = id2.getKey();
            widget = id2.getWidget();
            serverId = id2.getServerId();
            reqId = id2.getReqId();
            pan = id2.getPan();
        }

        @Override
        public TimeSeriesId get() {
            return new TimeSeriesId(this);
        }

		/**
		 * Checks only the pan child, never this id, so a match means the request id belongs to a
		 * pan request.
		 */
		public boolean matchesReqId(String reqId  ) {
			TimeSeriesId pan2 = pan;
			return pan2 != null && CommonUtils2.equalStrings(pan2.getReqId(), reqId);
		}
		
        public TimeSeriesKey getKey() {
            return key;
        }

       
        public boolean matches(TimeSeriesKey key2, int bars2, SourceWidget widget2) {
        	boolean ret;
        	// Widgets are compared by reference, while keys use equals.
        	if (key.equals(key2) && bars == bars2 && (widget == widget2)) {
        		ret = true;
        	} else {
            	TimeSeriesId p = pan;
            	ret = p == null ? false : p.matches(key2, bars2, widget2);
            	
            }
            return ret;
        }
       
        public boolean matchesId(TimeSeriesId id2) {
            return matches(id2.getKey(), id2.getBars(), id2.getWidget());
        }




        /**
         * Checks the ids against this id's own ids first and then the pan chain, with isNotEmpty
         * guards on the passed ids.
         */
        public boolean matchesServerIds(String serverId2, String reqId2) {
        	boolean ret;
        	if (CommonUtils2.isNotEmpty(serverId2) && CommonUtils2.equalStrings(reqId, serverId2)) {
        		ret = true;
        	} else if (CommonUtils2.isNotEmpty(reqId2) && CommonUtils2.equalStrings(reqId2, serverId)) {
        		ret = true;
        	} else {
            	TimeSeriesId p = pan;
            	ret = p == null ? false : p.matchesServerIds(serverId2, reqId2);
            	
            }
            return ret;
                
		}
      
		public TimeSeriesId getPan() {
            return pan;
        }

        
        public void setPan(TimeSeriesId pan) {
			this.pan = pan;
		}

        public String getReqId() {
            return reqId;
        }

        public String getServerId() {
            return serverId;
        }

        /**
         * Binds the server id on the first id in the chain whose request id matches. Returns
         * whether the stored value changed.
         */
        public boolean updateServerId(String reqId2, String serverId2) {
        	boolean ret;
        	if (CommonUtils2.equalStrings(reqId2, reqId)) {
        		ret = setServerId(serverId2);
        	} else {
            	TimeSeriesId p = pan;
            	ret = p == null ? false : p.updateServerId(reqId2, serverId2);
            	
            }
            return ret;
            
        }

        /**
         * Sets the server id only when none is set. For example, with null it takes "s1" and
         * returns true, then a later "s2" keeps "s1" and returns false.
         */
        public final boolean setServerId(String serverId2) {
            String prev = serverId;
            serverId = prev == null ? serverId2 : prev;

            return !CommonUtils2.equalStrings(prev, serverId);
        }

        public void setIds(String newReqId, String newServerId) {
            reqId = newReqId;
            serverId = newServerId;
        }

        public SourceWidget getWidget() {
            return widget;
        }



        @Override
        public String toString() {
            return "TimeSeriesId [m_key=" + key + ", m_serverId=" + serverId + ", m_reqId=" + reqId + "]" + (pan != null ? ", pan:=" + pan : "");
        }

        
        
    }

   
    public enum RequestStatus {
        SNAPSHOT, PAN_BACK, TICK, ERROR
    }

    /**
     * Links one listener to a copy of the subscription id. It turns matching server messages into
     * updates of the manager's shared data and forwards results to its listener.
     */
    public static class TimeSeriesReplayProcessor {
    	public final TimeSeriesManager manager;

        public TimeSeriesId seriesId;
        public SeriesListener listener;
		public TimeSeriesReplayProcessor(TimeSeriesId seriesId,
                TimeSeriesManager info, SeriesListener listener) {
			
			this.seriesId = seriesId;
			this.listener = listener;
			manager = info;
		}
		
		public static boolean matchesProcessor(
				TimeSeriesReplayProcessor processor, String reqId, String serverId) {
			return processor.matchesIds(reqId, serverId);
		}
		
		/**
         * returns true if failure belongs to this processor
         */
        public boolean onFailure(String body, String reqId, String serverId) {
            // A failure whose request id names the current pan is passed to the stored data's
            // onPanError. Any other failure is cached as an error for this series key. For a pan,
            // the listener also receives the pan's key as the original key.
            if (matchesIds(reqId, serverId)) {

                TimeSeriesId id = TimeSeriesManager.findIdOf(manager, reqId);

                if (id != null) {
                    applyRequestId(body);
                } else {
                    handleError(body);
                }

                listener.onError(seriesId.getKey(), id == null ? null : id.getKey(), body);

                return true;
            }

            return false;
        }

		public TimeSeriesId getSeriesId() {
			return seriesId;
		}

        public final boolean matchesIds(String reqId, String serverId) {
        	
            // Both checks must hold: this processor's key, bars and widget match the current
            // subscription, and the incoming ids match its id chain.
            return manager.matchesId(seriesId) && manager.matchesServerIds(reqId, serverId);
        }

        public void sendCurrentData() {
            TimeSeriesData uiCopy = peekUiCopy(manager);

            if (uiCopy != null) {
                // Each delivery wraps the UI copy in a new TimeSeriesData with null status.
                listener.onData(seriesId.getKey(), new TimeSeriesData(uiCopy, null)) ;
            }
        }

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TimeSeriesReplayProcessor other = (TimeSeriesReplayProcessor) obj;
			if (!seriesId.matchesId(other.getSeriesId()))
				return false;
			if (!CommonUtils2.equalObjects(listener, other.listener))
				return false;
			return true;
		}

        /**
         * Merges backward pan data into the stored data and rebinds it with PAN_BACK status. It is
         * skipped when nothing is stored yet.
         */
        public final void handlePan(AlertData value, TimeSeriesKey key) {
            TimeSeriesData last = peekLastData(manager);

            if (last == null) {
                getLogger().warning("Pan ignored - no data in storage! id=" + seriesId +
                    "; key="+ key);

                return;
            }

            TimeSeriesData pan = new TimeSeriesData(value, key, RequestStatus.PAN_BACK);
            
            last.mergePanBackward(pan, key.getPan());

            bindServerDataOf(manager, last, seriesId,
                RequestStatus.PAN_BACK);
        }

        /**
         * Does nothing when no last data is stored.
         */
        public final void applyRequestId(String newReqId) {
            TimeSeriesData last = peekLastData(manager);
            if (last != null) {
                last.onPanError(newReqId);
            }
        }

        /**
         * A snapshot is applied only while there is no UI copy, which is true right after
         * setKeyData or a reset. Later snapshots are dropped.
         */
        public final void handleSnapshot(AlertData value) {
            TimeSeriesData uiCopy = TimeSeriesManager.peekUiCopy(manager);

            if (uiCopy == null) {
                    TimeSeriesData newData = new TimeSeriesData(value, seriesId.getKey(),
                            RequestStatus.SNAPSHOT);

                    newData.setBarCountAndStart(newData.getTickCount(), newData.getStartTime());

                    applyMaxBars(newData);

                    bindServerDataOf(manager, newData, seriesId,
                        RequestStatus.SNAPSHOT);
                
            }
        }

        
        @Override
        public int hashCode() {
            
            return seriesId.hashCode();
        }

        public final void handleError(String body) {
            setErrorOf(manager, seriesId, body);
        }

		public SeriesListener getListener() {
			return listener;
		}

		public void setIds(String reqId, String serverId) {
            seriesId.setIds(reqId, serverId);
        }

        /**
         * A message with a request id that names the current pan is a pan reply, and any other
         * request id means a snapshot. A message without a request id is a tick.
         */
        public boolean handleIncoming(AlertData value) {
            boolean change = seriesId.updateServerId(value.getReqId(), value.getServerId());

            if (change) {
                getLogger().log("bind to server id: "+ this);
            }

            if (value.getReqId() != null) {
                TimeSeriesId originalId = TimeSeriesManager.findIdOf(manager, value.getReqId());

                if (originalId != null) {

                    handlePan(value, originalId.getKey());

                } else {
                    handleSnapshot(value);

                }

            } else {
                handleTick(value);
            }

            return true;
        }

		/**
		 * Ticks must count up by one. With stored 41, tick 42 is appended and stored as 42, while
		 * 45 or a null tick triggers a resubscribe. Before the first tick the stored number is
		 * null, so any non-null tick is accepted and starts the count.
		 */
		public final void handleTick(AlertData value) {
			Long tickNum = value.getTickNum();

            Long cduc = peekTickNum(manager);

            if (cduc == null || !this.manager.isCurrentTick(tickNum)) {
                if (tickNum == null || (cduc != null && (cduc + 1L) != tickNum)) {
                    getLogger().warning("Tick num mismatch! incoming:" + tickNum + " current:"
                        + cduc + " Rerequest chart!");
                    resubscribeProcessor(manager, this);

                    return;
                } else {
                    TimeSeriesData last = peekLastData(manager);

                    if (last == null) {
                        getLogger().warning("Tick ignored - no data in storage! id=" + seriesId);
                    } else {
                        FixDateHolder t = last.getStartTime();
                        // The new tick values are built against the stored data's start time.
                        ContactUsFetcher newValues = new ContactUsFetcher (value, seriesId.getKey(), t);

                        last.addTick(newValues);

                        storeTickFor(manager, last, tickNum);
                    }
                }
            }
		}

		/**
		 * The cap is the larger of the received tick count and the requested bars, raised to at
		 * least 1500 when panning is enabled. For example, 300 received and 500 requested gives
		 * 1500 with panning and 500 without. The bars value of -1 from subscribeChart leaves the
		 * received count in force.
		 */
		public final void applyMaxBars(TimeSeriesData newData) {
            int maxBars0 = newData.getTickCount();
            int max = Math.max(maxBars0, seriesId.getBars());

            max = ChartData.panEnabled ? Math.max(max, 1500) : max;

            newData.setMaxTicks(max);
            newData.trimBars();
        }
		
		@Override
		public String toString() {
			return "TimeSeriesReplayProcessor: #" + System.identityHashCode(this) + " "+ listener.hashCode()+ " " + seriesId;
		}
    }

    /**
     * lastData is the working series that ticks and pans change. uiCopy is what listeners receive.
     * Both are reset together with currentId and the tick numbers.
     */
    public TimeSeriesData lastData;

    public TimeSeriesData uiCopy;
    public TimeSeriesId currentId;
    public Long currentTickNum;
    public Long previousTickNum;

    public final TimeSeriesData getLastData() {
        return lastData;
    }


    public final Long getTickNum() {
        return currentTickNum;
    }


    public final TimeSeriesData getUiCopy() {
        return uiCopy;
    }

    /**
     * Callers hold lock. With clearable false the data is never cached, and key is unused in that
     * case.
     */
    public void storeData(TimeSeriesId key, TimeSeriesData newData, TimeSeriesData localData,
            boolean clearable) {
        lastData = newData;
        uiCopy = localData;

        if (clearable) {
            if (shouldCache(newData)) {
                cache.put(key.getKey(), newData);
            }
        }
    }

    /**
     * The UI copy is a separate TimeSeriesData tagged TICK, handed out to listeners while the stored data
     * is updated.
     */
    public final void storeTick(TimeSeriesData newData, Long tickNum) {
        synchronized (lock) {
            lastData = newData;
            uiCopy = new TimeSeriesData(newData, RequestStatus.TICK);
            currentTickNum = tickNum;

            getLogger().log("tick" + tickNum);
        }
    }

    /**
     * Sends a cancel request. With reset set it also clears processors and state, but leaves
     * caches in place.
     */
    public final void cancelSubscription(boolean reset) {
        DirectDebitModel rm = DirectDebitModel.createCancelRequest();
        PersistentSettings ps = new PersistentSettings(listener);
        getControlInstance().sendMessage(rm, ps);

        if (reset) {
            resetState(false, false);
        }
    }

	/**
	 * Errors and pan data are never cached, and neither is anything without a current id. The rest
	 * is cached when the label is set, the period is null or "l", and the label parses to more
	 * than 14 hours (50400 s). It is also cached when the period parses to at least 7 hours (25200
	 * s).
	 */
	public boolean shouldCache(TimeSeriesData fbcd) {
		if (fbcd.isError() || fbcd.getKey().getPan().isPan()) {
			return false;
		}

		TimeSeriesKey testKey;
		
		synchronized (lock) {
			TimeSeriesId idd = currentId;
			testKey = idd == null ? null : idd.getKey();
		}
		
        if (testKey == null) {
        	return false;
        }
        
        String label = testKey.getLabel();
        String session = testKey.getPeriod();
        
        return (CommonUtils2.isNotEmpty(label) && (session == null || "l".equals(session))
        		&& DurationParser.parseLabelSeconds(label) > 14 * 3600L)
            || (CommonUtils2.isNotEmpty(session) && DurationParser.parsePeriodSeconds(session) >= 7 * 3600L);
    }

    public boolean matchesServerIds(String processorReqId, String processorServerId) {
    	synchronized (lock) {
	        TimeSeriesId id1 = currentId;
	
	        return id1 != null && (id1.matchesServerIds(processorReqId, processorServerId));
		}
    }

    public boolean matchesCurrent(TimeSeriesKey key3, int bars2, SourceWidget widget2) {
    	synchronized (lock) {
	        TimeSeriesId id1 = currentId;
	
	        return id1 != null && id1.matches(key3, bars2, widget2);
		}
    }

	public boolean matchesId(TimeSeriesId id) {
		synchronized (lock) {
			TimeSeriesId id1 = currentId;

	        return id1 != null && (id1.matchesId(id));
		}
    }
	
	
    /**
     * Non-null only when reqId belongs to the current pan request. Callers use it to tell pan
     * replies from snapshots.
     */
    public final TimeSeriesId findIdByReqId(String reqId) {
    	synchronized (lock) {
			TimeSeriesId m_ts = currentId;
    	
	        return m_ts != null && m_ts.matchesReqId(reqId) ? m_ts.getPan() : null;
    	}
    }

	public void subscribeChart(ComboContract asCombo, String period,
            Boolean b, SourceWidget widget, SeriesListener listener) {
	    // Uses the "%c/%t" label and bars of -1, so applyMaxBars takes the received bar count.
	    TimeSeriesKey key  = new TimeSeriesKey(asCombo, "%c/%t", period, b);
		subscribe(key, -1, widget, listener);
	}


	/**
	 * Same as reset, but it does not log an error when several processors are still registered.
	 */
	public void resetForced() {
		resetState(true, true);
	}
}
