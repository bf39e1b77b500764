package atws.activity.lorvavia.debitcard;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.app.R;

import app.payment.SpendCheckAction;

/**
 * The how-much-can-I-spend panel of the card screen: the last known amount with the time it was
 * checked, and a button that asks for a new check through the callback. The panel adds its views
 * to the given root.
 */
public class HowMuchCanISpendAdapter {
    private final ViewGroup m_root;
    private final TextView m_amountView;
    private final TextView m_timestampView;
    private final Button m_checkButton;
    private HowMuchCanISpendCallback m_callback;
    private String m_amount;
    private long m_timestamp;

    public interface HowMuchCanISpendCallback {
        void onCheckClicked();
    }

    public HowMuchCanISpendAdapter(View root, String lastAmount, long lastTimestamp, HowMuchCanISpendCallback callback) {
        m_root = (ViewGroup) root;
        m_callback = callback;
        m_amountView = new TextView(root.getContext());
        m_timestampView = new TextView(root.getContext());
        m_checkButton = new Button(root.getContext());
        m_checkButton.setText(R.string.LORVAVIA_DEBITCARD_HMCIS);
        m_checkButton.setOnClickListener(v -> {
            if (m_callback != null) {
                m_callback.onCheckClicked();
            }
        });
        m_root.addView(m_amountView);
        m_root.addView(m_timestampView);
        m_root.addView(m_checkButton);
        show(lastAmount, lastTimestamp);
    }

    public String getAmount() {
        return m_amount;
    }

    public long getTimestamp() {
        return m_timestamp;
    }

    /**
     * A result with an error keeps the last amount and shows the error instead of the time.
     */
    public void setResult(SpendCheckAction.SpendCheckResult result) {
        if (result.hasError()) {
            m_timestampView.setText(String.valueOf(result.getError()));
        } else {
            show(result.getBalanceText(), result.getTimestamp());
        }
    }

    public void release() {
        m_callback = null;
        m_checkButton.setOnClickListener(null);
        m_root.removeView(m_amountView);
        m_root.removeView(m_timestampView);
        m_root.removeView(m_checkButton);
    }

    /** A timestamp of 0 or less means no check was made yet. */
    private void show(String amount, long timestamp) {
        m_amount = amount;
        m_timestamp = timestamp;
        m_amountView.setText(amount != null ? amount : "");
        m_timestampView.setText(timestamp > 0
                ? DateUtils.formatDateTime(m_root.getContext(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) : "");
    }
}
