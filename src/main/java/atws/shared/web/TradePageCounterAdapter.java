package atws.shared.web;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import app.text.Logger;

/**
 * The scripts injected into the pages of web apps that need them, and their injection.
 */
public class TradePageCounterAdapter {

    /**
     * The scripts of the web apps that take the special set (the bot's): the bridge to the native
     * side, the only script the code gives them.
     */
    public static List<String> getSpecialInjectionScripts() {
        return Collections.singletonList(WebViewScripts.BRIDGE_SCRIPT);
    }

    /**
     * The default set: the bridge through which the page passes messages to the native side.
     */
    public static List<String> getDefaultInjectionScripts() {
        return Collections.singletonList(WebViewScripts.BRIDGE_SCRIPT);
    }

    /**
     * Runs the scripts in the web view; the finish action runs once every script has returned its
     * result, at once when there is none.
     */
    public static void injectScripts(WebView view, List<String> scripts, Optional<Runnable> onFinished, Optional<Logger> logger) {
        if (view == null || scripts == null || scripts.isEmpty()) {
            onFinished.ifPresent(Runnable::run);
            return;
        }
        final AtomicInteger pending = new AtomicInteger(scripts.size());
        ValueCallback<String> callback = result -> {
            if (pending.decrementAndGet() == 0) {
                onFinished.ifPresent(Runnable::run);
            }
        };
        WebViewScripts.executeScripts(view, scripts, Optional.of(callback), logger);
    }
}
