package atws.activity.contractdetails;

/**
 * A host screen that can open the delivery intent screen for the record it shows.
 */
public interface DeliveryCapableActivity extends ChildNavigationHost {
}
