/*
 * Carries one combo leg, a contract and its position, and serializes it two ways: as a JSON object
 * with keys CND and POS for web payloads, and through Android Parcel so lists of legs can travel
 * in a Bundle. Both forms keep the contract only as its unique key, so a parceled leg is rebuilt
 * with a new ComboContract made from that key.
 */
package combo2;

import android.os.Parcel;
import android.os.Parcelable;

import app.contract3.ComboContract;

import org.json.JSONException;
import org.json.JSONObject;

public class ComboLeg implements Parcelable {

    public final ComboContract conid;
    public final double position;

    public ComboLeg(ComboContract conid, double position) {
        this.conid = conid;
        this.position = position;
    }

    public ComboContract getConid() {
        return conid;
    }

    public double getPosition() {
        return position;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();

        o.put("CND", conid.getUniqueKey());
        o.put("POS", position);
        return o;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes the key and then the position; createFromParcel must read them back in this same
     * order.
     */
    @Override public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(conid.getUniqueKey());
        dest.writeDouble(position);
    }

    public static final Creator<ComboLeg> CREATOR = new Creator<ComboLeg>() {
        @Override public ComboLeg createFromParcel(final Parcel source) {
            return new ComboLeg(
                    new ComboContract(source.readString()),
                    source.readDouble());
        }

        @Override public ComboLeg[] newArray(final int size) {
            return new ComboLeg[size];
        }
    };
}
