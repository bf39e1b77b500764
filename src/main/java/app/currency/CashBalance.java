package app.currency;

import java.util.Collection;
import java.util.Objects;

import app.message.FixToken;

import app.text.tags.FixTags;

import utils.CommonUtils2;
import utils.VectorList;

/**
 * Class that will represent a cash balance in a given currency.
 */
public class CashBalance implements Comparable<CashBalance> {
    public double balance;
    public String cashPositionFlag;
    public boolean cashPosition;
    public CurrencyName currency;
    public final IncrementData incrementData = new IncrementData();

    public CashBalance(CurrencyName currency) {
        this.currency = currency;
    }

    public IncrementData getIncrementData() {
        return incrementData;
    }

    /**
     * The size increment of the currency, null until the server has sent it.
     */
    public static class IncrementData {
        public Integer increment;

        public Integer getIncrement() {
            return increment;
        }

        public void setIncrement(Integer increment) {
            this.increment = increment;
        }
    }

    /**
     * Creates a cash balance for the given currency
     *
     * @param currency the currency to create the balance for
     * @return the balance for the given currency
     */
    public static CashBalance forCurrency(String currency) {
        CurrencyName currencyname = CurrencyNameCache.forName(currency);
        return new CashBalance(currencyname);
    }

    /**
     * Method that for the parsed fields of a message, will extract the relevant information
     * from the given fields and initialize a new CashBalance object.
     *
     * @param fields the parsed fields of a message
     * @return the parsed CashBalance object
     */
    public static CashBalance parse(VectorList fields) {
        // The position type tag is read into tag, and only "B" marks a cash position.
        String currencyName = null, balanceText = null, flag = null, tag = null;
        for (int i = 0; i < fields.size(); i++) {
            FixToken field = (FixToken) fields.get(i);
            if (FixTags.SYMBOL.getId() == field.getTag()) {
                currencyName = field.getValue();
            } else if (FixTags.BALANCE.getId() == field.getTag()) {
                balanceText = field.getValue();
            } else if (FixTags.CASH_POSITION_FLAG.getId() == field.getTag()) {
                flag = field.getValue();
            } else if (FixTags.POSITION_TYPE.getId() == field.getTag()) {
                tag = field.getValue();
            }
        }
        // Currency and balance are required. The flags are optional and may be null.
        if (currencyName == null || balanceText == null) {
            CommonUtils2.logErrorMessage("Received incomplete cash balance: " + fields);
            return null;
        }
        try {
            // A balance that is not a number is logged and yields null.
            Double balance = Double.parseDouble(balanceText);
            boolean isCash = "B".equals(tag);
            CashBalance balance1 = CashBalance.forCurrency(currencyName);
            balance1.update(balance, flag, isCash);
            return balance1;
        } catch (NumberFormatException e) {
            CommonUtils2.logErrorMessage("Malformed balance. Must be double: " + balanceText);
        }
        return null;
    }

    public static CashBalance find(String currencyName, Collection<CashBalance> balances) {
        for (CashBalance balance : balances) {
            if (CommonUtils2.equalStrings(currencyName, balance.getName())) {
                return balance;
            }
        }
        return null;
    }

    public double getBalance() {
        return balance;
    }

    public CurrencyName getCurrency() {
        return currency;
    }

    public int compareTo(CashBalance other) {
        return currency.compareTo(other.getCurrency());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Equality is by currency name only, which matches hashCode.
        String name1 = getName();
        String name2 = ((CashBalance) o).getName();
        if (name1 != null && name2 != null) {
            return name1.equals(name2);
        }
        else {
            return name1 == null && name2 == null;
        }
    }

    public String getDisplayName() {
        return currency.getDisplayName();
    }

    public String getName() {
        return currency.getName();
    }

    @Override
    public int hashCode() {
        return Objects.hash(currency.getName());
    }

    public boolean isNonZero() {
        return balance != 0;
    }

    public boolean isPositive() {
        return balance > 0;
    }

    public boolean isCashPosition() {
        return cashPosition;
    }

    public boolean isBaseCurrency() {
        // A flag of "1" marks the base currency. Any other value, including null, does not.
        return CommonUtils2.equalStrings("1", cashPositionFlag);
    }

    /**
     * Method that will update this balance with the given values
     *
     * @param newBalance the new retrieved balance
     */
    public void update(Double newBalance, String positionFlag, boolean isCash) {
        this.balance = newBalance == null ? 0 : newBalance;
        this.cashPositionFlag = positionFlag;
        this.cashPosition = isCash;
    }

    public void copyBalance(CashBalance newBalance) {
        if (newBalance != null) {
            this.balance = newBalance.getBalance();
        }
    }

    @Override
    public String toString() {
        return "Currency{" +
                "m_currencyName='" + currency.getName() + '\'' +
                ", m_balance=" + balance +
                ", m_cashPositionFlag='" + cashPositionFlag + '\'' +
                '}';
    }



}
