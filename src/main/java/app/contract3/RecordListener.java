/*
 * Receives the contract details of one record, or an error text.
 */
package app.contract3;

public interface RecordListener {

    public void onRecord(ContractDetails contractDetails);

    public void onError(String msg);
}
