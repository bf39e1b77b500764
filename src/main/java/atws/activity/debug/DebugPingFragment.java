/*
 * Ping tab that starts and stops a DebugPingSubscription and shows its status and latency stats.
 * The subscription is requested in onCreateGuarded, before the view and its buttons exist. The
 * interval field is read in seconds and sent in milliseconds. statsUpdated and status are the
 * hooks through which results reach the two text views.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import debug.ping.DebugPingSubscription;

public class DebugPingFragment extends BaseFragment<DebugPingSubscription> {

    private TextView m_status;
    private TextView m_stats;
    private EditText m_pingInterval;

    @Override
    public DebugPingSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new DebugPingSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.debug_ping_fragment, container, false);
        Button b = (Button) v.findViewById(R.id.start);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts seconds to milliseconds: "1.5" gives 1500, and empty or non-numeric
                // text falls back to 2000. The result is then raised to at least 1000, so "0.2"
                // (200) is sent as 1000.
                long interval;
                try {
                    interval = (long) (Double.parseDouble(m_pingInterval.getText().toString()) * 1000);
                } catch (NumberFormatException e) {
                    interval = 2000;
                }
                getSubscription().startPing(Math.max(interval, 1000));
            }
        });

        b = (Button) v.findViewById(R.id.stop);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSubscription().stopPing();
            }
        });

        // These views are assigned only here, so statsUpdated and status need the view to have
        // been created first.
        m_status = (TextView) v.findViewById(R.id.status);
        m_stats = (TextView) v.findViewById(R.id.stats_data);

        m_pingInterval = (EditText) v.findViewById(R.id.ping_interval_text);

        return v;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getOrCreateSubscription();
    }

    @Override
    public String toString() {
        return "Ping";
    }

    /**
     * One line per statistic, with latencies in milliseconds.
     */
    private String formatStats(DebugPingSubscription.PingStats stats) {
        return "Msg processed: " + stats.getCount() + "\n\n" +
                "Average time: " + stats.getAverage() + " ms\n" +
                "Fastest time: " + stats.getMinLatency() + " ms\n" +
                "Slowest time: " + stats.getMaxLatency() + " ms \n" +
                "Last time: " + stats.getLatency() + " ms \n";
    }

    /**
     * Replaces the stats text in full on each update.
     */
    public void statsUpdated(DebugPingSubscription.PingStats stats) {
        m_stats.setText(formatStats(stats));
    }

    public void status(String status) {
        m_status.setText(status);
    }

}
