package atws.shared.ui.component;

import android.view.ViewGroup;

import atws.shared.activity.orders.AbstractOrderEntryField;
import atws.shared.activity.orders.OrderSideListener;

import control.PriceRule;
import control.Record;

/**
 * Price wheel of the order wheel editor: starts at the base value and shows prices on the
 * pricer's grid; with cash or shares enabled it also has the rows of those quantity modes.
 */
public class OrderWheelPanel extends PriceWheelControl {

    public final PriceRule m_pricer;
    public final Record m_record;
    public final boolean m_cashEnabled;
    public final OrderSideListener m_orderSource;
    public final AbstractOrderEntryField<Double> m_subject;
    public final boolean m_sharesEnabled;

    public OrderWheelPanel(ViewGroup root, double base, PriceRule pricer, Record record, boolean cashEnabled, OrderSideListener orderSource, AbstractOrderEntryField<Double> subject, boolean sharesEnabled) {
        super(root);
        m_pricer = pricer;
        m_record = record;
        m_cashEnabled = cashEnabled;
        m_orderSource = orderSource;
        m_subject = subject;
        m_sharesEnabled = sharesEnabled;
        setCurrentValue(base);
    }

    /**
     * Whether the panel shows the extra rows of the cash and shares modes.
     */
    public boolean hasExtraRows() {
        return m_cashEnabled || m_sharesEnabled;
    }

    /**
     * The text of a price on the pricer's grid.
     */
    public String formatPrice(double value) {
        return m_pricer.round(value).toString();
    }
}
