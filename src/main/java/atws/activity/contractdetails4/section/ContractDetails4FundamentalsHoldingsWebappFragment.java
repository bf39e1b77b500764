/*
 * Fundamentals webapp fragment subclass overriding nothing but the logger name string.
 */
package atws.activity.contractdetails4.section;

public final class ContractDetails4FundamentalsHoldingsWebappFragment extends ContractDetails4FundamentalsWebappFragment {

    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsHoldingsWebappFragment";
    }
}
