package atws.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.activity.orders.BaseOrderEntryDataHolder;

/**
 * The state of the order edit screen that is kept across its recreation.
 */
public class OrderEditState implements Parcelable {
    public static final Creator<OrderEditState> CREATOR = new Creator<OrderEditState>() {
        @Override
        public OrderEditState createFromParcel(Parcel in) {
            return new OrderEditState(in);
        }

        @Override
        public OrderEditState[] newArray(int size) {
            return new OrderEditState[size];
        }
    };

    private boolean[] m_dirtyFlags;
    private char m_side;
    private String m_partitionId;
    private BaseOrderEntryDataHolder.ControlType m_controlType;
    private int m_stateFlag;
    private boolean m_overnightEnabled;
    private boolean m_attachedSectionVisible;
    private boolean m_previewShown;
    private boolean m_legsExpanded;
    private boolean m_performanceDetailsExpanded;
    private boolean m_midaNiaExpanded;
    private boolean m_comparableBondsExpanded;
    private boolean m_cashQuantity;
    private boolean m_chartTraderShown;
    private boolean m_expandedMode;

    public OrderEditState() {
    }

    protected OrderEditState(Parcel in) {
        m_dirtyFlags = in.createBooleanArray();
        m_side = (char) in.readInt();
        m_partitionId = in.readString();
        int controlType = in.readInt();
        m_controlType = controlType >= 0 ? BaseOrderEntryDataHolder.ControlType.values()[controlType] : null;
        m_stateFlag = in.readInt();
        boolean[] flags = in.createBooleanArray();
        m_overnightEnabled = flags[0];
        m_attachedSectionVisible = flags[1];
        m_previewShown = flags[2];
        m_legsExpanded = flags[3];
        m_performanceDetailsExpanded = flags[4];
        m_midaNiaExpanded = flags[5];
        m_comparableBondsExpanded = flags[6];
        m_cashQuantity = flags[7];
        m_chartTraderShown = flags[8];
        m_expandedMode = flags[9];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(m_dirtyFlags);
        dest.writeInt(m_side);
        dest.writeString(m_partitionId);
        dest.writeInt(m_controlType != null ? m_controlType.ordinal() : -1);
        dest.writeInt(m_stateFlag);
        dest.writeBooleanArray(new boolean[] {m_overnightEnabled, m_attachedSectionVisible, m_previewShown, m_legsExpanded,
            m_performanceDetailsExpanded, m_midaNiaExpanded, m_comparableBondsExpanded, m_cashQuantity, m_chartTraderShown, m_expandedMode});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean[] dirtyFlags() {
        return m_dirtyFlags;
    }

    public void setDirtyFlags(boolean[] dirtyFlags) {
        m_dirtyFlags = dirtyFlags;
    }

    public char side() {
        return m_side;
    }

    public void setSide(char side) {
        m_side = side;
    }

    public String getPartitionId() {
        return m_partitionId;
    }

    public void setPartitionId(String partitionId) {
        m_partitionId = partitionId;
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return m_controlType;
    }

    public void setControlType(BaseOrderEntryDataHolder.ControlType controlType) {
        m_controlType = controlType;
    }

    public int getStateFlag() {
        return m_stateFlag;
    }

    public void setStateFlag(int stateFlag) {
        m_stateFlag = stateFlag;
    }

    public boolean isOvernightEnabled() {
        return m_overnightEnabled;
    }

    public void setOvernightEnabled(boolean overnightEnabled) {
        m_overnightEnabled = overnightEnabled;
    }

    public boolean isAttachedSectionVisible() {
        return m_attachedSectionVisible;
    }

    public void setAttachedSectionVisible(boolean attachedSectionVisible) {
        m_attachedSectionVisible = attachedSectionVisible;
    }

    public boolean isPreviewShown() {
        return m_previewShown;
    }

    public void setPreviewShown(boolean previewShown) {
        m_previewShown = previewShown;
    }

    public boolean isLegsExpanded() {
        return m_legsExpanded;
    }

    public void setLegsExpanded(boolean legsExpanded) {
        m_legsExpanded = legsExpanded;
    }

    public boolean isPerformanceDetailsExpanded() {
        return m_performanceDetailsExpanded;
    }

    public void setPerformanceDetailsExpanded(boolean performanceDetailsExpanded) {
        m_performanceDetailsExpanded = performanceDetailsExpanded;
    }

    public boolean isMidaNiaExpanded() {
        return m_midaNiaExpanded;
    }

    public void setMidaNiaExpanded(boolean midaNiaExpanded) {
        m_midaNiaExpanded = midaNiaExpanded;
    }

    public boolean isComparableBondsExpanded() {
        return m_comparableBondsExpanded;
    }

    public void setComparableBondsExpanded(boolean comparableBondsExpanded) {
        m_comparableBondsExpanded = comparableBondsExpanded;
    }

    public boolean isCashQuantity() {
        return m_cashQuantity;
    }

    public void setCashQuantity(boolean cashQuantity) {
        m_cashQuantity = cashQuantity;
    }

    public void setChartTraderShown(boolean chartTraderShown) {
        m_chartTraderShown = chartTraderShown;
    }

    public boolean isExpandedMode() {
        return m_expandedMode;
    }

    public void setExpandedMode(boolean expandedMode) {
        m_expandedMode = expandedMode;
    }
}
