package app.sorting;

import app.model.BaseRow;
import app.model.RowList;
import common.BaseUtils;

import utils.ListFilter;
import utils.OrderInfo;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Orders rows so that child orders follow their parent chain; rows must be OrderInfo instances.
 */
public class OrderChainComparator<RowType extends BaseRow> implements Comparator<RowType> {

    /**
     * Built lazily on the first compare from rows; rows changed later are not reindexed.
     */
    public Hashtable<Long, OrderInfo> ordersById;
    public final List<RowType> rows;

    public OrderChainComparator(List<RowType> rowsL) {
        rows = rowsL;
    }

    /**
     * Builds for every order the chain of its parent order ids, immediate parent first,
     * and stores it together with the order state.
     */
    public static void buildParentChains(Hashtable<Long, OrderInfo> aOrders) {
        if (aOrders == null) {
            return;
        }
        RowList aOrderChain = new RowList(10);
        Enumeration<Long> ee = aOrders.keys();
        while (ee.hasMoreElements()) {
            OrderInfo aO = aOrders.get(ee.nextElement());

            // Reset first so that orders without a parent keep state 0 and no stale chain.
            aO.setState(OrderChainComparator.s_NoParentID);
            aO.setOrderIds(null);
            aOrderChain.removeAllElements();

            // Walks up until a parent is missing from the map; a cycle in parent ids would never
            // end.
            for (Long parentID = aO.getParentOrderId(); parentID != null; ) {
                aOrderChain.add(parentID);
                OrderInfo parent = aOrders.get(parentID);
                parentID = parent == null ? null : parent.getParentOrderId();
            }

            if (aOrderChain.size() > 0) {
                Long aIds[] = new Long[aOrderChain.size()];
                aOrderChain.toArray(aIds);
                aO.setOrderIds(aIds);

                // The last id is the topmost parent; if it exists in the map the state is the
                // chain length, otherwise one less. For example, a chain of three ids whose top is
                // present gives 3, capped to 2.
                int aMinimum = aIds.length - 1;
                OrderInfo parentEx = aOrders.get(aIds[aIds.length - 1]);
                aMinimum = parentEx == null ? aMinimum : aIds.length;

                // the state is capped at 2
                aO.setState(Math.min(2, aMinimum));
            }
        }
    }

    @Override
    public int compare(BaseRow row1, BaseRow row2) {

        if (ordersById == null) {
            buildIndex();
        }

        OrderInfo oL = (OrderInfo) row1;
        OrderInfo oN = (OrderInfo) row2;

        // The order ids of both rows are compared here, not the rows themselves.
        if (BaseUtils.equalObjects(oL.orderId(), oN.orderId())) {
            return 0; // Identical...
        }

        if (BaseUtils.equalObjects(oL.getParentOrderId(), oN.getParentOrderId())) {
            // We have 2 orders that have the same parent id. Sort them by time.
            return compareByTime(oL, oN);
        }

        // Exactly one order is active: if the inactive one is an ancestor of the active one, the
        // ancestor sorts first.
        if (oL.isActive() ^ oN.isActive()) {
            OrderInfo oI, oE; // inactive and existed
            oI = oL.isActive() ? oN : oL;
            oE = oL.isActive() ? oL : oN;

            Long aArr[] = oE.getOrderIds();
            int i = ListFilter.indexOfValue(aArr, oI.orderId());
            if (i > -1) {
                return oL.isActive() ? 1 : -1;
            }

            // Otherwise the active side is replaced by its topmost existing parent and compared by
            // time with the inactive order.
            OrderInfo oE2 = findExistingParent(oE); // topmost existing parent of the active order

            if (oI != oL) {
                oL = oE2;
            }

            if (oI != oN) {
                oN = oE2;
            }
            return compareByTime(oL, oN);
        }

        // Both inactive: treated as equal.
        if (!oL.isActive() || !oN.isActive()) {
            return 0;
        }

        // Both orders are active: find the common parent id in their chains
        OrderInfo aAh; // oL's order just below the common parent
        OrderInfo aAm; // oN's order just below the common parent
        int aAhI = -1; // index of the common parent in the longer chain
        int aAmI = -1; // index of the common parent in the shorter chain
        {
            Long aArrL[] = oL.getOrderIds();
            Long aArrN[] = oN.getOrderIds();

            // One order has no parent: it sorts first if it is an ancestor of the other.
            if (aArrL == null || aArrN == null) {
                Long aArrP[] = aArrL == null ? aArrN : aArrL;
                OrderInfo oTop = aArrL == null ? oL : oN;
                if (ListFilter.indexOfValue(aArrP, oTop.orderId()) > -1) {
                    return aArrL == null ? -1 : 1;
                }
                return compareByTime(findExistingParent(oL), findExistingParent(oN));
            }

            Long aAhV[] = aArrL.length >= aArrN.length ? aArrL : aArrN;
            Long aAmV[] = aAhV == aArrL ? aArrN : aArrL;

            // Finds the first id of the shorter chain that also occurs in the longer one, which is
            // the closest common ancestor.
            for (int i = 0; i < aAmV.length; i++)  // Longer or equal lengths here
            {
                aAhI = ListFilter.indexOfValue(aAhV, aAmV[i]);
                if (aAhI > -1) {
                    aAmI = i;
                    break;
                }
                aAhI = aAmV.length == (i + 1) ? -1 : aAhI;
            }

            if (aAhI <= -1) {
                return compareByTime(findExistingParent(oL), findExistingParent(oN));
            }

            Long oAh;
            Long oAm;

            // The entry just below the common ancestor, or the order itself when the ancestor is
            // its immediate parent.
            oAh = aAhI - 1 > -1 ? aAhV[aAhI - 1] : aAhV == aArrL ? oL.orderId() : oN.orderId();
            oAm = aAmI - 1 > -1 ? aAmV[aAmI - 1] : aAmV == aArrL ? oL.orderId() : oN.orderId();

            aAh = oL.getOrderIds() == aAmV ? ordersById.get(oAm) : ordersById.get(oAh);
            aAm = oN.getOrderIds() == aAmV ? ordersById.get(oAm) : ordersById.get(oAh);

            if (aAm != aAh) {
                return compareByTime(aAh, aAm);
            }

            // Same branch below the ancestor: the deeper order sorts after the shallower one.
            return aArrL.length > aArrN.length ? 1 : -1;
        }
    }

    /**
     * Despite the names, getConid values are compared, then order ids as a tie-break; the larger
     * value sorts first.
     */
    public int compareByTime(OrderInfo orderInfo1, OrderInfo orderInfo2) {
        long conidTime1 = orderInfo1.getConid() == null ? 0 : orderInfo1.getConid();
        long conidTime2 = orderInfo2.getConid() == null ? 0 : orderInfo2.getConid();

        if (conidTime1 == conidTime2) {
            conidTime1 = orderInfo1.orderId();
            conidTime2 = orderInfo2.orderId();
        }

        int retVal;
        if (conidTime1 == conidTime2) {
            retVal = 0;
        } else {
            retVal = (conidTime1 < conidTime2) ? 1 : -1;
        }
        return retVal;
    }

    /**
     * Returns the topmost parent order present in the index, or the order itself if there is none.
     */
    public final OrderInfo findExistingParent(OrderInfo aO) {
        Long aArr[] = aO.getOrderIds();
        if (aArr == null) {
            return aO; // order has no parent order(s)
        }
        OrderInfo aP = null;

        // Scans from the top of the chain, so the highest ancestor present in the index wins.
        for (int i = aArr.length - 1; i > -1; i--) // backward
        {
            aP = ordersById.get(aArr[i]);
            aO = aP == null ? aO : aP;

            if (aP != null) {
                break;
            }
        }
        return aO;
    }

    private static final int s_NoParentID = 0;   // Orders has no parent IDs

    public final void buildIndex() {
        int size = rows.size();

        ordersById = new Hashtable<>(size);
        // A duplicate order id keeps the last row with that id.
        for (int i = 0; i < rows.size(); i++) {
            OrderInfo orderInfo = (OrderInfo) rows.get(i);
            ordersById.put(orderInfo.orderId(), orderInfo);
        }

        buildParentChains(ordersById);
    }
}
