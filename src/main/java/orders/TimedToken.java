/*
 * Holds a token string with its timestamp and carries the pair across Android parcels.
 */
package orders;

import android.os.Parcel;
import android.os.Parcelable;

public class TimedToken implements Parcelable {

    public final String token;
    public final long timestamp;

    public TimedToken(String token, long timestamp) {
        this.token = token;
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads in this same order, string then long; changing one side without
        // the other corrupts the pair.
        dest.writeString(token);
        dest.writeLong(timestamp);
    }

    public static final Creator<TimedToken> CREATOR = new Creator<TimedToken>() {
        public TimedToken createFromParcel(Parcel source) {
            String token = source.readString();
            long timestamp = source.readLong();
            return new TimedToken(token, timestamp);
        }

        public TimedToken[] newArray(int size) {
            return new TimedToken[size];
        }
    };
}
