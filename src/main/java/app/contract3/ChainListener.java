/*
 * Receives either a parsed ContractResultList or an error text.
 */
package app.contract3;

public interface ChainListener {

    public void onResult(ContractResultList result);

    public void onError(String msg);
}
