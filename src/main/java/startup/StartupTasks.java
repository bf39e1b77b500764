package startup;

import java.util.concurrent.atomic.AtomicBoolean;

import utils.CommonUtils2;

/**
 * The tasks that run once when the app's services start (AtwsPlatform). Nothing in the code queues
 * such a task, so there is none to run; a second start is logged.
 */
public final class StartupTasks {
	private static final AtomicBoolean s_started = new AtomicBoolean();

	private StartupTasks() {
	}

	/** The startup tasks run once a process; later calls do nothing. */
	public static void run() {
		if (!s_started.compareAndSet(false, true)) {
			CommonUtils2.logWarning("StartupTasks.run: the startup tasks already ran");
		}
	}
}
