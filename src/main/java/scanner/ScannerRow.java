/*
 * Turns one scan result into a selectable list row whose quote item is built from the result's
 * contract, descriptions and contract details; the contract and its key are read back from that
 * item.
 */
package scanner;

import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.model.DisplayItem;
import app.store.ScanResult;
import contract.item.QuotePersistentItem;

public class ScannerRow extends DisplayItem {
   public ScannerRow(ScanResult result) {
      super(buildSubscription(result));
      this.setRecordInfo(result);
   }

   /**
    * details must be non-null, since several builder fields, including underlying, company name
    * and trading class, are read from it.
    */
   public static QuotePersistentItem buildSubscription(ScanResult result) {
      ContractDetails details = result.getContractDetails();
      return (new QuotePersistentItem.Builder(result.getContract())).setUnderlying(details.getUnderlying2()).setCompanyName(details.getUnderlying()).setSecType(result.getSecType()).setCurrency(result.getCurrency()).setTradingClass(details.getUnderlying2()).setDescriptions(result.getDescription1(), result.getDescription2(), result.getDescription3(), result.getDescription4()).setExpiryText(details.getListingExchange()).setAltLabel(result.getAltLabel()).build();
   }

   @Override
   public String getContractKey() {
      ComboContract contract = this.getContract();
      String key;
      if (contract != null) {
         key = contract.getUniqueKey();
      } else {
         key = "";
      }

      return key;
   }

   @Override
   public ComboContract getContract() {
      // The contract comes from the source item only when it has a security type; with no source
      // or no type the result is null, and getContractKey then returns an empty key.
      QuotePersistentItem source = this.getSource();
      ComboContract contract = null;
      if (source != null) {
         contract = null;
         if (source.hasSecType()) {
            contract = source.getConIdExRef();
         }
      }

      return contract;
   }

   @Override
   public ComboContract getExtra() {
      return this.getContract();
   }

   @Override
   public boolean isSelectable() {
      return true;
   }
}
