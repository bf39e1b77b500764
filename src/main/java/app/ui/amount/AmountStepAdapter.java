/*
 * Supplies the rows of a spinner-style amount editor. Row 0 is maxValue, and each later row is one
 * step lower, aligned so rows after the first fall on multiples of step. getPosition maps typed
 * text to a row and records any off-grid remainder. When a remainder exists, it inserts an extra
 * row holding the exact typed value, which shifts later rows down by one. valueAt, getCount and
 * getView all read this shared state (selectedPosition, remainder, extraStep), so getPosition
 * should run before the list is redrawn. Rows above the optional limit are drawn in the limit
 * colour.
 */
package app.ui.amount;

import android.content.Context;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.resources.AndroidResources;
import utils.CommonUtils2;
import atws.app.R;
import atws.shared.ui.ComparableForegroundColorSpan;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;

import utils.Logger;
import utils.NumberUtils;

public class AmountStepAdapter extends BaseAdapter implements TwsSpinnerEditor.Adapter {
  public static final int transparentBlack = AndroidResources.getColor(R.color.transparent_black);
  public static final int semiTransparentGray = AndroidResources.getColor(R.color.semi_transparent_gray);
  public final double step;
  public final int scale;
  public final double maxValue;
  public final double minValue;
  public final LayoutInflater inflater;
  public final int itemLayoutRes;
  public final NumberFormat formatter;
  public double offset = 0;
  public double remainder = 0;
  public boolean extraStep = false;
  public Double limit;
  public int limitColor;
  public int selectedPosition;
  // Row height for newly inflated items; -3 keeps the layout's own height
  public int fixedHeight = -3;

  public AmountStepAdapter(Context context, double step, Double maxValue, Double limit) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    itemLayoutRes = R.layout.currency_amount_adapter_item;
    formatter = NumberUtils.defaultFormat;
    this.step = step;
    scale = 0;

    // A null maximum becomes step times 2147483645, which is effectively unbounded while keeping
    // the row count within int range.
    this.maxValue = maxValue != null ? maxValue : step * 2147483645.0;
    minValue = 0;

    // Aligns rows to the step grid: with max 1050 and step 100, 1050 % 100 = 50 gives offset 50,
    // so row 1 is 1050 + 50 − 100 = 1000; with max 1000, the offset equals step and is reset to 0.
    offset = step - roundToScale(this.maxValue % step, 0);

    if (Math.abs(offset) == step) {
      offset = 0;
    }

    this.limit = limit;

    limitColor = BaseUIUtil.getThemeColor(context, R.attr.common_red_100);
  }

  public static int getTransparentBlack() {
    return transparentBlack;
  }

  public static int getSemiTransparentGray() {
    return semiTransparentGray;
  }

  public final Double valueAt(final int position) {
    double value;
    if (position == 0) {
      value = maxValue;
    } else if (position == selectedPosition) {
      // Only the selected row carries the typed remainder; rows after it use position − 1 when an
      // extra row was inserted.
      value = roundToScale(maxValue + offset - position * step + remainder, scale);
    } else if (position > selectedPosition && extraStep) {
      value = roundToScale(maxValue + offset - (position - 1) * step, scale);
    } else {
      value = roundToScale(maxValue + offset - position * step, scale);
    }

    // Results never drop below minValue + 0.01, so a row that computes to 0 shows 0.01.
    return Math.max(value, minValue + 0.01);
  }

  public void setLimit(Double limit) {
    this.limit = limit;
    notifyDataSetChanged();
  }

  @Override
  public int getPosition(CharSequence text) {
    try {
      // Empty text is no amount: below the range, so no row (-1). The floor, minValue + 0.01, lies past
      // the last row, which the editor would dispatch and then read as no selection (field emptied).
      double value = CommonUtils2.isNotEmpty(text) ? Math.max(formatter.parse(text.toString()).doubleValue(), minValue + 0.01) : minValue - 1;

      if (value > maxValue || value < minValue) {
        return -1;
      }

      // Example with max 1050 and step 100, typing 730: remainder 30, extraStep true, position
      // round((730 − 30 − 1050 − 50) / −100) = 4, and valueAt(4) = 1100 − 400 + 30 = 730, with
      // rows 3 and 5 at 800 and 700.
      remainder = roundToScale(value % step, scale);

      if (Math.abs(remainder) == step) {
        remainder = 0;
      }

      // Since minValue is 0, the last test means no remainder; exact max, min or zero values never
      // get an extra row.
      extraStep = !(value == maxValue || value == minValue || value == 0.0 || remainder == minValue);

      if (!extraStep) {
        remainder = 0;
      }

      int position = value == maxValue ? 0 : (int) roundToScale((value - remainder - maxValue - offset) / (-step), 0);
      selectedPosition = position;

      return position;
    } catch (ParseException e) {
      CommonUtils2.logErrorMessage("Value at Double Editor : " + e.getMessage());

      return -1;
    }
  }

  /**
   * new BigDecimal(double) takes the exact binary value before HALF_UP rounding, so 2.5 becomes 3
   * at scale 0; a negative scale throws.
   */
  public final double roundToScale(final double value, final int scale) {
    if (scale < 0) {
      throw new IllegalArgumentException();
    }

    BigDecimal bd = new BigDecimal(value);
    bd = bd.setScale(scale, RoundingMode.HALF_UP);
    return bd.doubleValue();
  }

  @Override
  public CharSequence formatItem(int position) {
    Double value = valueAt(position);
    String text = formatter.format(value);

    // Only values strictly above the limit are coloured, and the span covers the whole text.
    if (limit != null && value > limit) {
      SpannableString span = new SpannableString(text);
      span.setSpan(new ComparableForegroundColorSpan(limitColor), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      return span;
    }

    return text;
  }

  @Override
  public int getCount() {
    // With max 1050 and step 100 this is ceil(10.5) = 11 rows, or 12 when an extra row was
    // inserted.
    int values = (int) Math.ceil((maxValue - minValue) / step);
    return values + (extraStep ? 1 : 0);
  }

  @Override
  public Object getItem(int position) {
    return valueAt(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    AmountViewHolder holder;

    if (convertView == null) {
      convertView = inflater.inflate(itemLayoutRes, parent, false);
      if (fixedHeight != -3) {
        convertView.getLayoutParams().height = fixedHeight;
      }
      holder = new AmountViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (AmountViewHolder) convertView.getTag();
    }

    holder.bind(formatItem(position), position == selectedPosition);

    return convertView;
  }

  @Override
  public int getInputType() {
    // A plain number class without a decimal flag, which matches the zero scale used for rows.
    return InputType.TYPE_CLASS_NUMBER;
  }

  /**
   * Hides the layout's balance view and marks the selected row with a semi-transparent gray
   * background.
   */
  public class AmountViewHolder {
    public final TextView label;
    public final View root;

    public AmountViewHolder(View root) {
      this.root = root;
      label = root.findViewById(R.id.title);
      View balanceEntry = root.findViewById(R.id.balance);
      balanceEntry.setVisibility(View.GONE);
    }

    public void bind(CharSequence text, boolean selected) {
      label.setText(text);
      root.setBackgroundColor(selected ? getSemiTransparentGray() : getTransparentBlack());
    }
  }
}
