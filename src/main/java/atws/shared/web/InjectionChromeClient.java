/*
 * Injects a list of scripts into a WebView from progress callbacks, once loading reaches 70 and
 * the host shows no full-screen view. The injected flag gates this: injectOnce sets it and only
 * resetInjectionState clears it, so scripts go in at most once between resets. Clearing host
 * through detach stops progress-triggered injection, and subclasses change the scripts by
 * overriding getInjectionScripts.
 */
package atws.shared.web;

import android.webkit.WebView;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import app.text.Logger;


import melneno.WebConsoleClient;

public class InjectionChromeClient extends WebConsoleClient {

    // @formatter:off
    public final AtomicBoolean injected = new AtomicBoolean(false);
    public final Logger logger  = new utils.Logger(getClass().getSimpleName());
    public FullScreenHandler host;
    // @formatter:on

    public InjectionChromeClient(FullScreenHandler that) {
        host = that;
    }
    
    public void detach() {
        host = null;
    }

    public void onInjectionsFinished() {
        if (logger.logAll()) {
            logger.log(".injectionsFinished");
        }
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // inject once the page is mostly loaded and no full-screen view is shown
        if (newProgress < 70 || host == null || host.getFullScreenView() != null) {
            return;
        }
        injectOnce(view);
    }
    
    public List<String> getInjectionScripts() {
        return TradePageCounterAdapter.getDefaultInjectionScripts();
    }

    public void injectOnce(WebView view) {
        // getAndSet returns the previous value, so among repeated or concurrent callers only the
        // first after a reset injects; onInjectionsFinished is passed along as the completion
        // callback.
        if (!injected.getAndSet(true)) {
            TradePageCounterAdapter.injectScripts(view, getInjectionScripts(), Optional.of((Runnable) this::onInjectionsFinished), Optional.of(logger));
        }
    }

    public void resetInjectionState() {
        injected.set(false);
        if (logger.logAll()) {
            logger.log(".resetInjectionState");
        }
    }

}
