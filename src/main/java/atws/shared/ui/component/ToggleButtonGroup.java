package atws.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.LinkedList;
import java.util.List;

import app.chart.model.ChartType;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.resources.AndroidResources;
import atws.shared.chart.ChartSettingsDialog;

/**
 * ToggleButtonGroup is designed to provide single value selection between multiple values.
 */
public class ToggleButtonGroup<T> {
  /**
   * A host for the toggle groups.
   *
   * @param <T> The type of the collection of the values.
   */
  public interface ToggleHost<T> {
    Context context();

    void onToggle(T value);
  }

  public static final LabelFormatter<Integer> intFormatter = new LabelFormatter<Integer>() {
    @Override
    public String format(final Integer from) {
      return AndroidResources.getString(from);
    }
  };

  public static final LabelFormatter<String> stringFormatter = new LabelFormatter<String>() {
    @Override
    public String format(final String from) {
      return from;
    }
  };

  public static final LabelFormatter<ChartType> stateFormatter = new LabelFormatter<ChartType>() {
    @Override
    public String format(final ChartType from) {
      return from.getLabel();
    }
  };

  public static final LabelFormatter<ChartSettingsDialog.BarSize> chartLabelFormatter = new LabelFormatter<ChartSettingsDialog.BarSize>() {
    @Override
    public String format(final ChartSettingsDialog.BarSize from) {
      return from.tag();
    }
  };

  public static final LabelFormatter<ChartSettingsDialog.ChartPeriod> chartNodeFormatter = new LabelFormatter<ChartSettingsDialog.ChartPeriod>() {
    @Override
    public String format(final ChartSettingsDialog.ChartPeriod from) {
      return from.tag();
    }
  };

  public final static LabelFormatter<Object> objectFormatter = new LabelFormatter<Object>() {
    @Override
    public String format(final Object from) {
      return from.toString();
    }
  };

  public final boolean useDarkTheme;

  /**
   * Formats labels for the toggle buttons.
   *
   * @param <T> The type of the value.
   */
  public interface LabelFormatter<T> {
    /**
     * @param from The value shown on the button
     * @return The String for the label.
     */
    String format(T from);
  }

  public final ToggleHost<T> host;
  public final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      final Object tag = view.getTag();
      // Checked state is updated before the host is told, so the host sees a consistent group when
      // onToggle runs.
      updateChecked((T) tag);
      host.onToggle((T) tag);
    }
  };

  public final int textSize;
  public final ViewGroup[] containers;
  public final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
      1f);
  public final List<T> items = new LinkedList<T>();
  /**
   * Raw type so one field can hold any of the typed formatters chosen in the constructor.
   */
  public LabelFormatter formatter = objectFormatter;

  /**
   * Creates a toggle button group using one View for the container, the Views for the actual toggle
   * buttons.
   *
   * @param host      Manages the lifecycle of the toggle group, and emits state changes.
   * @param textSize  Optional text size, zero or less for default.
   * @param container Used to organize the toggle buttons
   * @param values    Possible values for the toggle group.
   */
  public ToggleButtonGroup(final ToggleHost<T> host,
                           final int textSize,
                           final ViewGroup container,
                           final boolean useDarkTheme,
                           final T... values) {
    this(host, textSize, new ViewGroup[]{container}, useDarkTheme, values);
  }

  /**
   * Creates a toggle button group using multiple View for the container, the Views for the actual toggle
   * buttons.
   *
   * @param host       Manages the lifecycle of the toggle group, and emits state changes.
   * @param textSize   Optional text size, zero or less for default.
   * @param containers Used to organize the toggle buttons, the buttons will evenly be distributed between containers.
   * @param values     Possible values for the toggle group.
   */
  public ToggleButtonGroup(final ToggleHost<T> host,
                           final int textSize,
                           final ViewGroup[] containers,
                           final boolean useDarkTheme,
                           final T... values) {
    this.host = host;
    this.containers = containers;
    this.textSize = textSize;
    this.useDarkTheme = useDarkTheme;

    // The formatter is picked from the runtime type of the first value only, so all values are
    // expected to share that type. Any other type keeps objectFormatter, which uses toString().
    if (values != null && values.length > 0) {
      if (values[0] instanceof Integer) {
        formatter = intFormatter;
      } else if (values[0] instanceof String) {
        formatter = stringFormatter;
      } else if (values[0] instanceof ChartType) {
        formatter = stateFormatter;
      } else if (values[0] instanceof ChartSettingsDialog.BarSize) {
        formatter = chartLabelFormatter;
      } else if (values[0] instanceof ChartSettingsDialog.ChartPeriod) {
        formatter = chartNodeFormatter;
      }
    }

    final LayoutInflater inflater1 = LayoutInflater.from(host.context());
    // Buttons per container, rounded up so every value gets a slot. For example, 5 values over 2
    // containers gives 3 per container: indexes 0-2 go to the first, 3-4 to the second. A null or
    // empty values array fails here, and an empty containers array divides by zero.
    final int groupSize = (int) Math.ceil((double) values.length / containers.length);
    int i = 0;
    int groupIndex = 0;
    for (final T value : values) {
      // Advances to the next container once this one holds groupSize buttons. The index only ever
      // grows by one per value, so buttons fill containers in order.
      if (i >= (groupIndex + 1) * groupSize) {
        groupIndex++;
      }
      final ToggleButton newButton = createButton(inflater1, value);
      items.add(value);
      containers[groupIndex].addView(newButton, layoutParams);
      i++;
    }
  }

  /**
   * Creates a single button for the toggle group.
   *
   * @param inflater Used to create the button.
   * @param value    Used to set the value, text, and other state in the toggle button.
   * @return ToggleButton configured from the value.
   */
  public final ToggleButton createButton(final LayoutInflater inflater, final T value) {
    final ToggleButton newButton = (ToggleButton) inflater.inflate(LayoutIds2.toggle_button, null);
    // The identity check means chart types get icon buttons instead of text labels. Changing the
    // formatter after construction changes how later buttons are built.
    if (formatter == stateFormatter) {
      final ChartType type = (ChartType) value;
      final String typeName = type.getName();
      StateListDrawable drawable = null;
      if (typeName.equals(ChartType.LINE.getName())) {
        drawable = createStateDrawable(useDarkTheme ? DrawableIds.chart_line_checked_dark : DrawableIds.chart_line_checked, DrawableIds.chart_line);
      } else if (typeName.equals(ChartType.BAR.getName())) {
        drawable = createStateDrawable(useDarkTheme ? DrawableIds.chart_bar_checked_dark : DrawableIds.chart_bar_checked, DrawableIds.chart_bar);
      } else if (typeName.equals(ChartType.CANDLE.getName())) {
        drawable = createStateDrawable(useDarkTheme ? DrawableIds.chart_candle_checked_dark : DrawableIds.chart_candle_checked, DrawableIds.chart_candle);
      }
      // A chart type other than line, bar or candle gets no drawable and keeps the default
      // text-less toggle look.
      if (drawable != null) {
        // Clears the text and padding so only the top compound drawable shows. The drawable
        // switches image on the button's checked state.
        newButton.setBackgroundDrawable(null);
        newButton.setTextSize(0.0f);
        newButton.setTextOn("");
        newButton.setTextOff("");
        newButton.setPadding(0, 0, 0, 0);
        newButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
      }
    } else {
      // Zero or less keeps the size from the inflated layout.
      if (textSize > 0) {
        newButton.setTextSize(textSize);
      }

      newButton.setTextOn(formatter.format(value));
      newButton.setTextOff(formatter.format(value));
    }

    // The tag carries the value back to the click listener and lets updateChecked find this button
    // with findViewWithTag.
    newButton.setTag(value);
    newButton.setOnClickListener(clickListener);
    return newButton;
  }

  public final StateListDrawable createStateDrawable(int checkedDrawable, int uncheckedDrawable) {
    final StateListDrawable drawable1 = new StateListDrawable();
    // The checked state is added first because StateListDrawable uses the first matching state
    // set, and the empty set matches everything.
    drawable1.addState(new int[]{android.R.attr.state_checked}, AndroidResources.getDrawable(checkedDrawable));
    drawable1.addState(new int[]{}, AndroidResources.getDrawable(uncheckedDrawable));
    return drawable1;
  }

  /**
   * Updates all the ToggleButtons to only one is checked per group (one in all ViewGrups) in case external changes
   * have not been reflected on the state of the view yet.
   *
   * @param value The checked value. All other values will be unchecked.
   */
  public void updateChecked(final T value) {
    for (final T potentiallyChecked : items) {
      for (final ViewGroup container : containers) {
        // Each value is searched in every container because the container it was placed in is not
        // recorded.
        final View view = container.findViewWithTag(potentiallyChecked);
        if (view != null) {
          final ToggleButton viewButton = (ToggleButton) view;
          // value must not be null; the comparison uses equals, so values that are equal but
          // distinct objects count as the same selection.
          viewButton.setChecked(value.equals(potentiallyChecked));
        }
      }
    }
  }
}
