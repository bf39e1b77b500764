/*
 * Models one transaction row in an account's transaction tree by pairing a TransactionData record
 * with a TransactionStateHolder that carries its state. init builds a fresh holder from the
 * record's state, while bind stores the record and the holder and keeps the earlier amount, unit
 * or timestamp when the new record lacks them. bind also rebuilds the child list, which holds the
 * state holder only when its message is not null. Display texts for amount, title, status and date
 * are built on first request and cached in fields, and update clears those caches so the next read
 * rebuilds them from the new record. Canceled and rejected states colour the text and strike
 * through the amount, and the date parts come from one static Calendar shared by all items.
 */
package directdebit;

import AlvoVik.TransactionData;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import atws.shared.activity.login.LoginState;
import atws.shared.ui.TreeAdapter;

import app.ids.StringIds;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.resources.AndroidResources;

import utils.CommonUtils2;
import utils.DateFormats;

/**
 * Implements one transaction in a transaction "tree" within scope of an account.
 * Its only child is the TransactionStateHolder with the status of the transaction,
 * present when that status has a message.
 */
public abstract class TransactionItem<T extends TransactionData> implements DirectDebitListItem<TransactionItem.TransactionStateHolder> {

    /**
     * The record last passed to bind; getDataId reads its requestId.
     */
    public T m_data;
    public TransactionStateHolder m_stateHolder;

    /**
     * NaN, a null m_unit and Long.MIN_VALUE mean "not received yet"; isValid checks all three, and
     * bind keeps a prior value whenever the new record does not supply one.
     */
    public float m_amount = Float.NaN;
    public String m_unit;
    public long m_timestamp = Long.MIN_VALUE;

    public DirectDebitAccount m_owner;
    public boolean m_dirty;
    /**
     * Set only by bind: a one-element list holding m_stateHolder when its message is not null,
     * otherwise an empty list.
     */
    public List<TransactionStateHolder> m_children;

    /**
     * Cached display texts, where null means "build on next read"; the colour arguments of the
     * getters only matter on the build after update has nulled the cache.
     */
    public CharSequence m_amountText;
    public CharSequence m_fieldText;
    public CharSequence m_statusText;
    public String m_monthName;
    public String m_dayOfMonth;
    public String m_dateText;

    /**
     * Shared by every instance; computeDateParts sets its time and then reads month and day from
     * it, so those two steps belong together.
     */
    public static final Calendar calendar = Calendar.getInstance();

    /**
     * Builds a new state holder from data.state through init; the owner is set before binding.
     */
    public TransactionItem(T data, DirectDebitAccount owner) {
        m_owner = owner;
        init(data);
    }

    /**
     * Reuses an existing holder instead of creating one, and leaves m_owner null until setOwner is
     * called.
     */
    public TransactionItem(T data, TransactionStateHolder stateHolder) {
        bind(data, stateHolder);
    }

    public boolean isDirty() {
        return m_dirty;
    }

    public void setOwner(DirectDebitAccount owner) {
        m_owner = owner;
    }

    public void setDirty(boolean dirty) {
        m_dirty = dirty;
    }

    /**
     * Only CANCELED and REJECTED states get selfColor; any other state returns the plain string
     * unchanged.
     */
    public CharSequence formatText(String text, int selfColor) {
        return (getStateType() == TransactionData.TransactionState.TransactionStateType.CANCELED || getStateType() == TransactionData.TransactionState.TransactionStateType.REJECTED)
                ? colorText(text, selfColor)
                : text;
    }

    /**
     * PENDING and REJECTED use selfColor, CANCELED uses cancelColor, and every other state keeps
     * the plain text.
     */
    public CharSequence formatStatusText(String text, int selfColor, int cancelColor) {
        switch (getStateType()) {
            case PENDING:
            case REJECTED:
                return colorText(text, selfColor);
            case CANCELED:
                return colorText(text, cancelColor);
            default:
                return text;
        }
    }

    /**
     * Clears all cached texts first so they are rebuilt from the new record; a record without a
     * state keeps the current holder, so the displayed state survives such an update.
     */
    public void update(T o) {
        m_dirty = false;
        m_amountText = null;
        m_fieldText = null;
        m_statusText = null;
        m_monthName = null;
        m_dayOfMonth = null;
        m_dateText = null;

        if (o.state != null) {
            init(o);
        } else {
            bind(o, m_stateHolder);
        }
    }

    @Override
    public List<TransactionStateHolder> getChildren() {
        return m_children;
    }

    @Override
    public int getChildCount() {
        return m_children.size();
    }

    /**
     * The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at
     * either edge uncoloured.
     */
    public final SpannableString colorText(CharSequence text, int color) {
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan sp = new ForegroundColorSpan(color);
        spannableString.setSpan(sp, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Orders ascending by timestamp, so items with no timestamp yet (Long.MIN_VALUE) sort first.
     */
    public int compareByTimestamp(TransactionItem o) {
        long v = getTimestamp();
        long ov = o.getTimestamp();
        return Long.compare(v, ov);
    }

    public DirectDebitAccount getOwner() {
        return m_owner;
    }

    public float getAmount() {
        return m_amount;
    }

    /**
     * Example: amount 12.5 and unit "USD" give "12.5 USD", with the last three characters at 0.8
     * size; canceled or rejected rows get strikethrough and amountCancelColor over the whole text,
     * and others get amountColor only when the amount is zero or more, so negative and NaN amounts
     * keep the default colour. m_unit must be set, as isValid requires.
     */
    public final SpannableStringBuilder buildAmountText(int amountColor, int amountCancelColor) {

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(Float.toString(m_amount)).append(" ").append(m_unit);
        // The span starts at length minus unit length, so it covers only the unit suffix and not
        // the number or the space.
        builder.setSpan(new RelativeSizeSpan(0.8f), builder.length() - m_unit.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getStateType() == TransactionData.TransactionState.TransactionStateType.CANCELED || getStateType() == TransactionData.TransactionState.TransactionStateType.REJECTED) {
            builder.setSpan(new StrikethroughSpan(), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(amountCancelColor), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (m_amount >= 0) {
                builder.setSpan(new ForegroundColorSpan(amountColor), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    public CharSequence getAmountText(int amountColor, int amountCancelColor) {
        if (m_amountText == null) {
            m_amountText = buildAmountText(amountColor, amountCancelColor);
        }
        return m_amountText;
    }

    public CharSequence getFieldText(int selfColor) {
        if (m_fieldText == null) {
            m_fieldText = formatText(getTitle(), selfColor);
        }
        return m_fieldText;
    }

    public abstract String getTitle();

    public String getUnit() {
        return m_unit;
    }

    public long getTimestamp() {
        return m_timestamp;
    }

    /**
     * Formatted once from m_timestamp and cached until update clears it.
     */
    public String getDateText() {
        if (m_dateText == null) {
            m_dateText = DateFormats.formatDate(m_timestamp);
        }
        return m_dateText;
    }

    /**
     * States without a label of their own are logged and shown by their enum name.
     */
    public String statusLabel(DateFormat dateFormat) {
        switch (getStateType()) {
            case AFFIRMED:
                return AndroidResources.getString(StringIds.transaction_state_affirmed);
            case CANCELED:
                return AndroidResources.getString(StringIds.transaction_state_canceled);
            case CONFIRMED:
                return AndroidResources.getString(StringIds.transaction_state_confirmed);
            case PENDING:
                return AndroidResources.getString(StringIds.transaction_state_pending);
            case PROCESSED:
                return AndroidResources.getString(StringIds.transaction_state_processed);
            case PROCESSING:
                return AndroidResources.getString(StringIds.transaction_state_processing);
            case REJECTED:
                return AndroidResources.getString(StringIds.transaction_state_rejected);
            default:
                CommonUtils2.logErrorMessage("Unknown sate is arrived for an IB Key Transaction: " + getStateType());
                return getStateType().toString();
        }
    }

    /**
     * computeDateParts fills the month name and the day together, so either getter fills both
     * caches.
     */
    public String getDayOfMonth() {
        if (m_dayOfMonth == null) {
            computeDateParts();
        }
        return m_dayOfMonth;
    }

    public String getMonthName() {
        if (m_monthName == null) {
            computeDateParts();
        }
        return m_monthName;
    }

    public long getDataId() {
        return getData().requestId;
    }

    /**
     * The label is coloured by state through formatStatusText and cached until the next update.
     */
    public CharSequence getStatusText(int pending, int canceled) {
        if (m_statusText == null) {
            m_statusText = formatStatusText(statusLabel(DateFormats.DATE_FORMAT), pending, canceled);
        }
        return m_statusText;
    }

    /**
     * May be null; in that case bind gave the item no children.
     */
    public CharSequence getStateLabel() {
        return getState().getMessage();
    }

    public TransactionStateHolder getState() {
        return m_stateHolder;
    }

    public T getData() {
        return m_data;
    }

    public TransactionData.TransactionState.TransactionStateType getStateType() {
        return getState().getStateType();
    }

    /**
     * True only once amount, unit and timestamp have all been received.
     */
    public boolean isValid() {
        return !Float.isNaN(getAmount()) && m_unit != null && getTimestamp() != Long.MIN_VALUE;
    }

    /**
     * Expects data.state to be set; update only calls this when it is, and otherwise rebinds with
     * the existing holder.
     */
    public final void init(T data) {
        TransactionStateHolder stateHolder = new TransactionStateHolder(data.state);
        bind(data, stateHolder);
    }

    /**
     * Merge rules: a null amount keeps m_amount, a null currency keeps m_unit, and a negative
     * requestDate keeps m_timestamp. Example: an item at 10.0 EUR that receives amount null,
     * currency "USD" and requestDate -1 becomes 10.0 USD with its old timestamp.
     */
    public final void bind(T data, TransactionStateHolder stateHolder) {
        m_data = data;
        m_stateHolder = stateHolder;
        Float amount = data.amount;
        // getAmount returns m_amount, so a record without an amount leaves the earlier value,
        // which is NaN the first time.
        m_amount = amount != null ? amount : getAmount();
        m_unit = pickString(m_unit, data.currency);
        m_timestamp = data.requestDate < 0 ? m_timestamp : data.requestDate;

        String message = m_stateHolder.getMessage();
        m_children = message != null
                ? Arrays.asList(m_stateHolder)
                : Collections.<TransactionStateHolder>emptyList();

        // Links the holder back to this item, so the child row can reach its parent through
        // getParent.
        stateHolder.setParent(this);
    }

    /**
     * The month is the short display name in the login locale, and the day is the plain number
     * without padding, e.g. "5".
     */
    public final void computeDateParts() {
        calendar.setTimeInMillis(m_timestamp);
        m_monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, LoginState.getLocale());
        m_dayOfMonth = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The latest value wins unless it is null.
     */
    public String pickString(String current, String latest) {
        return latest != null ? latest : current;
    }

    /**
     * Tree child wrapping one TransactionState; it parcels itself as the state type's ordinal
     * followed by the message.
     */
    public static class TransactionStateHolder extends TreeAdapter.DefaultTreeNode implements DirectDebitListItem, Parcelable {

        /**
         * Static switch; when true, a state without a message gets a fixed placeholder message, so
         * its item always shows a child row.
         */
        public static boolean simulate = false;

        public final TransactionData.TransactionState state;
        public TransactionItem parent;

        public TransactionStateHolder(TransactionData.TransactionState state) {
            if (simulate && state.getMessage() == null) {
                this.state = new TransactionData.TransactionState(state.getType(), "Simulated transaction sate (status) message.");
            } else {
                this.state = state;
            }
        }

        public TransactionStateHolder(Parcel in) {
            // Reads the int and then the string in the same order writeToParcel writes them; the
            // ordinal maps back through the enum's values() order.
            TransactionData.TransactionState.TransactionStateType stateType = TransactionData.TransactionState.TransactionStateType.values()[in.readInt()];
            String message = in.readString();
            this.state = new TransactionData.TransactionState(stateType, message);
        }

        public String getMessage() {
            return state.getMessage();
        }

        @Override
        public int getViewType() {
            return 8;
        }

        public TransactionItem getParent() {
            return parent;
        }

        public TransactionData.TransactionState.TransactionStateType getStateType() {
            return state.getType();
        }

        public void setParent(TransactionItem parent) {
            this.parent = parent;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Writes the type ordinal first and the message second; the Parcel constructor reads
            // them in this order.
            out.writeInt(state.getType().ordinal());
            out.writeString(state.getMessage());
        }

        /**
         * Parcelable creator that rebuilds a holder through the Parcel constructor.
         */
        public static final Creator<TransactionStateHolder> CREATOR = new Creator<TransactionStateHolder>() {
            @Override
            public TransactionStateHolder createFromParcel(Parcel in) {
                return new TransactionStateHolder(in);
            }

            @Override
            public TransactionStateHolder[] newArray(int size) {
                return new TransactionStateHolder[size];
            }
        };
    }
}
