/*
 * Declares one no-argument callback, invalidateMeasureCache, for implementers to handle.
 */
package atws.shared.ui.component;

public interface MeasureCacheOwner {

    void invalidateMeasureCache();
}
