package alerts;

import android.os.Parcel;
import android.os.Parcelable;

import alert.AlertInfo;

/**
 * One condition of an alert, as it travels between the alert screens in an intent.
 */
public class AlertCondition implements Parcelable {
    private final AlertInfo.AlertCondition m_condition;

    public AlertCondition(AlertInfo.AlertCondition condition) {
        m_condition = condition;
    }

    protected AlertCondition(Parcel in) {
        m_condition = new AlertInfo.AlertCondition();
        m_condition.type = (Integer) in.readValue(Integer.class.getClassLoader());
        m_condition.conidEx = in.readString();
        m_condition.contractDescription = in.readString();
        m_condition.operator = in.readString();
        m_condition.triggerMethod = (Integer) in.readValue(Integer.class.getClassLoader());
        m_condition.value = in.readString();
        m_condition.logicBind = in.readString();
        m_condition.timeZone = in.readString();
    }

    public AlertInfo.AlertCondition getCondition() {
        return m_condition;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(m_condition.type);
        dest.writeString(m_condition.conidEx);
        dest.writeString(m_condition.contractDescription);
        dest.writeString(m_condition.operator);
        dest.writeValue(m_condition.triggerMethod);
        dest.writeString(m_condition.value);
        dest.writeString(m_condition.logicBind);
        dest.writeString(m_condition.timeZone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlertCondition> CREATOR = new Creator<AlertCondition>() {
        @Override
        public AlertCondition createFromParcel(Parcel in) {
            return new AlertCondition(in);
        }

        @Override
        public AlertCondition[] newArray(int size) {
            return new AlertCondition[size];
        }
    };
}
