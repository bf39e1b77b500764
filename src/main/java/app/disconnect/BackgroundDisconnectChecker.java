/*
 * Watches in the background for the active network dropping while the platform is active. start
 * replaces any running NetworkCheckThread with a new one, stop interrupts and forgets it, and
 * isDisconnected reports that thread's flag, each of them under the checker's monitor. The thread
 * polls the ConnectivityManager a bounded number of times and ends on the first disconnect, when
 * there is no active network, or when interrupted. Only a disconnect sets the flag.
 */
package app.disconnect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import atws.shared.app.BaseTwsPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

import app.threads.DumpableThread;

import utils.Logger;

public class BackgroundDisconnectChecker
{
  public static final Logger LOG = new Logger("BgDisconnect: ");
  /**
   * The current polling thread, or null before start and after stop; while it is null,
   * isDisconnected reports false.
   */
  public NetworkCheckThread checkThread;
  
  public static Logger getLog()
  {
    return LOG;
  }
  
  public void start(Context context)
  {
    synchronized (this)
    {
      // Stopping first leaves at most one polling thread per checker. The monitor is reentrant, so
      // the nested lock in stop does not block here.
      stop();
      checkThread = new NetworkCheckThread(context);
      checkThread.start();
      return;
    }
  }
  
  public void stop()
  {
    if (this.checkThread != null)
    {
      synchronized (this)
      {
        // Checked again under the lock because another thread may have cleared the field between
        // the outer test and taking the monitor.
        if (this.checkThread != null)
        {
          LOG.log("requested to stop BackgroundDisconnectChecker. interrupting IsNetworkConnectedThread...", true);
          // Interrupting wakes the thread from its sleep and ends its loop. The flag lives on that
          // thread object, which is dropped here, so a detected disconnect is no longer reported
          // after stop.
          this.checkThread.interrupt();
          this.checkThread = null;
        }
      }
    }
  }
  
  public boolean isDisconnected()
  {
    synchronized (this)
    {
      boolean bool = false;
      if (this.checkThread != null) {
        bool = this.checkThread.isDisconnected();
      }
      return bool;
    }
  }
  
  public class NetworkCheckThread
    extends DumpableThread
  {
    /**
     * Set once, when a disconnect is seen while the platform is active. It is atomic because the
     * polling thread writes it and callers on other threads read it.
     */
    public AtomicBoolean disconnected = new AtomicBoolean();
    public final Context context;
    
    public NetworkCheckThread(Context context)
    {
      super("isNetworkConnected thread");
      this.context = context;
    }
    
    @Override
    public void runTarget()
    {
      BackgroundDisconnectChecker.getLog().log("isNetworkConnected thread started", true);
      // "connectivity" is the Context.CONNECTIVITY_SERVICE name.
      ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
      // Allows at most 250 polls. The first 11 (i from 0 to 10) wait 200 ms and the rest wait 500
      // ms, so a full run lasts about 11×200 + 239×500 = 121,700 ms and then ends without a
      // verdict.
      for (int i = 0; isAlive() && isRunning() && !isInterrupted() && (i < 250); i++)
      {
        BackgroundDisconnectChecker.getLog().log("running isNetworkConnected thread: step " + i, true);
        boolean platformActive = BaseTwsPlatform.isPlatformActive();
        NetworkInfo localNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network ends the check without setting the flag, so this case is not reported
        // as a disconnect.
        if (localNetworkInfo == null)
        {
          BackgroundDisconnectChecker.getLog().log("  NO NETWORKS - all disconnected. stop check and exit", true);
          break;
        }
        boolean connected = localNetworkInfo.isConnected();
        NetworkInfo.State localState = localNetworkInfo.getState();
        NetworkInfo.DetailedState localDetailedState = localNetworkInfo.getDetailedState();
        // A network that is not connected counts only while the platform is active; otherwise
        // polling goes on.
        if ((!connected) && (platformActive))
        {
          BackgroundDisconnectChecker.getLog().log(" networkInfo=" + localNetworkInfo, true);
          BackgroundDisconnectChecker.getLog().log("  isConnected=" + connected + "; networkState=" + localState + "; detailedState=" + localDetailedState, true);
          this.disconnected.set(true);
          BackgroundDisconnectChecker.getLog().log("   DETECTED DISCONNECT IN BACKGROUND. stop check and exit thread", true);
          break;
        }
        try
        {
          long l = 200L;
          if (i > 10) {
            l = 500L;
          }
          Thread.sleep(l);
        }
        catch (InterruptedException localInterruptedException)
        {
          BackgroundDisconnectChecker.getLog().log("isNetworkConnected thread interrupted", true);
          break;
        }
      }
      BackgroundDisconnectChecker.getLog().log("isNetworkConnected thread finished", true);
    }
    
    public boolean isDisconnected()
    {
      return this.disconnected.get();
    }
  }
}
