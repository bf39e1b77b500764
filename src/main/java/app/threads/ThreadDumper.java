/*
 * A singleton that keeps weak references to registered threads and logs each one's name, alive
 * state and priority. register adds the thread and logs a dump when the JVM's active thread count
 * reaches maxThreads, which is 127 unless changed. Once more than 25 references are held, it also
 * drops those whose thread was collected or has ended. dumpThreads copies the list under the lock
 * and builds the log text outside it.
 */
package app.threads;

import java.lang.ref.WeakReference;
import java.util.Vector;

import app.text.Log2;

public class ThreadDumper {

	private static final ThreadDumper instance;
	static {
		instance = new ThreadDumper();
	}
	
	private final Object lock = new Object();
	/**
	 * Weak references, so being listed here does not keep a finished thread from being garbage
	 * collected.
	 */
	private final Vector<WeakReference<Thread>> liveThreads = new Vector<WeakReference<Thread>>();
	private int maxThreads = 127;
	
	private ThreadDumper() {
	}
	
	public static ThreadDumper getInstance() {
		return instance;
	}
	
	protected void dumpThreads() {
		WeakReference<Thread>[] threads;
		int size;
		synchronized (lock) {
			size = liveThreads.size();
			threads = new WeakReference[size];
			liveThreads.copyInto(threads);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("....Threads dump(").append(Thread.activeCount()).append(")....:").append('\n');
		for (int i = 0; i < size; i++) {
			Thread thread = threads[i].get();
			if (thread != null) {
				appendThreadInfo(thread, sb);
			}
		}
		Log2.logWarning(sb.toString());
	}

	private void appendThreadInfo(Thread thread, StringBuilder sb) {
		sb.append(thread.getName()).append(" ").append(thread.isAlive() ? "alive" : "dead").append(" ").append(thread.getPriority()).append("\n");
	}

	public void register(Thread thread) {
		synchronized (lock) {
			liveThreads.addElement(new WeakReference<Thread>(thread));
			if (Thread.activeCount() >= maxThreads) {
				// Runs while the lock is held; the lock is reentrant, so dumpThreads can take it
				// again.
				dumpThreads();
			}
			// prune collected and finished threads once the list grows
			if (liveThreads.size() > 25) {
				for (int i = 0; i < liveThreads.size(); i++) {
					Thread live = liveThreads.elementAt(i).get();
					if (null == live || !live.isAlive()) {
						// i-- keeps the index on the element that shifted into the removed slot,
						// so no entry is skipped.
						liveThreads.removeElementAt(i--);
					}
				}
			}
		}
	}

	/**
	 * The parameter is a byte, so the limit cannot exceed 127, and a negative value makes every
	 * register call dump.
	 */
	public void setMaxThreads(byte maxThreads) {
		this.maxThreads = maxThreads;
	}

}
