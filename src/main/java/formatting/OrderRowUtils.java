package formatting;

import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

import app.resources.AndroidResources;
import atws.app.R;
import atws.shared.torvitec.RecurringInvFrequency;
import atws.shared.torvitec.TorviTec;
import atws.shared.util.BaseUIUtil;

/**
 * Texts of the recurring investment rows: status, instruction, frequency and the symbol line.
 */
public class OrderRowUtils {

    /** Active investments read as scheduled with the status icon shown; others read as canceled. */
    public static void applyStatus(TextView statusView, ImageView statusIcon, boolean active) {
        if (statusView != null) {
            statusView.setText(AndroidResources.getString(active ? R.string.RI_SCHEDULED : R.string.CANCELED));
        }
        BaseUIUtil.setVisibleAll(active, statusIcon);
    }

    /** The label of the frequency; empty for a null frequency. */
    public static String formatFrequency(RecurringInvFrequency frequency) {
        return frequency == null ? "" : frequency.displayName();
    }

    /** Amount and currency followed by the frequency, e.g. "100 USD Monthly". */
    public static String formatInstruction(TorviTec investment) {
        StringBuilder builder = new StringBuilder(NumberFormat.getNumberInstance().format(investment.getAmount()));
        if (investment.getCurrency() != null) {
            builder.append(' ').append(investment.getCurrency());
        }
        String frequency = formatFrequency(investment.getFrequency());
        if (!frequency.isEmpty()) {
            builder.append(' ').append(frequency);
        }
        return builder.toString();
    }

    /** The symbol description followed by the currency the investment is made in. */
    public static CharSequence formatSymbolExchange(TorviTec investment, CharSequence description) {
        String currency = investment.getCurrency();
        if (currency == null || currency.isEmpty()) {
            return description;
        }
        return description == null ? currency : description + " " + currency;
    }
}
