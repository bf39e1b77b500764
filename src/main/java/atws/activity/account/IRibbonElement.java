/*
 * Lets ribbon elements report their kind, and gives each kind a fixed integer id from 0 to 2, read
 * through getId().
 */
package atws.activity.account;

public interface IRibbonElement
{
    RibbonElementType getElementType();
    
    public enum RibbonElementType
    {
        REGULAR(0), 
        NLV_AND_PNL_METRICS(1), 
        FUNDS_ON_HOLD(2);
        
        private final int id;
        
        private RibbonElementType(final int id) {
            this.id = id;
        }
        
        public final int getId() {
            return this.id;
        }
    }
}
