/*
 * Receives two vector lists together, or an error text.
 */
package app.contract3;

import utils.VectorList;

public interface PairListener {

    public void onPair(VectorList c, VectorList cs);

    public void onError(String msg);
}
