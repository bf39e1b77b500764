/*
 * Shows every stored app counter as a list row of raw JSON and lets the user increase, reset or
 * mark processed the counter behind a row. The adapter parses the counters JSON from user storage
 * into CounterRow items. Each row's buttons report their adapter position to a
 * CounterActionListener, which maps the position back to a CounterMgr.CounterType by name and
 * applies the change through CounterMgr. It then reloads all rows from storage and redraws the
 * list. The fragment keeps no subscription and no state of its own; the adapter's rows list is the
 * only state the views read.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.CounterMgr;
import atws.shared.persistent.UserPersistentStorage;

import utils.CommonUtils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountersTestFragment extends BaseFragment {

    /**
     * Layout inflated by onCreateViewGuarded; it must contain a RecyclerView with id counters.
     */
    public int layout() {
        return R.layout.counters_test;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layout(), container, false);
        final RecyclerView counters = (RecyclerView) v.findViewById(R.id.counters);
        // RecyclerView lays out nothing without a layout manager, so a vertical one is set before
        // the adapter.
        counters.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each view creation builds a fresh adapter, so the list reflects storage as of that
        // moment.
        counters.setAdapter(new CounterAdapter());
        return v;
    }

    @Override
    public String toString() {
        // Used as the tab title by DebugActivity's pager adapter.
        return "App Counters";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // No subscription is needed because the adapter reads counters straight from storage.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    /**
     * The rows list mirrors the stored counters JSON; every change reloads it in full rather than
     * patching one row.
     */
    public static class CounterAdapter extends RecyclerView.Adapter<CounterAdapter.CounterViewHolder> {

        /**
         * Filled during construction, before listener is created, and replaced rather than mutated
         * after each action.
         */
        public List<CounterRow> rows = loadRows();

        /**
         * Held here as a final field so it stays reachable as long as the adapter; view holders
         * keep only weak references to it.
         */
        public final CounterActionListener listener = new CounterActionListener() {

            @Override
            public void reset(int dataRow) {
                CounterMgr.CounterType counter = findCounterType(dataRow);
                if (counter != null) {
                    CounterMgr.reset(counter);
                    // Reloading after the change picks up whatever CounterMgr wrote to storage;
                    // notifyDataSetChanged then rebinds every visible row, since positions and
                    // contents may all differ.
                    rows = loadRows();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void increase(int dataRow) {
                CounterMgr.CounterType counter = findCounterType(dataRow);
                if (counter != null) {
                    CounterMgr.increase(counter);
                    rows = loadRows();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void setProcessed(int dataRow, boolean value) {
                CounterMgr.CounterType counter = findCounterType(dataRow);
                if (counter != null) {
                    CounterMgr.markProcessed(counter, value);
                    rows = loadRows();
                    notifyDataSetChanged();
                }
            }

            // Maps a list position to the enum constant whose counter name equals that row's key:
            // row 2 holding key "x" returns the constant whose getCounterName() is "x". Returns
            // null when no constant matches, and the three actions above then do nothing. The
            // position must lie within rows, else rows.get throws.
            public CounterMgr.CounterType findCounterType(int row) {
                CounterMgr.CounterType counter = null;
                CounterRow counterRow = rows.get(row);
                for (CounterMgr.CounterType ct : CounterMgr.CounterType.values()) {
                    if (CommonUtils2.equalStrings(ct.getCounterName(), counterRow.getName())) {
                        counter = ct;
                        break;
                    }
                }
                return counter;
            }
        };

        @Override
        public CounterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.counters_test_row, parent, false);
            // Every holder shares the adapter's single listener.
            return new CounterViewHolder(view, listener);
        }

        @Override
        public void onBindViewHolder(CounterViewHolder holder, int position) {
            holder.bind(rows.get(position));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Builds one CounterRow per top-level key of the stored counters JSON, pairing the key
         * with its nested object. If parsing fails, or a value is not a JSON object, the exception
         * is printed and the rows gathered before the failure are returned. A document that cannot
         * be parsed therefore yields an empty list rather than a crash.
         */
        public final List<CounterRow> loadRows() {
            List<CounterRow> rows = new ArrayList<>();
            try {
                JSONObject obj = new JSONObject(UserPersistentStorage.getInstance().getCounters());
                Iterator<String> keys = obj.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    rows.add(new CounterRow(key, obj.getJSONObject(key)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rows;
        }

        public class CounterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView dataText;
            public CheckBox processCheck;
            public Button increaseButton;
            public Button resetButton;
            public Button processButton;

            /**
             * Weak, so a holder does not by itself keep the listener alive.
             */
            public WeakReference<CounterActionListener> listenerRef;

            public CounterViewHolder(View itemView, CounterActionListener listener) {
                super(itemView);
                listenerRef = new WeakReference<>(listener);
                dataText = itemView.findViewById(R.id.data);
                processCheck = itemView.findViewById(R.id.process_check);
                increaseButton = itemView.findViewById(R.id.increase);
                resetButton = itemView.findViewById(R.id.reset);
                processButton = itemView.findViewById(R.id.process);
                // The holder handles all three button clicks itself and tells them apart by view
                // id in onClick.
                resetButton.setOnClickListener(this);
                increaseButton.setOnClickListener(this);
                processButton.setOnClickListener(this);
            }

            /**
             * Only the text comes from the row; the checkbox is not set here and is read at click
             * time by onClick.
             */
            public void bind(CounterRow contents) {
                dataText.setText(contents.getJson().toString());
            }

            @Override
            public void onClick(View view) {
                // Skips the click if the listener has been collected or the holder has no adapter
                // position (RecyclerView.NO_POSITION), as happens while a data change is still
                // pending layout.
                CounterActionListener listener = listenerRef.get();
                if (listener == null || getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                if (view.getId() == increaseButton.getId()) {
                    listener.increase(getAdapterPosition());
                } else if (view.getId() == resetButton.getId()) {
                    listener.reset(getAdapterPosition());
                } else if (view.getId() == processButton.getId()) {
                    // The processed flag is the row checkbox's state at the moment the process
                    // button is pressed.
                    listener.setProcessed(getAdapterPosition(), processCheck.isChecked());
                }
            }
        }
    }

    /**
     * Pairs a counter's storage key with its JSON object; the key is what findCounterType matches
     * against enum counter names.
     */
    public static class CounterRow {

        public final String name;

        public JSONObject getJson() {
            return json;
        }

        public final JSONObject json;

        public CounterRow(String name, JSONObject json) {
            this.name = name;
            this.json = json;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Callbacks from a row's buttons; dataRow is the adapter position, which is also the index
     * into the adapter's rows list.
     */
    public interface CounterActionListener {
        void reset(int dataRow);

        void increase(int dataRow);

        void setProcessed(int dataRow, boolean value);
    }
}
