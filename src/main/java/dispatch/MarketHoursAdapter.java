package dispatch;

import coroutine.MainDispatcher;

import java.util.List;

/**
 * Makes the main dispatcher; the hint tells what to check when making it fails.
 */
public interface MarketHoursAdapter {

    MainDispatcher createDispatcher(List<? extends MarketHoursAdapter> allFactories);

    String hintOnError();
}
