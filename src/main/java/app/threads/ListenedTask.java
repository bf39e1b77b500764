package app.threads;

import app.text.BitFlags;

/**
 * Base for a thread whose finish is reported to an optional BitFlags listener, whether the
 * listener is set before or after the work ends.
 */
abstract public class ListenedTask extends DumpableThread {

	private final Object lock = new Object();
	private volatile BitFlags listener;
	private volatile long timestamp;
	private boolean finished;
	
	public ListenedTask(String name) {
		super(name);
	}

	@Override
	protected void runTarget() {
		try {
			// The finally block runs finish even when doWork throws, so the listener still hears
			// of it.
			doWork();
		} finally {
			finish();
		}
	}

	abstract protected void doWork();
	
	private void finish() {
		BitFlags listenerA;
		// The listener is read under the same lock setListener writes with, so the listener and
		// its timestamp come as one pair.
		synchronized (lock) {
			finished = true;
			listenerA = listener;
		}
		if (listenerA != null) {
			listenerA.add(timestamp);
		}
		onFinish();
	}

	protected void onFinish() {
	}

	/**
	 * If the work has already finished, finish runs on the caller's thread and onFinish runs a
	 * second time.
	 */
	public void setListener(BitFlags listener, long timestamp) {
		boolean done;
		synchronized (lock) {
			this.listener = listener;
			this.timestamp = timestamp;
			done = finished;
		}
		// a task that has already finished reports at once
		if (done) {
			finish();
		}
	}

}
