package orders.editor;

import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.activity.orders.oe2.Oe2EditorType;

/**
 * The editor the order editor sheet opens on; parcelled into the sheet's arguments and saved state.
 */
public class EditorInitializerData implements Parcelable {
    private final Oe2EditorType m_editorType;

    public EditorInitializerData(Oe2EditorType editorType) {
        m_editorType = editorType;
    }

    protected EditorInitializerData(Parcel in) {
        m_editorType = Oe2EditorType.values()[in.readInt()];
    }

    public Oe2EditorType getEditorType() {
        return m_editorType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_editorType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditorInitializerData> CREATOR = new Creator<EditorInitializerData>() {
        @Override
        public EditorInitializerData createFromParcel(Parcel in) {
            return new EditorInitializerData(in);
        }

        @Override
        public EditorInitializerData[] newArray(int size) {
            return new EditorInitializerData[size];
        }
    };
}
