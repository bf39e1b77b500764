package coroutine;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import dispatch.DispatcherSupport;
import dispatch.MarketHoursAdapter;

/**
 * The main dispatcher, made once from the factories found on the class path.
 */
public final class Dispatchers {
    private static volatile MainDispatcher s_main;

    private Dispatchers() {
    }

    /**
     * Made by the first factory found; without any factory it is the placeholder that fails on use
     * with the missing-module error.
     */
    public static MainDispatcher main() {
        MainDispatcher main = s_main;
        if (main == null) {
            List<MarketHoursAdapter> factories = new ArrayList<>();
            for (MarketHoursAdapter factory : ServiceLoader.load(MarketHoursAdapter.class, MarketHoursAdapter.class.getClassLoader())) {
                factories.add(factory);
            }
            main = factories.isEmpty()
                    ? DispatcherSupport.dispatcherError(null, null)
                    : DispatcherSupport.tryCreateDispatcher(factories.get(0), factories);
            s_main = main;
        }
        return main;
    }
}
