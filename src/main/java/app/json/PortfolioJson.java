/*
 * Decodes a three-level JSON portfolio message and turns it into combo objects. ListSection
 * collects Category entries from the expiriesKey array, each Category collects GroupSection
 * entries from the backKey array, and each GroupSection collects LeafItem entries from the
 * contractsKey array. Every level decodes its own scalar fields in its constructor. addObject
 * routes objects of the child array field into the child list and passes any other field to
 * Message2. Calling build on a ListSection walks down the tree, producing ComboLeg, ComboContract
 * and ComboGroup objects, with the lower levels caching what they build.
 */
package app.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import combo.ComboContract;
import combo.ComboGroup;
import combo.ComboLeg;
import contractfields.ContractFields;
import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

public class PortfolioJson {


	/*
	 Nested sections: a list of expiry categories, each holding contract groups,
	 each group holding its legs.
	 */


	public static class LeafItem extends BaseSection {
		/**
		 * Fields decoded from each leg's JSON object and read back by build.
		 */
		public static final MessageField<?>[] LEAF_FIELDS = {
		    ContractFields.conidKey,
		    ContractFields.rdescKey,
		    ContractFields.ldescKey,
		    ContractFields.regularKey,
		    ContractFields.strategyKey
		};

		public LeafItem(int index, JSONObject json) {
			super(index);
			decodeAll(json, LEAF_FIELDS);
		}

		/**
		 * Null until the first build call, then returned unchanged, so values decoded or items
		 * added after that call are not reflected.
		 */
		public ComboLeg cached;

		public ComboLeg build() {
			if (cached == null) {
				String ldesc = ContractFields.ldescKey.getValue(this);
				String rdesc = ContractFields.rdescKey.getValue(this);
				boolean regular = ContractFields.regularKey.getValue(this);
				String conid = ContractFields.conidKey.getValue(this);
				String strategy = ContractFields.strategyKey.getValue(this);

				// The argument order here differs from the decoding order above: conid, rdesc,
				// ldesc, regular, strategy.
				cached = new ComboLeg(conid, rdesc, ldesc, regular, strategy);
			}
			return cached;
		}
	}



	public static class GroupSection extends BaseSection {
		public static final MessageField<?>[] SECTION_FIELDS = {
		    ContractFields.expiryAltKey,
		    ContractFields.contractsKey,
		    ContractFields.descKey
		};

		public GroupSection(int index, JSONObject json) {
            super(index);
            decodeAll(json, SECTION_FIELDS);
        }

		public ComboContract cached;

		/**
		 * Builds the legs in list order, so the contract keeps the order in which addObject added
		 * them; an empty item list gives a contract with no legs.
		 */
		public ComboContract build() {
			if (cached == null) {
				List<ComboLeg> legs = new ArrayList<>();
				for (LeafItem item : getItems())
					legs.add(item.build());

				// Groups read expiryAltKey, while categories read expiryKey.
				long expiry = ContractFields.expiryAltKey.getValue(this);
				String desc = ContractFields.descKey.getValue(this);
				cached = new ComboContract(legs, desc, expiry);
			}
			return cached;
		}

        /**
         * Created lazily by getItems, so read it through getItems rather than directly, because it
         * stays null until an item is added or requested.
         */
        public List<LeafItem> items;

        public final List<LeafItem> getItems() {
            if (items == null)
                items = new ArrayList<>();
            return items;
        }

        @Override
        public void addObject(MessageField.ArrayField field, JSONObject json) {
            if (field == ContractFields.contractsKey) {
                // Every leg gets index 1 rather than its position in the array.
                LeafItem item = new LeafItem(1, json);
                getItems().add(item);
            } else {
                super.addObject(field, json);
            }
        }
    }



    public static class Category extends BaseSection {
		public static final MessageField<?>[] CATEGORY_FIELDS = {
		    ContractFields.expiryKey,
		    ContractFields.backKey
		};

		public Category(int index, JSONObject json) {
            super(index);
            decodeAll(json, CATEGORY_FIELDS);
        }

		public ComboGroup cached;

		/**
		 * Reuses each group's cached contract, so building twice returns the same ComboContract
		 * instances inside one cached ComboGroup.
		 */
		public ComboGroup build() {
			if (cached == null) {
				List<ComboContract> list = new ArrayList<>();
				for (GroupSection section : getItems())
					list.add(section.build());

				long expiry = ContractFields.expiryKey.getValue(this);
				cached = new ComboGroup(expiry, list);
			}
			return cached;
		}

		public List<GroupSection> items;

        public final List<GroupSection> getItems() {
            if (items == null)
                items = new ArrayList<>();
            return items;
        }

        @Override
        public void addObject(MessageField.ArrayField field, JSONObject json) {
            if (field == ContractFields.backKey) {
                // Every group gets index 1, as legs do.
                GroupSection item = new GroupSection(1, json);
                getItems().add(item);
            } else {
                super.addObject(field, json);
            }
        }
    }

    public static class ListSection extends BaseSection {
        public static final MessageField<?>[] SECTION_FIELDS = {
            ContractFields.expiriesKey
        };
        public ListSection(int index, JSONObject json) {
            super(index);
            decodeAll(json, SECTION_FIELDS);
        }

        /**
         * Not cached, so each call returns a new list, but it holds the same ComboGroup instances
         * because each Category caches its own result.
         */
        public List<ComboGroup> build() {
            List<ComboGroup> portfolio = new ArrayList<>();
            for (Category section : getItems())
                portfolio.add(section.build());
            return portfolio;
        }

        public List<Category> items;
        public final List<Category> getItems() {
            if (items == null)
                items = new ArrayList<>();
            return items;
        }

        @Override
        public void addObject(MessageField.ArrayField field, JSONObject json) {
            if (field == ContractFields.expiriesKey) {
                Category item = new Category(1, json);
                getItems().add(item);
            } else {
                super.addObject(field, json);
            }
        }
    }

    /**
     * Every section is created with DEFAULT_VALUE as its type, and its subtype is reported as that
     * same type.
     */
    public static abstract class BaseSection extends Message2 {
        public BaseSection(int index) {
            super(DEFAULT_VALUE, index, false);
        }

        @Override
        public MessageTypeKey getSubtype() {
            return getType();
        }
    }

    /**
     * Type key shared by all section classes through BaseSection's constructor.
     */
    public static final MessageTypeKey DEFAULT_VALUE = new MessageTypeKey() {
        @Override
        public int fixValue() {
            return 32;
        }

        @Override
        public String jsonValue() {
            return "A";
        }
    };


}
