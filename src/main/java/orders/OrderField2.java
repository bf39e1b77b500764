/*
 * Binds a column name to a tag description and adds itself to OrderFields2.COLUMNS on
 * construction. createValue parses a raw string into a tag through that description.
 */
package orders;

import app.text.tags.FixTag;
import app.text.tags.FixTags;

public class OrderField2 {

    public final String        name;
    public final FixTags.FixTagDescription field;

    public OrderField2(String name, FixTags.FixTagDescription field) {
        this.name = name;
        this.field = field;
        OrderFields2.addColumn(this);
    }

    public int getId() {
        return field.getId();
    }

    public FixTag createValue(String value) {
        return field.parseValue(value);
    }

}
