/*
 * Pairs a display name with a FIX tag description and adds itself to OrderFields.registry as it is
 * constructed.
 */
package orders;

import app.text.tags.FixTags;
import utils.ServiceWrapper;

public class OrderField extends ServiceWrapper {
  public OrderField(String name, FixTags.FixTagDescription base) {
    super(name, base);
    OrderFields.register(this);
  }
}
