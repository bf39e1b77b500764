/*
 * Subclass of the fundamentals webapp fragment that differs from it only by its logger name.
 */
package atws.activity.contractdetails4.section;

public final class ContractDetails4FundamentalsFundProfileWebappFragment extends ContractDetails4FundamentalsWebappFragment {

    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsFundProfileWebappFragment";
    }
}
