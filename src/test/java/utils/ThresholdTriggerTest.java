package utils;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThresholdTriggerTest {
    @Test
    public void firesOnceEveryThresholdTicks() {
        AtomicInteger fired = new AtomicInteger();
        ThresholdTrigger trigger = new ThresholdTrigger(3, fired::incrementAndGet, 0);

        trigger.tick();
        trigger.tick();
        assertEquals(0, fired.get());
        assertEquals(2, trigger.getCount());
        trigger.tick();
        assertEquals(1, fired.get());
        assertEquals(0, trigger.getCount());
        trigger.tick();
        trigger.tick();
        trigger.tick();
        assertEquals(2, fired.get());
    }

    @Test
    public void aTickAfterTheTimeoutStartsTheCountAgain() {
        AtomicInteger fired = new AtomicInteger();
        ThresholdTrigger trigger = new ThresholdTrigger(3, fired::incrementAndGet, 1000);
        trigger.tick();
        trigger.tick();

        trigger.lastTick = System.currentTimeMillis() - 5000;
        trigger.tick();

        assertEquals(0, fired.get());
        assertEquals(1, trigger.getCount());
        trigger.tick();
        trigger.tick();
        assertEquals(1, fired.get());
    }

    @Test
    public void withoutATimeoutOldTicksStillCountAndANullActionIsAllowed() {
        ThresholdTrigger trigger = new ThresholdTrigger(2, null, 0);
        trigger.tick();
        trigger.lastTick = 1;
        trigger.tick();
        assertEquals(0, trigger.getCount());
    }
}
