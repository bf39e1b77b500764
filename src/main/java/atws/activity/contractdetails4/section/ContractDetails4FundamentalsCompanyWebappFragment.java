package atws.activity.contractdetails4.section;

/**
 * Company variant; only the logger name differs from the base.
 */
public final class ContractDetails4FundamentalsCompanyWebappFragment extends ContractDetails4FundamentalsWebappFragment {

    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsCompanyWebappFragment";
    }
}
