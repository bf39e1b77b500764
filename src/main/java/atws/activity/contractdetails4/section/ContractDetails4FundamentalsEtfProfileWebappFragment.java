/*
 * Fundamentals webapp fragment subclass that changes nothing except the logger name it reports.
 */
package atws.activity.contractdetails4.section;

public final class ContractDetails4FundamentalsEtfProfileWebappFragment extends ContractDetails4FundamentalsWebappFragment {

    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsEtfProfileWebappFragment";
    }
}
