package orders;

import java.util.ArrayList;

/**
 * The order types that the order rules allow, in the order the server lists them.
 */
public class ContactUsFetcher extends ArrayList<OrderType> {

    /** The allowed order type of the token; null where the rules don't allow it. */
    public OrderType findByToken(OrderTypeToken token) {
        for (OrderType type : this) {
            if (type.getToken().equals(token)) {
                return type;
            }
        }
        return null;
    }
}
