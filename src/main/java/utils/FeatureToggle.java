package utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for feature groups which can be enabled/disabled.
 *
 */
public abstract class FeatureToggle {

  public boolean enabled = false;
  public final AtomicBoolean inProgress = new AtomicBoolean( false );

  public final List<FeaturesHelper.FeatureListener> listeners = new CopyOnWriteArrayList<FeaturesHelper.FeatureListener>();

  public final Logger logger;


  public FeatureToggle( String name ) {
    logger = new Logger( name );
  }

  /**
   * Adds listener if it hasn't been added before.
   *
   * @param listener
   *          listener to notify.
   */
  public void addListener( FeaturesHelper.FeatureListener listener ) {
    if( !listeners.contains( listener ) ) {
      listeners.add( listener );
    }
  }

  public void disable() {
    setEnabled( false );
  }

  public void clearListeners() {
    listeners.clear();
  }

  /**
   * Toggles feature state.
   *
   * @param enabled
   *          if true feature will be enabled, otherwise it will be disabled.
   */
  public void setEnabled( boolean enabled ) {
    this.enabled = enabled;
  }

  /**
   * @return true if feature is enabled, false otherwise.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @return number of listeners of the feature.
   */
  public int getListenerCount() {
    return listeners.size();
  }

  public Logger getLogger() {
    return logger;
  }

  /**
   * Notifies listeners, optionally removing them afterwards.
   *
   * @param clear
   *          - if true listeners will be removed after notification.
   */
  public void notifyListeners( boolean clear ) {
    getLogger().log( "Notify AB features listeners: " + listeners.size(), true );
    List<FeaturesHelper.FeatureListener> notified = new ArrayList<FeaturesHelper.FeatureListener>( listeners );
    for( FeaturesHelper.FeatureListener listener : notified ) {
      listener.onFeaturesLoaded();
    }
    if( clear ) {
      listeners.removeAll( notified );
    }
  }

  /**
   * @return true if feature is neither enabled nor being initialized.
   */
  public boolean isNotLoadedNorLoading() {
    return !enabled && !inProgress.get();
  }

  public AtomicBoolean getInProgress() {
    return inProgress;
  }
}
