package atws.activity.contractdetails2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.contract3.StyledMessageList;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the P&L computation: each styled message shows its name and, when present, its value at
 * the end of the row. Bold messages are drawn bold, warnings in red and list items indented.
 */
public class PnlComputationAdapter extends RecyclerView.Adapter<PnlComputationAdapter.ItemHolder> {
    private final Context m_context;
    private final List<StyledMessageList.StyledMessage> m_items = new ArrayList<>();

    public PnlComputationAdapter(Context context) {
        m_context = context;
    }

    public void setItems(List<StyledMessageList.StyledMessage> items) {
        m_items.clear();
        if (items != null) {
            m_items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(m_context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(m_context);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView value = new TextView(m_context);
        value.setGravity(Gravity.END);
        row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemHolder(row, name, value);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        StyledMessageList.StyledMessage item = m_items.get(position);
        holder.m_name.setText(item.getName());
        holder.m_value.setText(item.getValue() != null ? item.getValue() : "");
        int style = item.isBold() ? Typeface.BOLD : Typeface.NORMAL;
        holder.m_name.setTypeface(null, style);
        holder.m_value.setTypeface(null, style);
        int color = BaseUIUtil.getThemeColor(m_context, item.isWarn() ? R.attr.common_red_100 : R.attr.primary_text);
        holder.m_name.setTextColor(color);
        holder.m_value.setTextColor(color);
        // List items are indented by the width of two spaces of the row text.
        int indent = item.isList() ? (int) (holder.m_name.getPaint().measureText("  ")) : 0;
        holder.itemView.setPaddingRelative(indent, 0, 0, 0);
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView m_name;
        final TextView m_value;

        ItemHolder(LinearLayout row, TextView name, TextView value) {
            super(row);
            m_name = name;
            m_value = value;
        }
    }
}
