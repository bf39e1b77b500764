/*
 * Listens to every global layout pass of the login scroll view. Each pass posts a check, run 150
 * ms later, that scrolls the email field into view if the user touched a field.
 */
package atws.shared.activity.login;

import android.view.ViewTreeObserver;

import atws.shared.ui.component.SoftmenuAwareEditText;

public class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final DemoEmailLoginPanel panel;
    public final SoftmenuAwareEditText text;

    public ScrollLayoutListener(DemoEmailLoginPanel demoEmailLoginPanel, SoftmenuAwareEditText softmenuAwareEditText) {
        this.panel = demoEmailLoginPanel;
        this.text = softmenuAwareEditText;
    }

    @Override
    public void onGlobalLayout() {
        // A new runnable is posted on every layout pass. Once pendingScroll is cleared, the extra
        // ones do nothing.
        this.panel.scrollView.postDelayed(new ScrollOnLayoutRunnable(this), 150L);
    }
}
