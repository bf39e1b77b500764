/*
 * Contract for storing and looking up color values keyed by integer attribute identifiers.
 */
package atws.shared.util;

public interface ColorCache {

    void saveColorToCache(int attr, int resourceId);

    Integer getColorFromCache(int textColor);
}
