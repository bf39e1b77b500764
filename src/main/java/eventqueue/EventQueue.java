/*
 * Queue the monitor probes: it reports whether it is enabled and idle, and accepts runnables to
 * post.
 */
package eventqueue;

public interface EventQueue {
  boolean isEnabled();
  boolean isIdle();
  void post(Runnable r);
}
