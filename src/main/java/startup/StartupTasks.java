package startup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.CommonUtils2;

/**
 * The tasks that run once when the app's services start (AtwsPlatform): each runs at most once
 * per process, in the order added; one that fails is logged and the others still run.
 */
public final class StartupTasks {
	private static final List<Runnable> s_tasks = new CopyOnWriteArrayList<Runnable>();
	private static final AtomicBoolean s_started = new AtomicBoolean();

	private StartupTasks() {
	}

	/** Runs the tasks added so far; later calls do nothing. */
	public static void run() {
		if (!s_started.compareAndSet(false, true)) {
			CommonUtils2.logWarning("StartupTasks.run: the startup tasks already ran");
			return;
		}
		for (Runnable task : s_tasks) {
			runTask(task);
		}
		s_tasks.clear();
	}

	private static void runTask(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			CommonUtils2.logErrorMessage("StartupTasks: a startup task failed: " + e);
		}
	}
}
