/*
 * Row data for one contract (view type 2): a ComboLeg that supplies the row's texts, start and end
 * dates built from epoch-millisecond values, and a selected flag that ChainAdapter toggles and
 * restoreSelection reads back.
 */
package app.clicks;

import combo.ComboLeg;

import java.util.Date;

public class ContractItem extends ListItem {
    public ComboLeg data;
    public Date startDate, endDate;
    public boolean selected = false;

    public ContractItem(ComboLeg contractData, long dateStart, long dateEnd) {
        super(2);
        data = contractData;
        startDate = new Date(dateStart);
        endDate = new Date(dateEnd);
    }
    
    public Date getEndDate() {
        return endDate;
    }
    
    public String getTitle() {
        return data.getConid();
    }
    
    public Date getStartDate() {
        return startDate;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public String getSubtitle() {
        return data.getLDesc();
    }
    
    public String getDetail() {
        return data.getRDesc();
    }
    
    public String getNote() {
        return data.getStrategy();
    }
}
