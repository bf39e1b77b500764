/*
 * A concrete PersistentStringMap that adds nothing to what it inherits.
 */
package atws.shared.persistent;

public class DefaultPersistentStorage extends PersistentStringMap {

}
