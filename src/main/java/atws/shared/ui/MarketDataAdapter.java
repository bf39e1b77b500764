/*
 * Selectable list adapter over the fixed MarketDataItem constants, one row per constant, each row
 * showing a label and a value. updateFromRecord copies each constant's value from a Record,
 * storing "-" when the value is null, then rebinds all rows. Binding passes the constant's label,
 * value and last known width to ViewHolder.updateCell. updateCell returns a width that never
 * decreases, and the constant stores it. Values and widths live on the enum constants, so every
 * adapter instance shares them. Selection is keyed by each constant's market-field flag, and
 * getItem and indexOfItem convert between flag and position.
 */
package atws.shared.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

import app.resources.AndroidResources;

import app.columnids.MarketField;

import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.ArrayList;
import java.util.List;

public class MarketDataAdapter extends SelectableAdapter<MarketDataAdapter.ViewHolder, Integer> {
    public final MarketDataItem[] items;
    public final LayoutInflater inflater;
    public final int defaultColor;
    public final int highlightColor;
    /**
     * Filled in enum order, so flags.get(i) is the flag of the row at position i.
     */
    public final List<Integer> flags;

    public MarketDataAdapter(Context context) {
        super(0, 0);
        flags = new ArrayList<Integer>();
        items = MarketDataItem.values();
        for (MarketDataItem it : items) {
            flags.add(it.m_flag);
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Positive and negative theme colors are used for colored values: defaultColor for
        // non-negative values and highlightColor for negative ones.
        this.defaultColor = BaseUIUtil.getThemeColor(context, AttrIds.positive_value_color);
        this.highlightColor = BaseUIUtil.getThemeColor(context, AttrIds.negative_value_color);
    }

    @Override
    public MarketDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(LayoutIds2.market_data_item, parent, false);
        TextView label = (TextView) v.findViewById(ViewIds.market_data_label);
        TextView value = (TextView) v.findViewById(ViewIds.market_data_value);
        return new ViewHolder(v, label, value, this, defaultColor, highlightColor);
    }

    @Override
    public void onBindViewHolder(MarketDataAdapter.ViewHolder holder, int position) {
        // Positions follow enum declaration order, so reordering constants reorders the rows.
        MarketDataItem mdi = items[position];
        mdi.updateViewHolder(holder);
    }

    /**
     * Updates the shared enum state first, then notifies, so every rebind reads the new values.
     */
    public void updateFromRecord(Record record) {
        for (MarketDataItem mdi : items) {
            mdi.updateFromRecord(record);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public Integer getItem(int position) {
        // The selection key is the row's flag; indexOfItem is the reverse lookup.
        return items[position].m_flag;
    }

    public List<Integer> getFlags() {
        return flags;
    }

    @Override
    public int indexOfItem(Integer id) {
        for (int i = 0; i < items.length; i++) {
            // Compares by unboxing, so id must not be null; a flag that no constant has gives -1.
            if (items[i].m_flag == id) {
                return i;
            }
        }
        return -1;
    }

    public static class ViewHolder extends SelectableAdapter.SelectableViewHolder {
        public final int minWidth;
        public final TextView labelView;
        public final TextView valueView;

        public final int defaultColor;
        public final int highlightColor;
        public final int textColor;


        public ViewHolder(View view, TextView label, TextView value, SelectableAdapter adapter, int defaultColor, int highlightColor) {
            super(view, adapter);
            this.labelView = label;
            this.valueView = value;
            this.defaultColor = defaultColor;
            this.highlightColor = highlightColor;
            // Color and minimum width from the layout are captured once, so later updates can
            // restore them.
            this.textColor = value.getCurrentTextColor();
            this.minWidth = value.getMinWidth();
        }

        //update tableViewCell with provided values, returns new max width
        public int updateCell(String labelVal, String valueVal, int labelWidth, boolean isColored) {

            if (!labelView.getText().toString().equals(labelVal)) {
                labelView.setText(labelVal);
            }

            // Measuring, coloring and min-width checks run only when the shown text differs from
            // the new value.
            if (!valueView.getText().toString().equals(valueVal)) {
                int labelValueWidth = 0;
                if (valueVal != null) {
                    labelValueWidth = (int) valueView.getPaint().measureText(valueVal) + 1 + valueView.getPaddingLeft() + valueView.getPaddingRight();
                }
                if (labelValueWidth > labelWidth) {
                    labelWidth = labelValueWidth;
                }
                valueView.setText(BaseUIUtil.formatValue(valueVal));
                // Uncolored items and the "-" placeholder get the layout's original color.
                if (!isColored || "-".equals(valueVal)) {
                    valueView.setTextColor(textColor);
                } else {
                    int sign_color = BaseUIUtil.isNegative(valueVal) ? highlightColor : defaultColor;
                    valueView.setTextColor(sign_color);
                }

                if (minWidth < labelWidth) {
                    valueView.setMinWidth(labelWidth);
                } else {
                    valueView.setMinWidth(minWidth);
                }
            } else {
                // With unchanged text the min width is set straight to labelWidth, without the
                // floor of the layout's minWidth.
                valueView.setMinWidth(labelWidth);
            }
            return labelWidth;

        }
    }

    /**
     * Each constant binds a market-field flag, a label and a Record getter. Only IV_CHANGE and
     * OPT_VOLUME_CHANGE_PCT pass true, so only their values are colored by sign.
     */
    public enum MarketDataItem {
        VWAP(MarketField.VWAP.intValue(), StringIds.vwap) {
            @Override
            public String getValue(Record record) {
                return record.getVwap();
            }
        },
        OPT_VOLUME(MarketField.OPT_VOLUME.intValue(), StringIds.opt_volume) {
            @Override
            public String getValue(Record record) {
                return record.getOptionVolume();
            }
        },
        IV_LAST(MarketField.IV_LAST.intValue(), StringIds.iv_last) {
            @Override
            public String getValue(Record record) {
                return record.ivLast();
            }
        },
        IV_LAST_HIST_VOL_PCT(MarketField.IV_LAST_HIST_VOL_PCT.intValue(), StringIds.iv_last_hist_vol_pct) {
            @Override
            public String getValue(Record record) {
                return record.ivLastHistVolPct();
            }
        },
        PUT_CALL_INTEREST(MarketField.PUT_CALL_INTEREST.intValue(), StringIds.put_call_interest) {
            @Override
            public String getValue(Record record) {
                return record.putCallInterest();
            }
        },
        PUT_CALL_VOLUME(MarketField.PUT_CALL_VOLUME.intValue(), StringIds.put_call_volume) {
            @Override
            public String getValue(Record record) {
                return record.putCallVolume();
            }
        },
        IV_CLOSE(MarketField.IV_CLOSE.intValue(), StringIds.iv_close) {
            @Override
            public String getValue(Record record) {
                return record.ivClose();
            }
        },
        IV_CHANGE(MarketField.IV_CHANGE.intValue(), StringIds.iv_change, true) {
            @Override
            public String getValue(Record record) {
                return record.ivChange();
            }
        },
        HIST_VOL_PCT(MarketField.HIST_VOL_PCT.intValue(), StringIds.hist_vol_pct) {
            @Override
            public String getValue(Record record) {
                return record.histVolPct();
            }
        },
        HIST_VOL_CLOSE_PCT(MarketField.HIST_VOL_CLOSE_PCT.intValue(), StringIds.hist_vol_close_pct) {
            @Override
            public String getValue(Record record) {
                return record.histVolClosePct();
            }
        },
        OPT_VOLUME_CHANGE_PCT(MarketField.OPT_VOLUME_CHANGE_PCT.intValue(), StringIds.opt_volume_change_pct, true) {
            @Override
            public String getValue(Record record) {
                return record.optVolumeChangePct();
            }
        };

        public abstract String getValue(Record record);

        private final String m_label;
        public final int m_flag;
        /**
         * Mutable state on a constant: null until the first updateFromRecord, and shared by every
         * adapter.
         */
        public String m_value;
        private boolean m_colorValue = false;


        /**
         * Running width fed back into updateCell; the returned value never shrinks and nothing
         * shown resets it, so a column can only widen.
         */
        private int m_latestWidth = 0;

        public void updateFromRecord(Record record) {
            // A null getter result becomes "-", which updateCell shows in the default color.
            m_value = getValue(record);
            if (m_value == null) {
                m_value = "-";
            }
        }

        private MarketDataItem(int flag, int labelId, boolean isColored) {
            this(flag, labelId);
            m_colorValue = isColored;
        }

        /**
         * Resolves the label string once, when the enum class initializes.
         */
        MarketDataItem(int flag, int labelId) {
            this(flag, AndroidResources.getString(labelId));
        }

        MarketDataItem(int flag, String label) {
            m_flag = flag;
            m_label = label;
        }


        public void updateViewHolder(MarketDataAdapter.ViewHolder holder) {
            // Stores the width updateCell returns so the next bind starts from it.
            m_latestWidth = holder.updateCell(m_label, m_value, m_latestWidth, m_colorValue);
        }
    }
}
