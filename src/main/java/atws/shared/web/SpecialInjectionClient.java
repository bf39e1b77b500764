/*
 * Runs the same one-shot page injection as its parent, but with the special script list instead of
 * the default one.
 */
package atws.shared.web;

import java.util.List;

public class SpecialInjectionClient extends InjectionChromeClient {

    public SpecialInjectionClient(FullScreenHandler that) {
        super(that);
    }

    @Override
    public List<String> getInjectionScripts() {
        return TradePageCounterAdapter.getSpecialInjectionScripts();
    }

}
