/*
 * Base row type that carries the view type adapters use to pick a holder and a binding.
 */
package app.clicks;

public class ListItem {
	public int viewType;
    
    public ListItem(int type) {
        viewType = type;
    }
    
    public int getViewType() {
        return viewType;
    }
    
    public void setViewType(int type) {
        viewType = type;
    }
}
