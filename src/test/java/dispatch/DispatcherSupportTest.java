package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coroutine.Dispatchers;
import coroutine.MainDispatcher;

import java.util.Collections;
import java.util.List;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class DispatcherSupportTest {
    private static final String MISSING = "Module with the Main dispatcher is missing";
    private static final String FAILED = "Module with the Main dispatcher had failed to initialize";

    @Test
    public void aFailingFactoryGivesAPlaceholderThatFailsOnUseAndAWorkingOneIsUsedAsIs() {
        RuntimeException boom = new RuntimeException("boom");
        MainDispatcher dispatcher = DispatcherSupport.tryCreateDispatcher(factory(null, boom, "check the android module"),
                Collections.<MarketHoursAdapter>emptyList());

        assertTrue(dispatcher instanceof MenuItem2);
        assertTrue(DispatcherSupport.isMissingDispatcher(dispatcher));
        IllegalStateException e = useAndCatch(dispatcher);
        assertEquals(FAILED + ". check the android module", e.getMessage());
        assertSame(boom, e.getCause());

        assertEquals(FAILED, useAndCatch(DispatcherSupport.dispatcherError(boom, null)).getMessage());
        assertEquals("Dispatchers.Main[missing, cause=" + boom + "]", dispatcher.toString());

        // A factory that works is used as it is.
        MainDispatcher working = new MainDispatcher() {
            @Override
            public MainDispatcher immediate() {
                return this;
            }

            @Override
            public void dispatch(CoroutineContext context, Runnable block) {
                block.run();
            }
        };
        MarketHoursAdapter factory = factory(working, null, "unused");

        MainDispatcher created = DispatcherSupport.tryCreateDispatcher(factory, Collections.singletonList(factory));

        assertSame(working, created);
        assertFalse(DispatcherSupport.isMissingDispatcher(created));
        assertTrue(working.toString().contains("@"));
    }

    @Test
    public void withoutACauseThePlaceholderReportsTheMissingModule() {
        Throwable cause = new Error("x");
        // Bit 1 drops the cause, so the hint is not used either.
        MenuItem2 placeholder = DispatcherSupport.dispatcherErrorWithDefaults$default(cause, "hint", 1, null);
        assertNull(placeholder.cause);
        assertTrue(useAndCatch(placeholder).getMessage().startsWith(MISSING));
        MenuItem2 both = DispatcherSupport.dispatcherErrorWithDefaults$default(cause, "hint", 3, null);
        assertNull(both.errorHint);
        assertSame(cause, DispatcherSupport.dispatcherErrorWithDefaults$default(cause, "hint", 2, null).cause);

        // No factory is registered on the test class path: Main is that placeholder, made once.
        MainDispatcher main = Dispatchers.main();
        assertTrue(DispatcherSupport.isMissingDispatcher(main));
        assertSame(main, Dispatchers.main());
        assertEquals("Dispatchers.Main", main.describe());
        assertNull(placeholder.describe());
    }

    @Test
    public void onlyTwoPresentSortKeysOrderTasks() {
        PrioritizedTask first = task(new ConidExchange<>(1));
        PrioritizedTask second = task(new ConidExchange<>(2));
        PrioritizedTask unkeyed = task(null);

        assertTrue(first.isBefore(second));
        assertFalse(second.isBefore(first));
        assertFalse(first.isBefore(task(new ConidExchange<>(1))));
        assertFalse(unkeyed.isBefore(first));
        assertFalse(first.isBefore(unkeyed));
    }

    private static PrioritizedTask task(ConidExchange<?> key) {
        return new PrioritizedTask() {
            @Override
            public Object mapValue(Object obj) {
                return obj;
            }

            @Override
            public ConidExchange<?> getSortKey() {
                return key;
            }
        };
    }

    private static IllegalStateException useAndCatch(MainDispatcher dispatcher) {
        try {
            dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> { });
        } catch (IllegalStateException e) {
            return e;
        }
        fail("dispatch on a placeholder must throw");
        return null;
    }

    private static MarketHoursAdapter factory(MainDispatcher result, RuntimeException failure, String hint) {
        return new MarketHoursAdapter() {
            @Override
            public MainDispatcher createDispatcher(List<? extends MarketHoursAdapter> allFactories) {
                if (failure != null) {
                    throw failure;
                }
                return result;
            }

            @Override
            public String hintOnError() {
                return hint;
            }
        };
    }
}
