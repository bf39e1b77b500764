/*
 * Measures option chain timing. A global enabled flag gates logIfEnabled. logTiming reports the
 * milliseconds since startNanos together with the summaries of the adapter tracer and the two
 * row-holder tracers, and resetTiming clears those tracers and restarts the clock.
 */
package app.optionchain;

import utils.CommonUtils2;

public class OptionChainProfiler {
    public static boolean enabled = false;
    public static long startNanos = System.nanoTime();

    public static String logTiming(String msg) {
        // Nanoseconds divided by 1E06 give milliseconds; for example, 2,500,000 ns is logged as
        // 2.5 ms.
        float elapsedMs = (System.nanoTime() - startNanos) / 1E06F;
        String s = msg + ": (" + elapsedMs + " ms) \n OptionChainTableAdapter.getView" + OptionChainTableAdapter.perfTracer.summary() + "\n OptionChainViewHolder.create" + OptionChainRowHolder.bindTimer.summary() + "\n OptionChainViewHolder.update" + OptionChainRowHolder.touchTimer.summary() + "\n";
        CommonUtils2.logErrorMessage(s);
        return s;
    }

    public static void logIfEnabled(String msg) {
        if (enabled) {
            logTiming(msg);
        }
    }

    public static void resetTiming() {
        OptionChainTableAdapter.perfTracer.reset();
        OptionChainRowHolder.bindTimer.reset();
        OptionChainRowHolder.touchTimer.reset();
        startNanos = System.nanoTime();
    }
}
