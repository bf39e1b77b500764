package atws.activity.account;

public interface IRibbonElement
{
    RibbonElementType getElementType();
    
    /**
     * Each type carries a fixed numeric id, 0 to 2; the ids are separate from ordinal order and
     * must stay unique.
     */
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
