/*
 * Contract for list items that report a type (regular, header or reset-to-default, each with a
 * fixed int id) and a string id.
 */
package atws.shared.ui.manageitems;

public interface IManageableItem {

    public enum ManageableItemType {
        REGULAR(0),
        HEADER(1),
        RESET_TO_DEFAULT(2);

        private final int id;

        ManageableItemType(int id) {
            this.id = id;
        }

        public final int getId() {
            return id;
        }
    }

    ManageableItemType getItemType();

    String getId();
}
