package rows;

import model.RowListFactory;

/**
 * Holds the factory that makes the tables' row lists; null keeps the default lists
 * (see BaseTwsPlatform.installRowsHolder).
 */
public class RowsHolder {
    private static volatile RowListFactory.Creator s_factory;

    public static void setFactory(RowListFactory.Creator factory) {
        s_factory = factory;
    }
}
