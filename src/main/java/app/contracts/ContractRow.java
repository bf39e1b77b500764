/*
 * Immutable table row that pairs one carbon transaction with a CarbonLibrary value kept as
 * pageType; both are set once in the constructor and exposed through public final fields and
 * matching getters.
 */
package app.contracts;

import atws.shared.ui.table.ExpanderRowData;

import carbon.CarbonOffsetModels;
import app.model.BaseRow;
import portfoliodata.ItemInfo;

public final class ContractRow extends BaseRow<ExpanderRowData, ItemInfo> {
   public final CarbonOffsetModels.CarbonTransaction contract;
   public final CarbonOffsetModels.CarbonLibrary pageType;

   public ContractRow(CarbonOffsetModels.CarbonTransaction contract, CarbonOffsetModels.CarbonLibrary pageType) {
      this.contract = contract;
      this.pageType = pageType;
   }

   public final CarbonOffsetModels.CarbonTransaction getContract() {
      return this.contract;
   }

   public final CarbonOffsetModels.CarbonLibrary getPageType() {
      return this.pageType;
   }
}
