/*
 * Base for contract-details sections fed by market-data records. updateUiFromRecord always stores
 * the latest record but draws only while the fragment is resumed; a record that arrived earlier is
 * replayed in onPostResumeGuarded. Drawing first lets the subclass hide the whole root through
 * isSectionHidden, and only then calls updateUiFromRecordImpl.
 */
package atws.impact.contractdetails3.sections;

import android.widget.TextView;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import app.contract3.SecType;

import control.Record;


import utils.CommonUtils2;

public abstract class BaseMarketDataFragment<T extends BaseSubscription> extends BaseContractDetailsFragment<T> {
  /**
   * The latest record, kept even while not resumed so it can be drawn after resume.
   */
  private Record m_record;

  public static void updateTextView(TextView textView, CharSequence text) {
    // A null view, empty text or text equal to what is shown leaves the view alone, so an empty
    // update keeps the last value on screen.
    if (textView != null && CommonUtils2.isNotEmpty(text) && !CommonUtils2.equalObjects(text, textView.getText())) {
      textView.setText(text);
    }
  }

  @Override
  public void onPostResumeGuarded() {
    super.onPostResumeGuarded();
    if (m_record != null) {
      updateUiFromRecord(m_record);
    }
  }

  public abstract boolean isSectionHidden();

  public double parsePrice(String priceStr) {
    if (CommonUtils2.isEmptyText(priceStr)) {
      // Double.MAX_VALUE is the result for both empty and unparsable input.
      return Double.MAX_VALUE;
    }

    String sanitized = priceStr;
    // One leading "C" or "H" is dropped: "C12.5" and "H12.5" both give 12.5, while "X12.5" is
    // parsed whole and fails.
    if (priceStr.startsWith("C")) {
      sanitized = priceStr.substring(1);
    } else if (priceStr.startsWith("H")) {
      sanitized = priceStr.substring(1);
    }

    try {
      return Double.parseDouble(sanitized);
    } catch (NumberFormatException e) {
      CommonUtils2.logErrorMessage("price parse error for string '" + priceStr + "'");
    }

    return Double.MAX_VALUE;
  }

  public SecType secType() {
    // UNKNOWN until a record has been stored.
    return m_record != null ? SecType.fromCode(m_record.getSecType()) : SecType.UNKNOWN;
  }

  @Override
  public final void updateUiFromRecord(Record record) {
    m_record = record;
    // The record is stored before this check so onPostResumeGuarded can draw it later.
    if (!isResumed()) {
      return;
    }

    boolean sectionHidden = isSectionHidden();

    // Visibility is applied before the hidden return, so a section that becomes visible again is
    // shown before the subclass draws into it.
    BaseUIUtil.setVisible(rootView(), !sectionHidden);
    if (sectionHidden) {
      return;
    }

    updateUiFromRecordImpl(record);
  }

  public abstract void updateUiFromRecordImpl(Record record);
}
