/*
 * Shows prebuilt Button instances in a RecyclerView, one item per registered type. Items appear in
 * ascending order of type. setButton keeps two structures in step: the type-to-button map, and the
 * sorted list of types that gives item positions and view types.
 */
package atws.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder> {
    public ArrayList<Integer> viewTypes = new ArrayList<Integer>();
    public HashMap<Integer, Button> buttons = new HashMap<Integer, Button>();
    
    /**
     * Re-registering a type with a non-null button replaces it in the map without adding a
     * duplicate entry to viewTypes. A null button removes its type from the list, while the map
     * keeps a null entry.
     */
    public void setButton(int type, Button button) {
        buttons.put(type, button);
        
        if (button != null && !viewTypes.contains(type)) {
            viewTypes.add(type);
        } else {
            if (button == null) {
                for (int i = 0; i < viewTypes.size(); i++) {
                    if (viewTypes.get(i) == type) {
                        viewTypes.remove(i);
                        break;
                    }
                }
            }
        }
        
        // Sorting puts items in ascending type order whatever the call order: registering 3 and
        // then 1 shows 1 before 3.
        Collections.sort(viewTypes);
        ButtonAdapter.this.notifyDataSetChanged();
    }
    
    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is the registration key, so each holder wraps the very Button passed to
        // setButton and not an inflated copy.
        return new ButtonViewHolder((buttons.get(i)));
    }
    
    /**
     * Left empty because the holder's view is already the finished button.
     */
    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        
    }
    
    @Override
    public int getItemCount() {
        return viewTypes.size();
    }
    
    @Override
    public int getItemViewType(int position) {
        // Position maps to type through the sorted list, and onCreateViewHolder then uses that
        // type as the map key.
        return viewTypes.get(position);
    }
    
    public class ButtonViewHolder extends RecyclerView.ViewHolder {
        public ButtonViewHolder(View itemView) {
            super(itemView);
        }
    }
}
