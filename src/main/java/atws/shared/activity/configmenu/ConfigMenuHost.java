/*
 * Default hooks for a screen that offers a page configuration menu: by default no items,
 * bottom-sheet support unless AllowedFeatures.isImpact() holds, and a no-op dismiss.
 */
package atws.shared.activity.configmenu;

import atws.shared.persistent.PersistentSettings;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

public interface ConfigMenuHost {

    default List<PageConfigContext<?>> configItemsList() {
        return new ArrayList<>();
    }

    default boolean supportsBottomSheetConfigMenu() {
        return !AllowedFeatures.isImpact();
    }

    default void dismissPageConfigurationDialog() { }

    default boolean configItemsPresent() {
        // Also true with an empty host list when PersistentSettings reports config options;
        // configItemsList() is called fresh on each check.
        return CommonUtils2.isNotEmptyCollection(configItemsList()) || PersistentSettings.instance.hasConfigOptions();
    }
}
