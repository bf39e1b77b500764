package chaindata;

import app.contract3.OptionRight;

import control.OrderSide;

import java.util.ArrayList;
import java.util.List;

import utils.NumberUtils;

/**
 * The legs of the combo built on the option chain, with the listeners that follow them and the
 * slot of the leg that is currently selected.
 */
public class ChainPageModel {

    /**
     * Told whenever legs are added or removed.
     */
    public interface ChangeListener {
        void onChanged();
    }

    public interface Listener {
        void onLegChanged(StrikeData data);

        void onLegSelected(int legCount);

        void onLegCountChanged(int legCount);
    }

    /**
     * The index of the selected leg; selecting tells the listeners.
     */
    public final class PageSlot {
        private int m_index;

        public void select(int index) {
            m_index = index;
            for (Listener listener : new ArrayList<Listener>(m_listeners)) {
                listener.onLegSelected(m_index);
            }
        }
    }

    private final List<StrikeData> m_legs = new ArrayList<StrikeData>();
    private final List<Listener> m_listeners = new ArrayList<Listener>();
    private final PageSlot m_slot = new PageSlot();
    private ChangeListener m_changeListener;
    private int m_legCount;

    public List<StrikeData> getLegs() {
        return m_legs;
    }

    public boolean isEmpty() {
        return m_legs.isEmpty();
    }

    public PageSlot getSlot() {
        return m_slot;
    }

    public void setChangeListener(ChangeListener listener) {
        m_changeListener = listener;
    }

    public void addListener(Listener listener) {
        m_listeners.add(listener);
    }

    /**
     * Listeners hear only of a count that differs from the last one set.
     */
    public void setLegCount(int legCount) {
        if (m_legCount != legCount) {
            m_legCount = legCount;
            for (Listener listener : new ArrayList<Listener>(m_listeners)) {
                listener.onLegCountChanged(legCount);
            }
        }
    }

    /**
     * Adds a leg of quantity 1 for a key the model does not hold yet. For a held key, toggle
     * removes the leg, else the leg takes the new side. The contract takes the side of its leg
     * (NONE once removed).
     */
    public void editLeg(OptionContract contract, String legKey, OptionRight legData, boolean toggle, boolean buy) {
        char side = buy ? 'B' : 'S';
        StrikeData leg = findLeg(legKey);
        if (leg == null) {
            leg = new StrikeData(contract, legKey, legData, side, 1);
            m_legs.add(leg);
            contract.setOrderSide(OrderSide.fromCode(side));
        } else if (toggle) {
            m_legs.remove(leg);
            leg.getContract().setOrderSide(OrderSide.NONE);
        } else {
            leg.setSide(side);
            leg.getContract().setOrderSide(OrderSide.fromCode(side));
        }
        notifyLegChanged(leg);
        if (m_changeListener != null) {
            m_changeListener.onChanged();
        }
    }

    /**
     * Called after the side or quantity of a held leg changed; its contract follows the side.
     */
    public void updateLeg(StrikeData leg) {
        leg.getContract().setOrderSide(OrderSide.fromCode(leg.getSide()));
        notifyLegChanged(leg);
    }

    /**
     * Net price of the combo: bought legs add their ask, sold legs take off their bid, each times
     * its quantity. Double.MAX_VALUE when a leg has no price.
     */
    public double getTotal() {
        double total = 0;
        for (StrikeData leg : m_legs) {
            OptionContract contract = leg.getContract();
            Double price = NumberUtils.parseDoubleSafe(leg.isBuy() ? contract.ask() : contract.bid());
            if (price == null) {
                return Double.MAX_VALUE;
            }
            total += (leg.isBuy() ? price : -price) * leg.getQuantity();
        }
        return total;
    }

    private StrikeData findLeg(String legKey) {
        for (StrikeData leg : m_legs) {
            if (leg.getLegKey() != null && leg.getLegKey().equals(legKey)) {
                return leg;
            }
        }
        return null;
    }

    private void notifyLegChanged(StrikeData leg) {
        for (Listener listener : new ArrayList<Listener>(m_listeners)) {
            listener.onLegChanged(leg);
        }
    }
}
