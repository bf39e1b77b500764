/*
 * Describes one row of a page configuration menu: its type, label, callbacks, payload and display
 * flags. The nested PageConfigType picks the row layout (plain or bottom sheet) and answers
 * whether the row acts as an action, checkbox or switch and whether tapping it should dismiss the
 * menu. Separator and CUSTOM rows have dedicated constructors; every other constructor chains into
 * the eleven-argument one, which sets the fields and replaces an empty id. Fields fixed at
 * construction are final, while selection, checked state, label, badge, summary, tint and gravity
 * stay mutable through setters.
 */
package atws.shared.activity.configmenu;

import android.view.Gravity;
import android.view.View;

import app.ids.LayoutIds2;

import app.resources.AndroidResources;


import utils.CommonUtils2;

public class PageConfigContext<T> {

    public final String pageName;
    public final PageConfigType type;
    public final Runnable action;
    /**
     * The payload is mutable, unlike the callbacks and type, so a row can be reused with new data
     * via setData().
     */
    public T data;
    public final boolean visible;
    public Integer summaryResId;
    public boolean enabled;
    public final boolean highlighted;
    public final boolean dividerAbove;
    public boolean keepOpen;
    public boolean selected;
    public boolean checked;
    /** Whether a separator shows its divider line. */
    public boolean dividerVisible;
    /** Whether a separator adds extra vertical space around its line. */
    public boolean extraSpacing;
    public Integer badge = null;
    /**
     * Kept apart from action; hasClickAction() reports whether one was supplied, and most
     * constructors pass null.
     */
    public final Runnable clickAction;
    public String label;
    public final String itemId;
    public final int iconSize;
    /**
     * Rows start aligned to the start edge until setGravity() changes it.
     */
    public int gravity = Gravity.START;
    public final ItemBinder clickHandler;
    public Integer tintColor = null;

    /**
     * Every constant except SEPARATOR, FEEDBACK and CUSTOM uses the shared item layout in both the
     * dialog and the bottom sheet.
     */
    public enum PageConfigType {
        ACTION,
        ACTION_DO_NOT_DISMISS,
        TEXT_FIELD,
        CHECK_BOX,
        CHECK_BOX_DISMISS,
        SWITCH,
        SWITCH_PRIVACY,
        SWITCH_DISMISS,
        SEPARATOR {
            @Override
            public int layoutResId() {
                return LayoutIds2.page_config_separator;
            }
        },
        FEEDBACK {
            @Override
            public int layoutResId() {
                return LayoutIds2.page_config_feedback;
            }
            @Override
            public int bottomSheetLayoutResId() {
                return LayoutIds2.page_config_feedback_bottom_sheet;
            }
        },
        CUSTOM {
            @Override
            public int layoutResId() {
                return LayoutIds2.page_config_custom;
            }
            @Override
            public int bottomSheetLayoutResId() {
                return LayoutIds2.page_config_custom;
            }
        },
        ;

        /**
         * Shared by every constant; only constants that override layoutResId() get a different
         * layout.
         */
        private final int m_layoutResId = LayoutIds2.page_config_item;

        public int layoutResId() { return m_layoutResId; }

        /**
         * Falls back to layoutResId(), so SEPARATOR uses its separator layout in both places,
         * while FEEDBACK has its own bottom-sheet layout.
         */
        public int bottomSheetLayoutResId() { return layoutResId(); }

        /**
         * TEXT_FIELD counts as an action here, alongside ACTION and ACTION_DO_NOT_DISMISS.
         */
        public boolean isAction() {
            return this == ACTION || this == ACTION_DO_NOT_DISMISS || this == TEXT_FIELD;
        }

        public boolean isCheckbox() {
            return this == CHECK_BOX || this == CHECK_BOX_DISMISS;
        }

        public boolean isSwitch() {
            return this == SWITCH || this == SWITCH_DISMISS || this == SWITCH_PRIVACY;
        }

        /**
         * False for ACTION_DO_NOT_DISMISS, CHECK_BOX, SWITCH, SWITCH_PRIVACY, SEPARATOR, FEEDBACK
         * and CUSTOM, so those leave the menu open after a tap.
         */
        public boolean dismiss() {
            return this == ACTION || this == TEXT_FIELD || this == CHECK_BOX_DISMISS || this == SWITCH_DISMISS;
        }
    }
    
    /**
     * Callback that receives the inflated row view and its host; only the CUSTOM constructor
     * stores a non-null binder.
     */
    public interface ItemBinder {
        void bind(View view, ConfigMenuHost host);
    }

    public String getPageName() {
        return pageName;
    }

    public Integer getTintColor() {
        return tintColor;
    }

    public void setTintColor(Integer tintColor) {
        this.tintColor = tintColor;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Accepts only SEPARATOR and throws IllegalArgumentException for any other type;
     * dividerVisible and extraSpacing start false and must be set afterwards through their
     * setters.
     */
    public PageConfigContext(PageConfigType type) {
        if (type != PageConfigType.SEPARATOR) {
            throw new IllegalArgumentException("Use this constructor only for separator menu item");
        }
        pageName = null;
        this.type = type;
        action = null;
        data = null;
        visible = true;
        clickAction = null;
        // Every separator gets the same fixed id, so separators cannot be told apart by itemId.
        itemId = "Separator";
        summaryResId = null;
        enabled = true;
        highlighted = false;
        dividerAbove = false;
        iconSize = 0;
        clickHandler = null;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public boolean isKeepOpen() {
        return keepOpen;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Runnable getAction() {
        return action;
    }

    public PageConfigType getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getIconSize() {
        return iconSize;
    }

    public ItemBinder getClickHandler() {
        return clickHandler;
    }

    public boolean isVisible() {
        return visible;
    }

    public Integer getBadge() {
        return badge;
    }

    public boolean hasClickAction() {
        return clickAction != null;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    public void setExtraSpacing(boolean extraSpacing) {
        this.extraSpacing = extraSpacing;
    }

    public boolean isDividerAbove() {
        return dividerAbove;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public Integer getSummaryResId() {
        return summaryResId;
    }

    public void setSummaryResId(Integer summaryResId) {
        this.summaryResId = summaryResId;
    }

    public Runnable getClickAction() {
        return clickAction;
    }

    public void setBadge(Integer badge) {
        this.badge = badge;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getItemId() {
        return itemId;
    }

    /**
     * Used for CUSTOM items.
     */
    public PageConfigContext(int iconSize, ItemBinder clickHandler, String itemId) {
        // Fixes the type to CUSTOM and leaves name, action and payload null, so the row's content
        // and behaviour come entirely from the ItemBinder.
        pageName = null;
        type = PageConfigType.CUSTOM;
        action = null;
        data = null;
        visible = true;
        clickAction = null;
        this.itemId = itemId;
        summaryResId = null;
        enabled = true;
        highlighted = false;
        dividerAbove = false;
        this.iconSize = iconSize;
        this.clickHandler = clickHandler;
    }

    /**
     * Resolves the label from a string resource once, at construction, through AndroidResources;
     * later resource changes do not update it.
     */
    public PageConfigContext(int pageNameId, PageConfigType type, Runnable action, T data, String itemId, Integer summaryResId) {
        this(AndroidResources.getString(pageNameId), type, action, data, true, itemId, null, summaryResId);
    }

    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, String itemId) {
        this(pageName, type, action, data, true, itemId, null);
    }

    /**
     * Passes no click action and no summary, and keeps the row visible and enabled, only setting
     * the highlight and divider flags.
     */
    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, String itemId, boolean highlighted, boolean dividerAbove) {
        this(pageName, type, action, data, true, itemId, null, null, true, highlighted, dividerAbove);
    }

    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, String itemId, Integer summaryResId) {
        this(pageName, type, action, data, true, itemId, null, summaryResId);
    }

    /**
     * The one short form that lets the caller choose both visibility and enabled state; highlight
     * and divider are off.
     */
    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, boolean visible, String itemId, Integer summaryResId, boolean enabled) {
        this(pageName, type, action, data, visible, itemId, null, summaryResId, enabled, false, false);
    }

    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, String itemId, Runnable clickAction) {
        this(pageName, type, action, data, true, itemId, clickAction);
    }

    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, boolean visible, String itemId) {
        this(pageName, type, action, data, visible, itemId, null);
    }

    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, boolean visible, String itemId, Runnable clickAction) {
        this(pageName, type, action, data, visible, itemId, clickAction, null, true, false, false);
    }

    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, boolean visible, String itemId, Runnable clickAction, Integer summaryResId) {
        this(pageName, type, action, data, visible, itemId, clickAction, summaryResId, true, false, false);
    }

    /**
     * Every constructor except the separator and CUSTOM ones ends here, so iconSize is always 0
     * and clickHandler always null for these rows.
     */
    public PageConfigContext(String pageName, PageConfigType type, Runnable action, T data, boolean visible, String itemId, Runnable clickAction, Integer summaryResId, boolean enabled, boolean highlighted, boolean dividerAbove) {
        this.pageName = pageName;
        this.type = type;
        this.action = action;
        this.data = data;
        this.visible = visible;
        this.clickAction = clickAction;
        // An id that CommonUtils2.isEmptyText rejects is logged with the page name and replaced by
        // the literal "NULL", so such rows all share one id.
        if (CommonUtils2.isEmptyText(itemId)) {
            CommonUtils2.logWarning("Trying to create PageConfigContext in " + pageName + " with no id!");
            this.itemId = "NULL";
        } else {
            this.itemId = itemId;
        }
        this.summaryResId = summaryResId;
        this.enabled = enabled;
        this.highlighted = highlighted;
        this.dividerAbove = dividerAbove;
        this.iconSize = 0;
        this.clickHandler = null;
    }
}
