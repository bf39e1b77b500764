/*
 * Describes an item by title and subtitle, matches objects, and refreshes itself.
 */
package portfoliodata;

public interface Descriptor {
    String getTitle();
    
    String getSubtitle();
    
    boolean matches(Object object);
    
    void refresh();
}
