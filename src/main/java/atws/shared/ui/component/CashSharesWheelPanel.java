package atws.shared.ui.component;

import android.view.ViewGroup;

/**
 * Quantity wheel that can switch between a share quantity and a cash amount. The chosen value
 * and the switch between the two modes go to the {@link Listener}.
 */
public class CashSharesWheelPanel extends PriceWheelControl {

    /**
     * Told when the user switches to shares or cash, and when a value is picked on the wheel.
     */
    public interface Listener {
        void onSharesSelected();

        void onCashSelected();

        void onValueSelected(double value);
    }

    public Listener m_listener;
    public String m_label;
    public String m_symbol;
    public boolean m_hasPredefinedValues;
    public boolean m_cashMode;
    public boolean m_sharesMode;
    public boolean m_enabled;

    public CashSharesWheelPanel(ViewGroup container) {
        super(container);
    }

    /**
     * Which of the two modes the panel offers.
     */
    public void setModes(boolean cashMode, boolean sharesMode) {
        m_cashMode = cashMode;
        m_sharesMode = sharesMode;
    }

    /**
     * The symbol the quantity is of; hasPredefinedValues tells whether the wheel offers preset
     * quantities for it.
     */
    public void setSymbol(String symbol, boolean hasPredefinedValues) {
        m_symbol = symbol;
        m_hasPredefinedValues = hasPredefinedValues;
    }

    public void configure(Listener listener, String label, boolean sharesMode, boolean enabled) {
        m_listener = listener;
        m_label = label;
        m_sharesMode = sharesMode;
        m_enabled = enabled;
    }

    /**
     * A picked value goes to the listener when there is one; otherwise the wheel applies it as
     * usual.
     */
    @Override
    public void applyText(String text) {
        Listener listener = m_listener;
        if (listener != null) {
            double value = parseInput(text, getCurrentValue());
            setCurrentValue(value);
            listener.onValueSelected(value);
        } else {
            super.applyText(text);
        }
    }
}
