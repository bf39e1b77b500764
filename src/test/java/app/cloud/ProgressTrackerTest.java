package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProgressTrackerTest {
    private static class Recorder extends ProgressTracker {
        final List<Integer> reported = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void onError(String info) {
            errors.add(info);
        }

        @Override
        public void onProgress(int progress) {
            reported.add(progress);
        }
    }

    @Test
    public void reportsTheRunningTotalAndFinishesOnce() {
        Recorder tracker = new Recorder();
        boolean[] finishedInCallback = new boolean[1];
        tracker.setCompletionCallback(() -> finishedInCallback[0] = tracker.isFinished());

        tracker.addProgress(30);
        tracker.addProgress(20);
        tracker.finish();

        assertEquals(java.util.Arrays.asList(30, 50), tracker.reported);
        assertTrue(finishedInCallback[0]);
        assertEquals(0, tracker.getProgress());
    }

    @Test
    public void updateProgressAddsAShareOfTheStepWithoutStoringIt() {
        Recorder tracker = new Recorder();
        tracker.addProgress(10);

        tracker.updateProgress(1, 4, 100);
        tracker.updateProgress(8, 4, 100);
        tracker.updateProgress(256, 0, 100);

        assertEquals(java.util.Arrays.asList(10, 35, 110, 60), tracker.reported);
        assertEquals(10, tracker.getProgress());
    }

    @Test
    public void errorsAreReportedOnlyBeforeFinishingAndResetReopens() {
        Recorder tracker = new Recorder();
        tracker.failIfNotFinished("first");
        tracker.finish();
        tracker.failIfNotFinished("late");
        assertEquals(java.util.Arrays.asList("first"), tracker.errors);

        tracker.reset();
        assertFalse(tracker.isFinished());
        tracker.failIfNotFinished("again");
        assertEquals(2, tracker.errors.size());
    }
}
