/*
 * A thread that registers itself with ThreadDumper on start, and catches any Throwable from its
 * work, logs it and passes it to onUncaught. run is final, so subclasses change the work by
 * overriding runTarget. running becomes true in start and false in interrupt; it does not change
 * when run returns.
 */
package app.threads;

import app.text.Log2;

public class DumpableThread extends Thread {
	
	private volatile boolean running;
	protected Runnable target;
	
	public DumpableThread(String name) {
		super(name);
	}

	@Override
	public void interrupt() {
		running = false;
		super.interrupt();
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public DumpableThread(Runnable target, String name) {
		super(target, name);
		this.target = target;
	}
	
	@Override
	public final void run() {
		try {
			runTarget();
		} catch (Throwable t) {
			Log2.logErrorWithCause("Uncaught error: " + Log2.describeError(t), t);
			onUncaught(t);
		}
	}
	
	protected void runTarget() {
		if (target != null) {
			target.run();
		}
	}
	
	protected void onUncaught(Throwable t) {
	}

	@Override
	public void start() {
		ThreadDumper.getInstance().register(this);
		running = true;
		super.start();
	}
	
	@Override
	public String toString() {
		return "ThreadDumpable[name=" + getName() + ", target=" + target + "]";
	}
}
