/*
 * A message node in a tree of partitions whose CURRENCY field carries a key-value payload.
 * addField parses that payload into the AccountValues held in attributes. The other getters read
 * typed tags such as PARTITION_ID and SUB_TYPE_ID straight from the fields. Children are attached
 * with addChild, and copy deep-copies the tree together with attributes and fields.
 */
package portfolio;

import app.message.FixMessage;
import app.text.tags.FixTag;
import app.text.tags.FixTags;
import app.text.tags.StringTag;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Partition extends FixMessage {

	public enum PartitionSubType {
		ACCOUNT(1), ALL_POSITIONS_BY_CONTRACT(2);

		private final int m_id;

		PartitionSubType(int id) {
			this.m_id = id;
		}

		/**
		 * A linear scan over both ids; any other id, for example 3, gives null.
		 */
		public static PartitionSubType lookup(int id) {
			for (PartitionSubType partitionType : PartitionSubType.values()) {
				if (partitionType.m_id == id) {
					return partitionType;
				}
			}
			return null;
		}
	}

	/**
	 * The null check comes first, so a missing tag yields false instead of failing on unboxing.
	 */
	public static boolean isOne(Integer id) {
		return (id != null && id == 1);
	}

	public String getLabel() {
		return FixTags.LABEL.getFrom(this);
	}

	/**
	 * Every added field passes through applyAttributes, including the fields the copy constructor
	 * re-adds, so a CURRENCY field updates attributes at once.
	 */
	@Override
	public Partition addField(FixTag newField) {
		super.addField(newField);
		applyAttributes(newField);
		return this;
	}

	public void addChild(Partition child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	/**
	 * Stays null until the first addChild, so callers of getChildren must handle null.
	 */
	public List<Partition> children;
	final public AccountValues attributes;

	/**
	 * Returns the attribute value from key "bcl", not the key "a" value that
	 * AccountValues.getAccountCode returns.
	 */
	public String getAccountCode() {
		return attributes.getCapability();
	}

	public List<Partition> getChildren() {
		return children;
	}

	public Partition copy() {
		return new Partition(this);
	}

	public Integer getPartitionId() {
		return FixTags.PARTITION_ID.getFrom(this);
	}

	public String getValueId() {
		return attributes.getSubAccountCode();
	}

	public Integer getSubTypeId() {
		return FixTags.SUB_TYPE_ID.getFrom(this);
	}

	/**
	 * Returns null when the tag is absent or holds an id that lookup does not know.
	 */
	public PartitionSubType getSubType() {
		Integer subTypeCode = getSubTypeId();
		if (subTypeCode != null) {
			return PartitionSubType.lookup(subTypeCode);
		}
		return null;
	}

	public boolean isAccount() {
		return getSubType() == PartitionSubType.ACCOUNT;
	}

	public boolean isAllPositionsByContract() {
		return getSubType() == PartitionSubType.ALL_POSITIONS_BY_CONTRACT;
	}

	public boolean isPartitionOne() {
		return isOne(getPartitionId());
	}

	public boolean isOrderOne() {
		return isOne(getModeId());
	}

	public String getFormattedValue() {
		return FixTags.FORMATTED_VALUE.getFrom(this);
	}

	public AccountValues getAttributes() {
		return attributes;
	}

	public String getRawValue() {
		return FixTags.RAW_VALUE.getFrom(this);
	}

	public Integer getTypeId() {
		return FixTags.TYPE_ID.getFrom(this);
	}

	public String getCurrency() {
		return FixTags.CURRENCY.getFrom(this);
	}

	public Integer getModeId() {
		return FixTags.MODE_ID.getFrom(this);
	}

	public String getUnformattedValue() {
		return FixTags.UNFORMATTED_VALUE.getFrom(this);
	}

	public void addAll(Partition right) {
		for (FixTag tag : right.getAllFields()) {
			replaceField(tag);
		}
	}

	/**
	 * Only CURRENCY fields are parsed, and the cast requires them to be StringTag instances. Keys
	 * missing from the payload keep their earlier attribute values, because applyValues merges.
	 */
	public final void applyAttributes(FixTag field) {
		if (field.getDefinition() == FixTags.CURRENCY) {
			Map<String, String> values = PositionList
					.parseKeyValues(((StringTag) field).getValue());
			attributes.applyValues(values);
		}
	}

	/**
	 * The message type is empty, and attributes start blank and fill as fields are added.
	 */
	public Partition() {
		super("");
		attributes = new AccountValues();
	}

	/**
	 * Attributes are copied before the fields are re-added, so the CURRENCY payload is merged a
	 * second time over the copied values. Children are copied recursively through copy, so the new
	 * tree is separate from the source apart from the balances map that AccountValues shares.
	 */
	public Partition(Partition src) {
		super(src.getMsgType());
		this.attributes = new AccountValues(src.attributes);
		this.setTimestamp(src.getTimestamp());
		List<Partition> srcChildren = src.children;
		if (srcChildren == null) {
			this.children = null;
		} else {
			int srcSize = srcChildren.size();
			this.children = new ArrayList<>(srcSize);
			for (Partition p : srcChildren) {
				Partition partition = p.copy();
				this.children.add(partition);
			}
		}
		for (FixTag tag : src.getAllFields()) {
			this.addField(tag);
		}
	}
}
