/*
 * Keeps the in-memory list of bulletins received from the server and the id of the one being
 * shown, and tells the hosting activity and an attached viewer when either changes. New bulletins
 * arrive through addBulletinAsync and are applied on the platform thread, where the duplicate
 * check, the exchange-specific replacement and the timed removal of resolution notices happen. A
 * ViewMode decides which bulletins still count as visible or acknowledgeable, and it is saved to
 * and loaded from user storage. A debounced task on a platform Handler opens the bulletins dialog
 * for the newest visible popup when no viewer is attached.
 */
package atws.shared.bulletin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import atws.shared.activity.login.LoginActivityHost;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.PromptHost;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import auth.AuthHost;
import bulletinui.BulletinViewer;
import bulletinui.BulletinsUpdatable;
import display.ViewMode;


import control.Control;

import app.navigation.AppPlatformHolder;

import app.requests.Bulletin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import utils.CommonUtils2;
import utils.Predicate2;
import utils.TimerThread;
import utils.VectorList;

/**
 * Most state here is read and changed from runnables posted to the platform thread, and the
 * Handler is set by one such runnable.
 */
public class BulletinsMessageHandler {
    public Handler handler;
    public final PromptHost activityProvider;
    public BulletinViewer listener;
    /**
     * Integer.MIN_VALUE means no bulletin is current, so the index lookups fall back to the first
     * entry.
     */
    public int currentId;
    public ViewMode readTracker;
    public final VectorList bulletins;
    public boolean autoRefresh;
    /**
     * One entry per pending ten-minute removal, keyed by its timer so the timer can be cancelled
     * at shutdown.
     */
    public final Map<TimerThread, BulletinRemover> removerTasks;
    public final Runnable showDialogTask;
    /**
     * Zero means no id has been seen since construction or the last clearAll.
     */
    public int firstServerId;

    /**
     * findAdjacent steps forward only for NEXT and steps back for every other value.
     */
    public enum Action {
        PREVIOUS,
        NEXT,
        START,
        STOP
    }

    public BulletinsMessageHandler(PromptHost activityProvider) {
        bulletins = new VectorList();
        currentId = Integer.MIN_VALUE;
        removerTasks = new HashMap();
        readTracker = new ViewMode("");
        showDialogTask = new Runnable() {
            @Override
            public void run() {
                // Skipped while an AuthHost activity is in front. With no visible popup,
                // findTopPopupId gives -1 and nothing is shown.
                Activity activity = activityProvider.activity();
                if (!(activity instanceof AuthHost)) {
                    int popupServerId = findTopPopupId();
                    if (popupServerId > -1) {
                        showDialog(activity, popupServerId);
                    }
                }
            }
        };
        this.activityProvider = activityProvider;
        // the handler has to be created on the platform thread
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                handler = new Handler();
            }
        });
    }
    
    public boolean isNothingVisible() {
        if (size() == 0) {
            return true;
        }
        // The list can be non-empty while every entry is hidden by readTracker, which also counts
        // as nothing visible.
        return findPreferredIndex() < 0;
    }

    // index of the first visible popup, else of the first visible bulletin, else -1
    public int findPreferredIndex() {
        // Holds the first visible non-popup until the loop ends. For visibility [visible plain,
        // hidden popup, visible popup] the loop returns 2, and with no visible popup it would
        // return 0.
        int showIndex = -1;
        for (int i = 0; i < bulletins.size(); i++) {
            Bulletin b = (Bulletin) bulletins.get(i);
            if (readTracker.isVisible(b)) {
                if (b.isPopup()) {
                    return i;
                }
                if (showIndex == -1) {
                    showIndex = i;
                }
            }
        }
        return showIndex;
    }
    
    public final int findTopPopupId() {
        // Scans from the end, so the most recently added visible popup wins. The -1 result is the
        // caller's "no popup" sentinel.
        for (int i = bulletins.size() - 1; i > -1; i--) {
            Bulletin b = (Bulletin) bulletins.get(i);
            if (readTracker.isVisible(b) && b.isPopup()) {
                return b.getId();
            }
        }
        return -1;
    }

    public class BulletinRemover implements Runnable {
        public final Bulletin bulletin;

        public BulletinRemover(Bulletin bulletin) {
            this.bulletin = bulletin;
        }

        @Override
        public void run() {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    // Collection.remove on the map's values drops this task's entry, so
                    // cancelRemoverTasks will not remove the bulletin a second time.
                    removerTasks.values().remove(BulletinRemover.this);
                    removeBulletinNow();
                    updateListener();
                }
            });
        }

        public final void removeBulletinNow() {
            removeBulletin(bulletin);
        }
    }

    public final void updateListener() {
        if (listener == null) {
            return;
        }
        // getCurrent may change currentId to the first bulletin, and it returns null when the list
        // is empty.
        listener.updateFromBulletinHandler(getCurrent());
    }

    public final void cancelRemoverTasks() {
        // removeBulletinNow does not touch removerTasks, so iterating the key set while removing
        // bulletins is fine. The map is cleared only after the loop.
        for (Iterator i$ = removerTasks.keySet().iterator(); i$.hasNext();) {
            TimerThread timerThread = (TimerThread) i$.next();
            timerThread.cancel();
            BulletinRemover task = (BulletinRemover) removerTasks.get(timerThread);
            if (task != null) {
                task.removeBulletinNow();
            }
        }
        removerTasks.clear();
    }
    
    public Bulletin selectById(final int id) {
        // Negative ids are rejected without searching. A found id becomes current even if no
        // viewer shows it.
        if (id < 0) {
            return null;
        }
        int index = bulletins.indexOfFiltered(new Predicate2() {
            @Override
            public boolean accept(Object obj) {
                return ((Bulletin) obj).getId().intValue() == id;
            }
        });
        if (index > -1) {
            currentId = id;
            return (Bulletin) bulletins.get(index);
        }
        return null;
    }
    
    public boolean hasNext() {
        return findAdjacent(Action.NEXT) != null;
    }
    
    public boolean hasPrevious() {
        return findAdjacent(Action.PREVIOUS) != null;
    }

    public boolean hasBulletins() {
        return bulletins.size() > 0;
    }

    public void setListener(BulletinViewer listener) {
        this.listener = listener;
    }
    
    public int size() {
        return bulletins.size();
    }

    public void acknowledgeBulletin(final Bulletin bulletin) {
        // Nothing happens unless readTracker accepts the acknowledgement. The saved state is
        // written before the send is queued, and without a BackgroundWorker instance the send is
        // skipped.
        if (readTracker.isAcknowledgeable(bulletin)) {
            notifyActivity();
            savePersistentState();
            BackgroundWorker worker = BackgroundWorker.getInstance();
            if (worker != null) {
                worker.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        Bulletin.send(bulletin);
                    }
                });
            }
        }
    }

    public final Bulletin findAdjacent(Action action) {
        int count = bulletins.size();
        // With no current id this is 0 for a non-empty list. So for three bulletins NEXT gives
        // index 1 and PREVIOUS gives null.
        int currentIndex = getCurrentIndex();
        if (currentIndex < 0) {
            return null;
        }
        int adjacentIndex = action == Action.NEXT ? currentIndex + 1 : currentIndex - 1;
        // Stops at the ends of the list rather than wrapping around.
        if (adjacentIndex < 0 || adjacentIndex >= count) {
            return null;
        }
        return (Bulletin) bulletins.get(adjacentIndex);
    }
    
    public void shutdown() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                // Pending removals run first and their bulletins are acknowledged. The ViewMode is
                // saved after that, and clearAll then posts the actual clearing as a later
                // platform run.
                cancelRemoverTasks();
                savePersistentState();
                clearAll();
            }
        });
    }

    public final void savePersistentState() {
        AppSettings p = UserPersistentStorage.getInstance();
        if (p != null) {
            // With no storage instance the read state is kept only in memory.
            p.setViewMode(readTracker);
        }
    }

    public final void readPersistentState() {
        AppSettings p = UserPersistentStorage.getInstance();
        if (p != null) {
            // Replaces the tracker object itself, so state held in the previous ViewMode is
            // dropped.
            readTracker = p.getViewMode();
            CommonUtils2.logMessageWithFlag("Bulletins read data from persistent:" + readTracker, true);
        } else {
            CommonUtils2.logMessageWithFlag("Bulletins read data omitted from persistent!", true);
        }
    }

    public final void addBulletin(final Bulletin bulletin) {
        Integer msgServerId = bulletin.getId();
        // Bulletins with an invalid id or an id already in the list are logged and dropped without
        // any other change.
        if (bulletin.hasInvalidId()) {
            CommonUtils2.logMessage((new StringBuilder()).append("Bulletins Handler: ").append(bulletin).append(" igored since wrong msg server ID=").append(msgServerId).toString());
            return;
        }
        if (isRegistered(msgServerId)) {
            CommonUtils2.logMessage((new StringBuilder()).append("Bulletins Handler: ").append(bulletin).append(" igored since already registered in system.").toString());
            return;
        }
        // an ID below the first one seen drops all stored bulletins
        if (firstServerId == 0) {
            firstServerId = msgServerId.intValue();
        } else if (firstServerId > msgServerId.intValue()) {
            bulletins.clear();
            readTracker.reset();
            firstServerId = msgServerId.intValue();
        }
        if (bulletin.isExchangeSpecific()) {
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage((new StringBuilder()).append("Bulletins Handler: is received exch. specific ").append(bulletin).toString());
            }
            String exch = bulletin.getExchanges();
            Bulletin oldEB = null;
            // Matches the first stored bulletin whose exchanges string equals the new one,
            // whatever its kind. removeBulletin then acknowledges it and moves the current
            // position off it.
            for (int i = 0; i < bulletins.size(); i++) {
                Bulletin b = (Bulletin) bulletins.get(i);
                if (CommonUtils2.equalStrings(b.getExchanges(), exch)) {
                    oldEB = b;
                    break;
                }
            }

            if (oldEB != null) {
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage((new StringBuilder()).append("Bulletins Handler: exch. specific ").append(bulletin).append(" replaced ").append(oldEB).toString());
                }
                removeBulletin(oldEB);
            }
            if (bulletin.isResolutionNotice()) {
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage((new StringBuilder()).append("Bulletins Handler: FINAL exch. specific ").append(bulletin).append(" will be removed in 10 minutes.").toString());
                }
                BulletinRemover bulletinRemover = new BulletinRemover(bulletin);
                // A resolution notice is still added below, and it is removed 600000 ms (ten
                // minutes) later through BulletinRemover on the platform thread.
                TimerThread t = TimerThread.startOneShot("Exch_Resolution_Bulletin_Remover", 600000L, bulletinRemover);
                removerTasks.put(t, bulletinRemover);
            }
        }
        if (bulletin.isPopup()) {
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage((new StringBuilder()).append("Bulletins Handler:  added to top 'popup' ").append(bulletin).toString());
            }
            bulletins.add(bulletin);
            // With no viewer attached, the new popup becomes current, so a dialog opened later
            // starts at it. Both kinds of bulletin are appended at the end.
            if (listener == null) {
                updateCurrentId(msgServerId.intValue());
            }
        } else {
            bulletins.add(bulletin);
        }
        // This runs with the autoRefresh value from before this bulletin. addBulletinAsync sets
        // the new value afterwards.
        scheduleRefresh();
    }

    public final void removeBulletin(Bulletin bulletin) {
        // Every removal first goes through the acknowledgement path, including exchange
        // replacements and timed removals.
        acknowledgeBulletin(bulletin);
        if (Control.isVerboseLogging()) {
            CommonUtils2.logMessage((new StringBuilder()).append("Bulletins Handler:  remove bulletin ID=").append(bulletin.getId()).append("/ current ID=").append(currentId).toString());
        }
        // The current position moves before the list shrinks, so findAdjacent still finds the
        // removed entry's neighbours. showAdjacent changes currentId only when a listener is
        // attached. If the bulletin has no neighbours, currentId goes back to "none".
        if (currentId == bulletin.getId().intValue()) {
            String label = "none";
            int oldId = currentId;
            if (hasNext()) {
                showAdjacent(Action.NEXT);
                Bulletin b = getCurrent();
                label = b != null ? ((Object) (b.getId())).toString() : "none";
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage((new StringBuilder()).append("Current with ID='").append(oldId).append("' has been removed and replaced by next with id=").append(label).toString());
                }
            } else if (hasPrevious()) {
                showAdjacent(Action.PREVIOUS);
                Bulletin b = getCurrent();
                label = b != null ? ((Object) (b.getId())).toString() : "none";
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage((new StringBuilder()).append("Current with ID='").append(oldId).append("' has been removed and replaced by previous with id=").append(label).toString());
                }
            } else {
                currentId = Integer.MIN_VALUE;
            }
        }
        bulletins.remove(bulletin);
        if (Control.isVerboseLogging()) {
            CommonUtils2.logMessage((new StringBuilder()).append("Bulletins Handler: ").append(bulletin).append(" has been removed.").toString());
        }
    }

    public final void scheduleRefresh() {
        if (autoRefresh) {
            // Debounces: each call drops the pending run and starts a new 500 ms delay, so a burst
            // of updates opens at most one dialog.
            handler.removeCallbacks(showDialogTask);
            handler.postDelayed(showDialogTask, 500L);
        }
    }

    public int getCurrentIndex() {
        return findCurrentIndex(false);
    }

    public Bulletin getCurrent() {
        return getCurrentOrFirst(false);
    }

    public Bulletin getCurrentOrFirst(boolean selectVisible) {
        Bulletin current = null;
        int currentIndex = findCurrentIndex(selectVisible);
        // findCurrentIndex may give 0 for an empty list or an unknown id, so the bounds check
        // guards the get.
        if (currentIndex >= 0 && currentIndex < bulletins.size()) {
            current = (Bulletin) bulletins.get(currentIndex);
        }
        if (current == null) {
            if (bulletins.size() > 0) {
                // Falls back to the first bulletin and makes it current. Later lookups then return
                // index 0 until the current id changes.
                current = (Bulletin) bulletins.get(0);
                updateCurrentId(current.getId());
            } else {
                CommonUtils2.logErrorMessage("Bulletins Handler: Dialog has been opened without any Bulletin");
            }
        }
        return current;
    }
    
    public final boolean isRegistered(final Integer msgServerId) {
        return bulletins.indexOfFiltered(new Predicate2() {
            @Override
            public boolean accept(Object obj) {
                // Compares the Integer ids with equalObjects rather than by reference.
                return CommonUtils2.equalObjects(((Bulletin) obj).getId(), msgServerId);
            }
        }) >= 0;
    }

    public final void updateCurrentId(int id) {
        currentId = id;
    }
    
    public int findCurrentIndex(boolean selectVisible) {
        int currentIndex = 0;
        // Without selectVisible and with no current id, this is 0 for a non-empty list and -1 for
        // an empty one.
        if (!selectVisible && (currentId < 0 || bulletins.size() == 0)) {
            return bulletins.size() <= 0 ? -1 : 0;
        }

        boolean success = false;
        // With selectVisible, the preferred visible entry (first popup, else first bulletin)
        // replaces the current id.
        if (selectVisible && !isNothingVisible()) {
            currentIndex = findPreferredIndex();
            if (currentIndex >= 0) {
                success = true;
                currentId = ((Bulletin) bulletins.get(currentIndex)).getId().intValue();
            }
        }
        // Only a positive currentId is searched. An id that is not found still gives index 0, so
        // callers cannot tell a miss from the first entry.
        if (!success && currentId > 0) {
            currentIndex = bulletins.indexOfFiltered(new Predicate2() {
                @Override
                public boolean accept(Object obj) {
                    return CommonUtils2.equalObjects(((Bulletin) obj).getId(), currentId);
                }
            });
        }
        return currentIndex < 0 ? 0 : currentIndex;
    }

    public void showAdjacent(Action action) {
        // Without an attached viewer nothing moves and the activity is not notified.
        if (listener == null) {
            return;
        }
        Bulletin adjacent = findAdjacent(action);
        if (adjacent != null) {
            updateCurrentId(adjacent.getId().intValue());
            listener.updateFromBulletinHandler(adjacent);
        } else {
            CommonUtils2.logErrorMessage("Bulletins Handler: 'Show next/prev' failed since bulletin is null.");
        }
        notifyActivity();
    }

    public void addBulletinAsync(final Bulletin bulletin) {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                addBulletin(bulletin);
                updateListener();
                // After a bulletin arrives, auto-refresh stays on only if that bulletin is a
                // visible popup. notifyActivity then reschedules the dialog task with this new
                // value.
                autoRefresh = bulletin.isPopup() && readTracker.isVisible(bulletin);
                notifyActivity();
            }
        });
    }

    public final void showDialog(Activity owner, int currentId) {
        CommonUtils2.logMessage((new StringBuilder()).append("Show bulletin dialog. Activity:").append(owner).append(" ").append(listener == null).toString());
        // Only opens when no viewer is attached, which prevents a second dialog over one already
        // showing. Non-AppCompat activities or a negative id skip the open but still get notified.
        if (owner != null && listener == null) {
            if (currentId > -1 && (owner instanceof AppCompatActivity)) {
                Bundle args = new Bundle();
                // The bulletin ID is put in the bundle under this key. The bulletins dialog takes
                // the ID itself rather than the bundle.
                args.putInt("atws.act.order.orderId", currentId);
                AppPlatformHolder.getFyiManager().openBulletins(owner, currentId);
            }
            notifyActivity();
        }
    }

    public void notifyActivity() {
        Activity owner = activityProvider.activity();
        if (owner == null) {
            return;
        }
        // Activities during login get no update and no dialog refresh is scheduled.
        if (owner instanceof LoginActivityHost) {
            return;
        }
        if (owner instanceof BulletinsUpdatable) {
            ((BulletinsUpdatable) owner).onBulletinsUpdated(this);
        }
        scheduleRefresh();
    }

    public int countVisible() {
        int count = 0;
        // Walks every entry, so the count includes hidden popups only if readTracker reports them
        // visible.
        for (int i = bulletins.size() - 1; i > -1; i--) {
            Bulletin b = (Bulletin) bulletins.get(i);
            if (readTracker.isVisible(b)) {
                count++;
            }
        }
        return count;
    }

    public void clearAll() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the platform thread. Resetting firstServerId lets the next bulletin set
                // a new baseline, and the reset tracker forgets which bulletins were read.
                bulletins.clear();
                currentId = Integer.MIN_VALUE;
                firstServerId = 0;
                readTracker.reset();
                notifyActivity();
            }
        });
    }
    
    public void loadAsync() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the tracker is swapped on the same thread that reads it when adding
                // and showing bulletins.
                readPersistentState();
            }
        });
    }
}
