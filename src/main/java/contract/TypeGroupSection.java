/*
 * Parses one section of a contract reply. The name, display name, type, description and three
 * value lists come from tags on the parsed root, and each record split out at the PRECISION tag
 * becomes a ContractDescription in items. parseValues turns an RS-separated string into a
 * ValuesWithDefault and marks the entry suffixed ";true" as the default;
 * ContractInfo.getFilterValues reuses it.
 */
package contract;

import app.contract3.ContractDescription;

import app.message.FixFieldMap;
import app.message.FixParser;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.List;

import utils.VectorList;

import static com.connection.fix.FixUtils.RS_STRING;
import static common.BaseUtils.isEmpty;
import static app.text.tags.FixTags.DESCRIPTION_TAG;
import static app.text.tags.FixTags.DISPLAY_NAME_TAG;
import static app.text.tags.FixTags.NAME_TAG;
import static app.text.tags.FixTags.SECONDARY_VALUES_TAG;
import static app.text.tags.FixTags.TERTIARY_VALUES_TAG;
import static app.text.tags.FixTags.TYPE_TAG;
import static app.text.tags.FixTags.VALUES_TAG;
import static utils.CommonUtils2.equalsIgnoreCaseNullable;
import static utils.CommonUtils2.isEmptyCollection;
import static utils.CommonUtils2.logErrorMessage;
import static utils.StringUtils.split;

public class TypeGroupSection {

	public final String name;

	public final String displayName;

	public final String type;

	/**
	 * May be null, because parseValues returns null for an empty tag; the same holds for
	 * secondaryValues and tertiaryValues.
	 */
	public final ValuesWithDefault<String> values;

	public final ValuesWithDefault<String> secondaryValues;

	public final ValuesWithDefault<String> tertiaryValues;

	public final String description;

	public final VectorList items = new VectorList();

	public TypeGroupSection(MessageProxy message) {
		FixFieldMap root = message.getParsedMessage();

		this.name = NAME_TAG.readValue(root);

		this.displayName = DISPLAY_NAME_TAG.readValue(root);

		this.type = TYPE_TAG.readValue(root);

		this.values = parseValues(VALUES_TAG.readValue(root));
		this.secondaryValues = parseValues(SECONDARY_VALUES_TAG.readValue(root));
		this.tertiaryValues = parseValues(TERTIARY_VALUES_TAG.readValue(root));

		this.description = DESCRIPTION_TAG.readValue(root);

		// Splits the raw message at each occurrence of the tag in tagIds, and each piece's fields
		// form one item.
		VectorList results = FixParser.parseByTags(tagIds, message.getMessage());
		for (int i = 0, len = results.size(); i < len; i++) {
			FixFieldMap item = (FixFieldMap)results.get(i);
			items.add(new ContractDescription(item));
		}
	}

	public static class ValuesWithDefault<T> {

		public final List<T> values;
		public final T defaultValue;

		public ValuesWithDefault(List<T> values) {
			this(values, null);
		}

		/**
		 * Copies the values into a fresh ArrayList, so this instance keeps its own list.
		 */
		public ValuesWithDefault(List<T> values, T defaultValue) {
			this.values = new ArrayList<T>();
			this.values.addAll(values);
			this.defaultValue = defaultValue;
		}

		public T getDefaultValue() {
			return defaultValue;
		}

		public List<T> getValues() {
			return values;
		}
	}

	/* Values are separated by RS; a value followed by ";true" is the default one */
	public static ValuesWithDefault<String> parseValues(String str) {
		// Example: "A;true" RS "B" gives [A, B] with default A. A second ";true", or any other
		// modifier, is logged and ignored, but its value is still listed. Empty input returns null
		// rather than an empty instance.
		if (isEmpty(str))
			return null;

		List<String> values = new ArrayList<String>(2);

		String defaultValue = null;
		for (String one : split(str, RS_STRING)) {
			List<String> parts = split(one, ";");
			if (!isEmptyCollection(parts)) {
				String value = parts.get(0);
				values.add(value);

				if (parts.size() > 1) {
					if (defaultValue == null) {
						if (equalsIgnoreCaseNullable(parts.get(1), "true")) {
							defaultValue = value;
						} else {
							logErrorMessage(String.format("TypeGroupSection.parseStringValues: default value modifier" +
									" '%s' is unexpected in '%s'", parts.get(1), str));
						}
					} else {
						logErrorMessage(String.format("TypeGroupSection.parseStringValues: more than one default values in '%s'", str));
					}
				}
			}
		}

		return new ValuesWithDefault<String>(values, defaultValue);
	}

	public final static int tagIds[] = { FixTags.PRECISION_TAG.getId() };

	public VectorList getItems() {
		return items;
	}

	public ValuesWithDefault<String> getValues() {
		return values;
	}

	/**
	 * Needs at least one item; requestMassContracts calls it only when getItemCount is 1.
	 */
	public ContractDescription getFirstItem() {
		return (ContractDescription)items.get(0);
	}

	public String getDescription() {
		return description;
	}

	public int getItemCount() {
		return items.size();
	}

	public ValuesWithDefault<String> getTertiaryValues() {
		return tertiaryValues;
	}

	public ValuesWithDefault<String> getSecondaryValues() {
		return secondaryValues;
	}
}
