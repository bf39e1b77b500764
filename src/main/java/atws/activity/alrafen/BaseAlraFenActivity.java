/*
 * Base for the book trader order screens. It adds a transmit lock over transmitImpl and prepares
 * the subscription before each resume.
 */
package atws.activity.alrafen;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.fenvenia.AbstractAlraFenSubscription;

public abstract class BaseAlraFenActivity<T extends BaseSubscription<?>> extends BaseActivity<T> {
    /**
     * Set by doTransmit and cleared only by clearTransmitLock; starts false.
     */
    private boolean m_transmitLock;

    public abstract void transmitImpl(int orderId);

    public void clearTransmitLock() {
        m_transmitLock = false;
    }

    // Repeated transmits are ignored until clearTransmitLock() is called.
    public void doTransmit(final int orderId) {
        if (!m_transmitLock) {
            m_transmitLock = true;
            transmitImpl(orderId);
        }
    }

    /**
     * Prepares the subscription before the base resume runs, so getSubscription must already
     * return an AbstractAlraFenSubscription here.
     */
    @Override
    public void onResumeGuarded() {
        ((AbstractAlraFenSubscription) getSubscription()).prepareForResume();
        super.onResumeGuarded();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_base_book_trader;
    }
}
