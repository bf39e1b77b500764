/*
 * Shows option Greeks: it requests the Greek market-data columns, binds the Greek view to each
 * record the base class lets through, and never hides itself.
 */
package atws.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.ui.ImpactOptionGreekView;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;

import control.Record;

import org.json.JSONException;

public class ContractDetailsGreeksFragment extends BaseMarketDataFragment {
  private ImpactOptionGreekView m_greekView;

  @Override
  public FlagSet mktDataFlags() {
    return ImpactOptionGreekView.GREEK_COLUMNS;
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    // Looked up after super has found the title view.
    m_greekView = view.findViewById(R.id.greek_section);
    BaseUIUtil.setLinkText(view.findViewById(R.id.infoSign), "options_greeks");
  }

  @Override
  public void updateUiFromRecordImpl(Record record) {
    // Called only while resumed and not hidden, so the view from onViewCreatedGuarded is already
    // set.
    m_greekView.bind(record);
  }

  @Override
  public boolean isSectionHidden() {
    return false;
  }

  @Override
  public String loggerName() {
    return "ContractDetailsGreeksFragment";
  }
}
