/*
 * Fundamentals webapp fragment subclass whose only override is the logger name it returns.
 */
package atws.activity.contractdetails4.section;

public final class ContractDetails4FundamentalsFundMetricsWebappFragment extends ContractDetails4FundamentalsWebappFragment {

    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsFundMetricsWebappFragment";
    }
}
