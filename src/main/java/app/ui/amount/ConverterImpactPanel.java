/*
 * Shows an order preview for a conversion as a panel: hidden while its texts are cleared, made
 * visible when data is bound, with one inflated row for each preview warning. It overrides hooks
 * of ConversionBalanceHolder, with amounts formatted as whole numbers.
 */
package app.ui.amount;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;

import feedback.state.OrderPreview;

import java.text.NumberFormat;
import java.util.List;

import utils.NumberUtils;

public class ConverterImpactPanel extends ConversionBalanceHolder {
  public final View root;
  public final View focusTaker;
  public final LinearLayout warningsContainer;

  public ConverterImpactPanel(View root) {
    super(root);

    this.root = root;
    focusTaker = root.findViewById(R.id.focus_taker);
    warningsContainer = root.findViewById(R.id.warnings_container);
  }

  @Override
  public void clearTexts() {
    super.clearTexts();
    root.setVisibility(View.GONE);
  }

  @Override
  public NumberFormat createNumberFormat() {
    NumberFormat format = NumberUtils.createFormat();
    // No fraction digits, so 1234.6 is shown rounded to 1235 under the format's own grouping.
    format.setMaximumFractionDigits(0);

    return format;
  }

  @Override
  public void onBindData(OrderPreview.OrderPreviewResponse response) {
    root.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBound() {
    // Moves focus onto a dedicated view once binding is done.
    focusTaker.requestFocus();
  }

  @Override
  public void onPositionsBound(List<OrderPreview.PreviewWarning> warnings) {
    // Old warning rows are removed first, so repeated binds replace rows rather than stacking
    // them.
    warningsContainer.removeAllViews();

    LayoutInflater inflater = LayoutInflater.from(warningsContainer.getContext());
    for (OrderPreview.PreviewWarning warning : warnings) {
      View warningView = inflater.inflate(R.layout.converter_impact_table_warning, null);
      ((TextView) warningView.findViewById(R.id.text)).setText(warning.getMessage());
      warningsContainer.addView(warningView);
    }
  }

  public boolean isVisible() {
    return root.getVisibility() == View.VISIBLE;
  }
}
