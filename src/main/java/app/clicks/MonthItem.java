/*
 * Data for one month cell (view type 1): a ComboContract that supplies the description, a date
 * built by reading the contract id's long value as epoch milliseconds, the month's contracts and
 * optional extra contracts, and the selected and expanded flags that ChainAdapter sets.
 */
package app.clicks;

import combo.ComboContract;

import java.util.ArrayList;
import java.util.Date;

public class MonthItem extends ListItem {
    public ComboContract data;
    public Date date;
    /**
     * extraContracts may be null; ChainAdapter treats null and empty alike by adding a hidden
     * expander.
     */
    public ArrayList<ContractItem> contracts, extraContracts;
    public boolean selected = false;
    /**
     * Marks the month whose contract is selected, not the month whose contracts are merely shown.
     */
    public boolean expanded = false;

    public MonthItem(ComboContract monthData, ArrayList<ContractItem> contractsList, ArrayList<ContractItem> extraList) {
        super(1);
        data = monthData;
        date = new Date(data.getConid().longValue());
        contracts = contractsList;
        extraContracts = extraList;
    }
    
    public String getTitle() {
        return data.getDescription();
    }
    
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    
    public boolean isExpanded() {
        return this.expanded;
    }
    
    public Date getDate() {
        return date;
    }
    
    public ArrayList<ContractItem> getExtraContracts() {
        return extraContracts;
    }
    
    public ArrayList<ContractItem> getContracts() {
        return contracts;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public boolean isSelected() {
        return selected;
    }
}
