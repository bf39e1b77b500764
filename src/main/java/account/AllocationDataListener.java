/*
 * Waits for allocation data from a request manager obtained through the Control singleton, and
 * calls onAllocationDataChanged once global models and groups/profiles are both ready. subscribe
 * clears two readiness flags, starts a one-second fallback timer and registers two callbacks. Each
 * callback sets its flag and calls notifyIfReady, which cancels the timer and notifies once both
 * flags are true. If the timer fires first, it forces both flags true so the subclass is still
 * notified.
 */
package account;

import atws.shared.app.BaseTwsPlatform;

import control.Control;

import utils.CommonUtils2;
import utils.TimerThread;

public abstract class AllocationDataListener {

    public final String name;
    public boolean globalModelsActive;
    public boolean groupsProfilesActive;

    /**
     * One-shot fallback timer, replaced on each subscribe and cancelled by unsubscribe or once
     * both flags are true.
     */
    public TimerThread snoozer;

    public AllocationDataListener(String name) {
        this.name = name;
    }

    public void subscribe() {
        // Cancels a timer left from an earlier subscribe, so only the newest one can force a
        // notification.
        if (snoozer != null) {
            snoozer.cancel();
        }
        globalModelsActive = false;
        groupsProfilesActive = false;

        // If the responses take too long, notify anyway so listeners are not left waiting
        snoozer = TimerThread.startOneShot("AllocationDataGlobalModelsProfileListener-" + name + "-Alloc-Snoozer", 1000L, new Runnable() {
            public void run() {
                CommonUtils2.logErrorMessage("AllocationDataGlobalModelsProfileListener.subscribe-" + name + " stopped Allocation listening since no response back too long notifying");
                // The flags are set and notifyIfReady is run through BaseTwsPlatform.post rather
                // than directly inside the timer callback.
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        globalModelsActive = true;
                        groupsProfilesActive = true;
                        notifyIfReady();
                    }
                });
            }
        });

        // The timer is already in place before the requests go out, so a callback that runs at
        // once still finds it to cancel.
        AllocationDataRequestManager requestManager = getTwsControl().getAllocationDataHolder().getRequestManager();

        // Global models are requested only when isSubModel is true; otherwise that flag is set at
        // once, so readiness waits only on groups and profiles.
        if (getTwsControl().getContractRequestQueue().isSubModel()) {
            requestManager.subscribeGlobal(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, globalModelsCallback);
        } else {
            globalModelsActive = true;
        }
        requestManager.subscribeGlobal(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, groupsProfilesCallback);
    }

    public void unsubscribe() {
        if (snoozer != null) {
            snoozer.cancel();
        }

        AllocationDataRequestManager requestManager = getTwsControl().getAllocationDataHolder().getRequestManager();
        requestManager.unSubscribe(globalModelsCallback);
        requestManager.unSubscribe(groupsProfilesCallback);
    }

    /**
     * Kept as fields so that unsubscribe removes the same instances that subscribe registered.
     */
    public final Runnable globalModelsCallback = new Runnable() {
        @Override
        public void run() {
            globalModelsActive = true;
            notifyIfReady();
        }

        public String toString() {
            return "AllocationDataGlobalModelsProfileListener.globalModelListener:" + name;
        }
    };

    public final Runnable groupsProfilesCallback = new Runnable() {
        @Override
        public void run() {
            groupsProfilesActive = true;
            notifyIfReady();
        }

        public String toString() {
            return "AllocationDataGlobalModelsProfileListener.groupsAndProfilesListener:" + name;
        }
    };

    public static Control getTwsControl() {
        return Control.getInstance();
    }

    public final void notifyIfReady() {
        if (globalModelsActive && groupsProfilesActive) {
            // Cancelling here stops a still-pending timer from forcing a second notification
            // later.
            if (snoozer != null) {
                snoozer.cancel();
            }
            onAllocationDataChanged();
        }
    }

    public boolean isGlobalModelsActive() {
        return globalModelsActive;
    }

    public boolean isGroupsProfilesActive() {
        return groupsProfilesActive;
    }

    public abstract void onAllocationDataChanged();

}
