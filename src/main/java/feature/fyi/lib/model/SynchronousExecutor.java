/*
 * Runs each task on the calling thread inside execute, so tasks submitted through the inherited
 * AbstractExecutorService methods finish before those calls return.
 */
package feature.fyi.lib.model;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronousExecutor extends AbstractExecutorService {

	public final AtomicBoolean shutdown = new AtomicBoolean();

	@Override
	public void execute(final Runnable r) {
		r.run();
	}

	@Override
	public boolean isShutdown() {
		return shutdown.get();
	}

	/**
	 * No task outlives its execute call, so termination coincides with shutdown and
	 * awaitTermination need not wait.
	 */
	@Override
	public boolean isTerminated() {
		return shutdown.get();
	}

	@Override
	public void shutdown() {
		shutdown.set(true);
	}

	/**
	 * Nothing is ever queued, so no pending tasks exist to return.
	 */
	@Override
	public List<Runnable> shutdownNow() {
		shutdown();
		return Collections.emptyList();
	}

	@Override
	public boolean awaitTermination(final long timeout, final TimeUnit unit) {
		return true;
	}
}
