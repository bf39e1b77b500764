/*
 * Records named events with their millisecond offset from a start time and turns them into a JSON
 * array. Each entry carries an int value, a text, or neither, in which case the value is -1 and
 * the text is empty. toJsonArray emits one single-key object per entry, whose array is [offset],
 * [offset, text] or [offset, value]. clear empties the list and restarts the clock.
 */
package renbedex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimingLog {

    public class TimingEntry {
        public String name;
        public String text;
        public long timestamp;
        public int value;

        @Override
        public String toString() {
            // The offset is shown in whole seconds by integer division, so 2500 ms prints "2s". An
            // entry with empty text prints its number, which is -1 for a mark.
            return this.name + " at " + (this.timestamp / 1000) + "s of value " + (this.text.equals("") ? String.valueOf(this.value) : this.text) + "; ";
        }

        public TimingEntry(String str, long j, int i) {
            this.timestamp = j;
            this.name = str;
            this.value = i;
            // Valued entries use empty text, so only the value distinguishes them.
            this.text = "";
        }

        public TimingEntry(String str, long j, String str2) {
            this.timestamp = j;
            this.name = str;
            // Text entries use -1 as their value so that toJsonArray takes the text branch.
            this.value = -1;
            this.text = str2;
        }

        public String getName() {
            return this.name;
        }

        public String getText() {
            return this.text;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public int getValue() {
            return this.value;
        }
    }

    public List<TimingEntry> entries = null;
    public long startTime;

    public TimingLog() {
        this.entries = new ArrayList();
        // Entry timestamps are offsets from this moment, not wall-clock times.
        this.startTime = System.currentTimeMillis();
    }

    public void addMark(String str) {
        addValuedEntry(str, -1);
    }

    public void addValuedEntry(String str, int i) {
        // An entry added 1500 ms after the start or the last clear stores 1500.
        this.entries.add(new TimingEntry(str, System.currentTimeMillis() - this.startTime, i));
    }

    public void addTextEntry(String str, String str2) {
        this.entries.add(new TimingEntry(str, System.currentTimeMillis() - this.startTime, str2));
    }

    public void clear() {
        this.entries.clear();
        this.startTime = System.currentTimeMillis();
    }

    public JSONArray toJsonArray() {
        JSONArray jSONArray = new JSONArray();
        Iterator<TimingEntry> it = this.entries.iterator();
        while (it.hasNext()) {
            TimingEntry next = it.next();
            JSONObject jSONObject = new JSONObject();
            JSONArray jSONArray2 = new JSONArray();
            try {
                // An entry whose value is -1 is treated as a mark or a text entry. Calling
                // addValuedEntry("B", -1) 200 ms in therefore emits {"B":[200]}, and
                // addValuedEntry("B", 3) emits {"B":[200,3]}.
                if (next.getValue() == -1) {
                    if (next.getText().equals("")) {
                        jSONArray2.put(next.getTimestamp());
                    } else {
                        jSONArray2.put(next.getTimestamp());
                        jSONArray2.put(next.getText());
                    }
                } else {
                    jSONArray2.put(next.getTimestamp());
                    jSONArray2.put(next.getValue());
                }
                jSONObject.put(next.getName(), jSONArray2);
            } catch (JSONException e) {
                // The failure is only printed, and the object, possibly empty, is still appended.
                e.printStackTrace();
            }

            jSONArray.put(jSONObject);
        }
        return jSONArray;
    }
}
