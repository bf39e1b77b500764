/*
 * Option performance section built on ImpactOptPerfDetailFragment. It inflates a fixed layout with
 * no descriptor wrapper or margins, reads its descriptor from the arguments on attach for the
 * config and code-name lookups, and turns each record's identifier into a position size passed to
 * onSizeChanged.
 */
package atws.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.impact.options.details.ImpactOptPerfDetailFragment;
import atws.shared.util.BaseUIUtil;

import v3.SectionPage;

import control.Record;


import portfolio.PositionUtils;

public class ContractDetailsOptPerfDetailFragment extends ImpactOptPerfDetailFragment implements ContractDetailsSection {
  private app.bottomsheet.ContractDetailsSection m_fragLogic;

  @Override
  public void onAttachGuarded(Context context) {
    super.onAttachGuarded(context);
    m_fragLogic = new app.bottomsheet.ContractDetailsSection(getArguments());
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A fixed layout rather than the descriptor's, and it is not wrapped.
    View view = inflater.inflate(R.layout.contract_details_3_opt_perf_detail, container, false);

    BaseUIUtil.setLinkText(view.findViewById(R.id.perf_infoSign), "options_profit_probability_performance_graph");
    return view;
  }

  @Override
  public void setContainer(SectionPage container) {
    // do nothing
  }

  @Override
  public SectionConfig sectionData() {
    return m_fragLogic != null ? m_fragLogic.getDescriptor() : null;
  }

  @Override
  public String sectionName() {
    SectionConfig section = sectionData();
    return section != null ? section.getCodeName() : null;
  }

  @Override
  public void updateUiFromRecord(Record record) {
    String posStr = record.getIdentifier();
    // Defaults to 1 when the identifier is null, zero per PositionUtils, or not an integer.
    int position = 1;
    if (posStr != null && PositionUtils.isNonZero(posStr)) {
      try {
        // Example: "3" gives 3; text that PositionUtils counts as non-zero but that is not a whole
        // number, such as "2.5", is logged and leaves 1.
        position = Integer.parseInt(posStr);
      } catch (NumberFormatException e) {
        logger().err(".updateUiFromRecord. Can't parse position to integer. Position string: " + posStr);
      }
    }

    onSizeChanged(position);
  }

  @Override
  public String loggerName() {
    return "ContractDetailsOptPerfDetailFragment";
  }
}
