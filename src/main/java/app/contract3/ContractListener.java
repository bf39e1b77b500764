/*
 * Receives each parsed type group section, or an error text.
 */
package app.contract3;

import contract.TypeGroupSection;

public interface ContractListener {

    public void onGroup(TypeGroupSection tg);

    public void onError(String msg);
}
