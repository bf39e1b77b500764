package atws.activity.contractdetails4.section;

/**
 * Main variant; only the logger name differs from the base.
 */
public final class ContractDetails4FundamentalsMainWebappFragment extends ContractDetails4FundamentalsWebappFragment {

    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsMainWebappFragment";
    }
}
