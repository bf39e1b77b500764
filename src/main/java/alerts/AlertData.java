package alerts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A preset for a new alert that a screen hands to the alert editor in an intent: name, message,
 * conditions and the repeat, time-in-force and outside-hours settings.
 */
public class AlertData implements Parcelable {

    public final String name;
    public final String message;
    public final ArrayList<AlertCondition> conditions;
    public final boolean repeatable;
    public final String tif;
    public final boolean outsideRth;

    public AlertData(String name, String message, ArrayList<AlertCondition> conditions, boolean repeatable, String tif, boolean outsideRth) {
        this.name = name;
        this.message = message;
        this.conditions = conditions;
        this.repeatable = repeatable;
        this.tif = tif;
        this.outsideRth = outsideRth;
    }

    protected AlertData(Parcel in) {
        name = in.readString();
        message = in.readString();
        conditions = in.createTypedArrayList(AlertCondition.CREATOR);
        repeatable = in.readByte() != 0;
        tif = in.readString();
        outsideRth = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<AlertCondition> getConditions() {
        return conditions;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public String getTif() {
        return tif;
    }

    public boolean isOutsideRth() {
        return outsideRth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(message);
        dest.writeTypedList(conditions);
        dest.writeByte((byte) (repeatable ? 1 : 0));
        dest.writeString(tif);
        dest.writeByte((byte) (outsideRth ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlertData> CREATOR = new Creator<AlertData>() {
        @Override
        public AlertData createFromParcel(Parcel in) {
            return new AlertData(in);
        }

        @Override
        public AlertData[] newArray(int size) {
            return new AlertData[size];
        }
    };
}
