package app.cloud;

/**
 * Abstract class for reporting progress of a cloud transfer task
 */
public abstract class ProgressTracker {
    public volatile boolean finished;
    public volatile Runnable completionCallback;
    public int progress;

    /**
     * Called when error happens during cloud transfer process
     * @param info - message with error details
     */
    abstract public void onError(String info);

    /**
     * Method reports transfer progress status
     * @param progress - current progress value
     */
    abstract public void onProgress(int progress);

    /**
     * Sets finished before running the callback, so a callback that checks isFinished() sees true.
     * Progress is cleared here as well.
     */
    public void finish() {
        finished = true;
        progress = 0;
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    /**
     * Accumulates into the running total and reports the new total, not the increment.
     */
    public void addProgress(int progress) {
        this.progress += progress;
        onProgress(this.progress);
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Reports the error only when the task has not finished yet.
     */
    public final void failIfNotFinished(String errorMsg) {
        if (!isFinished()) {
            onError(errorMsg);
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Reports progress scaled by step over the larger of step and totalSteps, so the added share
     * never exceeds the given progress. Example: step 3, totalSteps 0 becomes 512, so 100 * 3 /
     * 512 = 0 by integer division. The stored total is never changed.
     */
    public void updateProgress(int step, int totalSteps, int progress) {
        // totalSteps may be unknown (0 or less), fall back to a default total
        if (totalSteps <= 0) {
            totalSteps = 512;
        }
        int base = Math.max(step, totalSteps);
        onProgress(this.progress + progress * step / base);
    }

    public void reset() {
        progress = 0;
        finished = false;
    }
}
