package chaindata;

import app.contract3.OptionRight;

import java.util.Objects;

/**
 * One leg of the combo being built on the option chain: the contract of one side of a strike, its
 * right, side ('B' or 'S') and quantity. Legs are equal when their keys are.
 */
public class StrikeData {
    private final OptionContract m_contract;
    private final String m_legKey;
    private final OptionRight m_legData;
    private char m_side;
    private int m_quantity;

    public StrikeData(OptionContract contract, String legKey, OptionRight legData, char side, int quantity) {
        m_contract = contract;
        m_legKey = legKey;
        m_legData = legData;
        m_side = side;
        m_quantity = quantity;
    }

    public OptionContract getContract() {
        return m_contract;
    }

    public String getLegKey() {
        return m_legKey;
    }

    public OptionRight getLegData() {
        return m_legData;
    }

    public char getSide() {
        return m_side;
    }

    public void setSide(char side) {
        m_side = side;
    }

    public boolean isBuy() {
        return m_side == 'B';
    }

    public int getQuantity() {
        return m_quantity;
    }

    public void setQuantity(int quantity) {
        m_quantity = quantity;
    }

    /**
     * The right of the leg, e.g. "Call"; null when the leg has no right.
     */
    public String getDescription() {
        return m_legData != null ? m_legData.getDisplayName() : null;
    }

    public String getStrikeText() {
        return m_contract.getStrike();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StrikeData && Objects.equals(m_legKey, ((StrikeData) other).m_legKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_legKey);
    }

    @Override
    public String toString() {
        return "StrikeData[key=" + m_legKey + ", side=" + m_side + ", qty=" + m_quantity + "]";
    }
}
