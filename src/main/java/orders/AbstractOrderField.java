/*
 * Pairs a name with a tag description, registers each instance with OrderFields3 when constructed,
 * and leaves building the tag value from an OrderRequest2 to subclasses.
 */
package orders;

import app.text.tags.FixTag;
import app.text.tags.FixTags;

public abstract class AbstractOrderField {

	public final String name;
	public final FixTags.FixTagDescription field;

	public AbstractOrderField(String name, FixTags.FixTagDescription field) {
		this.name = name;
		this.field = field;
		OrderFields3.registerField(this);
	}

	public FixTags.FixTagDescription getField() {
		return field;
	}

	public abstract FixTag createValue(OrderRequest2 order);
}
