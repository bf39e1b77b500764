/*
 * Performs the delayed scroll. Only while the panel's pendingScroll is set does it scroll the
 * listener's field into view, and it then clears the flag so later layout passes do not scroll
 * again.
 */
package atws.shared.activity.login;

public class ScrollOnLayoutRunnable implements Runnable {
    public final ScrollLayoutListener listener;

    public ScrollOnLayoutRunnable(ScrollLayoutListener scrollLayoutListener) {
        this.listener = scrollLayoutListener;
    }

    @Override
    public void run() {
        if (this.listener.panel.pendingScroll) {
            this.listener.panel.scrollFieldIntoView(this.listener.text);
            this.listener.panel.pendingScroll = false;
        }
    }
}
