/*
 * Keeps one key and parameter pair and subscribes to it only while started. start2 sets the
 * started flag and subscribes with the stored pair. stop clears the flag and unsubscribes but
 * keeps the pair, so the next start2 subscribes again. Calling subscribe while stopped only stores
 * the pair. Subclasses supply onSubscribe, onUnsubscribe, the logger tag and activity attach and
 * detach.
 */
package atws.shared.activity.base;

import android.app.Activity;

import atws.activity.base.BaseActivityDelegate;

import utils.CommonUtils2;
import utils.Logger;

/**
 * Base entity to represent entity that do observer pattern. It's possible
 * to subscribe to and from some external entity by some key. Support basic
 * start/stop cycle to support activity based entities.
 */

public abstract class KeyedSubscriber<T extends Activity, Key, Param> {
    /**
     * getLoggerTag runs in a field initializer, before any subclass field is assigned, so an
     * override must not rely on subclass state.
     */
    public final app.text.Logger logger = new Logger(getLoggerTag() + "@" + hashCode());
    public boolean started;
    public Key key;
    public boolean subscribed;
    public Param param;

    // ------------------- public methods
    public void unsubscribe(Key key) {
        doUnsubscribe(key, false);
    }

    public void doUnsubscribe(Key key, boolean force) {
        // A forced call wipes the stored pair even when nothing is subscribed, so a later start2
        // has nothing to subscribe with.
        if (force) {
            this.key = null;
            this.param = null;
        }

        if (!subscribed) {
            return;
        }
        // A key mismatch is only logged; onUnsubscribe is still called with the given key.
        if (!force && !CommonUtils2.equalObjects(key, this.key)) {
            CommonUtils2.logErrorMessage("Attempt to unsubscribe with wrong key! Curr:" + this.key + " uns:" + key);
        }

        onUnsubscribe(key);

        subscribed = false;
    }

    public void subscribe(Key key, Param param) {
        if (key == null) {
            return;
        }

        // Repeating the key that is already subscribed is a no-op, so calling start2 twice does
        // not call onSubscribe twice.
        if (CommonUtils2.equalObjects(key, this.key) && subscribed) {
            return;
        }

        this.key = key;
        this.param = param;

        // While stopped, the pair is only stored; start2 reads it back and subscribes.
        if (started) {
            subscribed = true;
            onSubscribe();
        }
    }

    // ------------------- attach/detach impl
    public abstract void attachActivity(T activity);

    public abstract void detachActivity(T activity);

    // ------------------- abstract methods to override in subclass
    public abstract String getLoggerTag();

    public abstract void onUnsubscribe(Key key);

    public abstract void onSubscribe();

    // ------------- other methods
    public void onBeforeStart(BaseActivityDelegate managedActivity) {
    }

    public void onAfterStop(BaseActivityDelegate managedActivity) {
    }

    // accessors, getters/setters
    public Key getKey() {
        return key;
    }

    public void setKeyAndParam(Key key, Param param) {
        this.key = key;
        this.param = param;
    }

    public final app.text.Logger getLogger() {
        return logger;
    }

    // --------------------- start/stop
    public void start2() {
        started = true;
        subscribe(key, param);
    }

    public void stop() {
        started = false;
        unsubscribe(key);
    }

    public Param getParam() {
        return param;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
