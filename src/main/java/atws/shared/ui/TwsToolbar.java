/*
 * Custom view group that gives each child a role from its layout params, creates default views for
 * the roles its style turns on, and measures and lays the children out. Roles are navigation,
 * title, tool items, notification, search, privacy toggle, feedback, FAQ and options menu. Each
 * onMeasure clears the cached role fields and reassigns them from the current children, so views
 * added or removed between passes are picked up. Duplicates for a role are recorded during that
 * scan and removed at the start of the next onLayout. onLayout fills a shrinking rectangle from
 * both edges: fixed buttons first, then as many tool items as fit, then the title. Setters for
 * tint, title and navigation type fetch the role views lazily and may trigger a rescan.
 */
package atws.shared.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ImageViewCompat;

import atws.activity.base.AsyncActivityHost;
import atws.shared.app.FyiCounterHandler;
import atws.shared.app.PromptHost;
import atws.shared.fyi.FyiUnreadCounterMgr;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;
import common.Logger;

import control.AllowedFeatures;
import control.Control;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.DrawableIds;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.StyleIds;
import app.ids.StyleableIds;
import app.ids.ViewIds;

import app.locale.LocalizedStrings;

import app.navigation.AppPlatformHolder;

import app.push2.PushMessageHandler;

import app.remote.CqeManager;

import app.resources.AndroidResources;

import utils.Optional2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TwsToolbar extends ViewGroup {

    /**
     * Shared logger, returned by getLogger and also used by the static LayoutParams constructor.
     */
    public static final Logger LOG = new utils.Logger("TwsToolbar");
    /**
     * Scratch rectangles reused by every layout call: tempRect holds a child's slot, and
     * gravityRect receives the spot that Gravity.apply chooses inside that slot.
     */
    public final Rect tempRect = new Rect();
    public final Rect gravityRect = new Rect();
    /**
     * Listeners told when the navigation type changes; it is a HashSet, so adding the same
     * listener twice keeps one entry.
     */
    public final Set<NavDrawableListener> navDrawableListeners = new HashSet<>();
    /**
     * Band used for the title when titleCentered is set; see onLayout.
     */
    public final Rect titleLayoutRect = new Rect();
    /**
     * Children with the TOOL role, kept in reverse child order because assignChildrenRoles walks
     * the children from last to first; rebuilt on every measure.
     */
    public final ArrayList<View> toolItems = new ArrayList<>(2);
    public boolean showTitle;
    public boolean showNotification;
    public boolean showPrivacyToggle;
    public boolean showFeedback;
    public boolean showFaq;
    public boolean showOptionsMenu;
    public boolean titleCentered, titleFirst;
    /**
     * widthUsed, heightUsed and maxChildHeight accumulate across the measure helpers during one
     * onMeasure and are reset at its start; heightUsed stays 0, so each child may use the full
     * height.
     */
    public int widthUsed;
    public int heightUsed;
    public int maxChildHeight;
    public int faqWidth;
    public int notificationHeight;
    public int iconSize;
    /**
     * When true, the impact account icon always takes its badge variant; see getNavIconResource.
     */
    public boolean compact;
    /**
     * Decides whether a default search view is created and where it goes: NORMAL sits with the
     * buttons, and MINI follows the title.
     */
    public SearchDefault searchMode;
    /**
     * Null when the style gives neither an icon tint nor a title colour; created views are only
     * tinted when it is set.
     */
    public Integer iconTintColor;
    public Integer titleColor;
    public View titleView;
    public View notificationView;
    public View searchView;
    /**
     * defaultNavDrawable keeps the styled value, while navigationType is the current one, which
     * setNavigationType changes and createNavigationView reads.
     */
    public NavDefaultDrawable defaultNavDrawable;
    public NavDefaultDrawable navigationType;
    /**
     * Style resource applied to created titles and to any title passed to replaceTitleView that is
     * a TextView.
     */
    public int titleTextAppearance;
    /**
     * The background of the style, restored by applyDefaultBackground after a screen coloured the
     * toolbar.
     */
    public Drawable defaultBackground;
    public boolean coloredBackground;
    public View navigationView;
    public View privacyToggleView;
    public View feedbackView;
    public View faqView;
    public View optionsMenuView;
    /**
     * Padding applied on all four sides of created action buttons.
     */
    public int actionButtonPadding;
    /**
     * Pixel height from the style, or -1 when unset; when positive, onLayout uses it as the row
     * height instead of the bottom coordinate.
     */
    public int toolbarHeight;
    /**
     * Child indexes of views that lost a role to another child with the same role;
     * assignChildrenRoles fills it in descending order and onLayout consumes it.
     */
    public final ArrayList<Integer> extraViewIndexes = new ArrayList<>(0);
    /**
     * Remaining free area during onLayout; each placement shrinks it from the left or the right.
     */
    public final Rect layoutRect = new Rect();

    public TwsToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The background captured on the next line is the one inflation gave the view;
        // applyDefaultBackground restores it later.
        readStyleAttributes(context, attrs, 0);
        defaultBackground = getBackground();
    }

    /**
     * Navigation icon kinds; the navDefault style attribute stores the ordinal. HAMBURGER, BACK,
     * CLOSE and ACCOUNT override contentDescription with a localized label, and NONE uses the base
     * method.
     */
    public enum NavDefaultDrawable {
        NONE,
        HAMBURGER() {
            @Override public String contentDescription() {
                return AndroidResources.getString(StringIds.menu);
            }
        },
        BACK() {
            @Override public String contentDescription() {
                return AndroidResources.getString(StringIds.back);
            }
        },
        CLOSE() {
            @Override public String contentDescription() {
                return AndroidResources.getString(StringIds.close);
            }
        },
        ACCOUNT() {
            @Override public String contentDescription() {
                return LocalizedStrings.translate(LocalizedStrings.account);
            }
        };

        public String contentDescription() {
            return "";
        }
    }

    /**
     * Picks HAMBURGER only when the impact feature is off and the persisted legacy-menu setting is
     * on; every other case gets ACCOUNT. This is the fallback when the style has no navDefault
     * value.
     */
    public static NavDefaultDrawable defaultNavigationDrawable() {
        if (!AllowedFeatures.isImpact() && TwsPersistentSettings.instance.isShowLegacyMenu()) {
            return NavDefaultDrawable.HAMBURGER;
        } else {
            return NavDefaultDrawable.ACCOUNT;
        }
    }

    /**
     * Casts the context, so it is only wired up when the context is an AsyncActivityHost (see
     * createOptionsMenuView).
     */
    private void openPageConfigMenu(final View view) {
        ((AsyncActivityHost) getContext()).onPageConfigMenuClick(view);
    }

    /**
     * NONE means no default search view is created.
     */
    public enum SearchDefault {NONE, NORMAL, MINI}

    /**
     * Keeps the view already held for a role and queues the current child's index as an extra.
     * Because assignChildrenRoles walks children from last to first, the last child with a given
     * role wins, and each earlier one has its index queued in extraViewIndexes for onLayout to
     * remove.
     */
    public final View assignUniqueRole(View view, int childIdx, View alreadyAssignedView, String logMessage) {
        if (alreadyAssignedView != null) {
            getLogger().debug(logMessage);
            extraViewIndexes.add(childIdx);
            return alreadyAssignedView;
        }
        return view;
    }

    /**
     * Expects the role fields and toolItems to have been cleared first by clearViews, as onMeasure
     * and the lazy getters do; a field still set would make every child of that role count as a
     * duplicate. After the scan, each role the style enables but no child filled gets a created
     * view appended with addViewInLayout. That call adds the view without requesting another
     * layout pass, so the scan can run inside onMeasure.
     */
    public final void assignChildrenRoles() {
        extraViewIndexes.clear();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            LayoutParams lp = (LayoutParams) childView.getLayoutParams();
            //noinspection EnumSwitchStatementWhichMissesCases
            switch (lp.role) {
                case NOTIFICATION:
                    notificationView = assignUniqueRole(childView, i, notificationView, "More than one View find for Notification role in TwsToolbar.");
                    break;
                case PRIVACY_TOGGLE:
                    privacyToggleView = assignUniqueRole(childView, i, privacyToggleView, "More than one View find for Privacy toggle role in TwsToolbar.");
                    break;
                case SEARCH:
                    searchView = assignUniqueRole(childView, i, searchView, "More than one View find for Search role in TwsToolbar.");
                    break;
                case NAVIGATION:
                    navigationView = assignUniqueRole(childView, i, navigationView, "More than one View find for NAVIGATION role in TwsToolbar.");
                    break;
                case TITLE:
                    titleView = assignUniqueRole(childView, i, titleView, "More than one View find for TITLE role in TwsToolbar.");
                    break;
                // Tool children are collected in reverse child order; the one with the
                // options_menu id also gets the menu accessibility label.
                case TOOL:
                    toolItems.add(childView);
                    if (childView.getId() == ViewIds.options_menu) {
                        BaseUIUtil.setDescriptionOrRes(childView, StringIds.menu, "MENU");
                    }
                    break;
                case FEEDBACK:
                    feedbackView = assignUniqueRole(childView, i, feedbackView, "More than one View find for Feedback role in TwsToolbar.");
                    break;
                case FAQ:
                    faqView = assignUniqueRole(childView, i, faqView, "More than one View find for FAQ role in TwsToolbar.");
                    break;
                case OPTIONS_MENU:
                    optionsMenuView = assignUniqueRole(childView, i, optionsMenuView, "More than one View find for Options Menu role in TwsToolbar.");
                    // Labels whichever view ended up holding the role, which is the one kept when
                    // a duplicate was found.
                    BaseUIUtil.setDescriptionOrRes(optionsMenuView, StringIds.menu, "MENU");
                    break;
                // Children with APPICON or with no known role stay in the group but are never
                // measured or laid out by this class.
                case APPICON:
                    getLogger().err("TwsToolbar.LayoutParams.Role.APPICON is not supported yet.");
                    break;
                default:
                    getLogger().err("Unsupported or null TwsToolbar.LayoutParams.Role!");
                    break;
            }
        }
        // createNavigationView returns null for NONE, and then no navigation child is added.
        if (navigationView == null) {
            navigationView = createNavigationView();
            if (navigationView != null) {
                LayoutParams lp = createNavigationParams();
                addViewInLayout(navigationView, -1, lp);
            }
        }
        // Each default view below is created only when its style flag asks for it, and gets params
        // carrying its role, so the next scan recognises it instead of creating another.
        if (notificationView == null && showNotification) {
            notificationView = createNotificationView();
            LayoutParams lp = createNotificationParams();
            addViewInLayout(notificationView, -1, lp);
        }
        if (searchView == null && searchMode != SearchDefault.NONE) {
            searchView = createSearchView();
            LayoutParams lp = createSearchParams();
            addViewInLayout(searchView, -1, lp);
        }
        if (privacyToggleView == null && showPrivacyToggle) {
            privacyToggleView = createPrivacyToggleView();
            LayoutParams lp = createPrivacyToggleParams();
            addViewInLayout(privacyToggleView, -1, lp);
        }
        if (feedbackView == null && showFeedback) {
            feedbackView = createFeedbackView();
            LayoutParams lp = createFeedbackParams();
            addViewInLayout(feedbackView, -1, lp);
        }
        if (faqView == null && showFaq) {
            faqView = createFaqView();
            LayoutParams lp = createFaqParams();
            addViewInLayout(faqView, -1, lp);
        }
        if (optionsMenuView == null && showOptionsMenu) {
            optionsMenuView = createOptionsMenuView();
            LayoutParams lp = createOptionsMenuParams();
            addViewInLayout(optionsMenuView, -1, lp);
        }
        if (titleView == null && showTitle) {
            titleView = createTitleView();
            LayoutParams lp = createTitleParams();
            addViewInLayout(titleView, -1, lp);
        }
    }

    public int getActionButtonPadding() {
        return actionButtonPadding;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /** A coloured toolbar gets button backgrounds that show on any colour. */
    public void setColoredBackground(boolean colored) {
        // Passing false only clears the flag; button backgrounds already applied stay in place.
        coloredBackground = colored;
        if (colored) {
            applyButtonBackgrounds();
        }
    }

    /**
     * Restores the background captured at construction; button backgrounds set by
     * applyButtonBackgrounds are left as they are.
     */
    public void applyDefaultBackground() {
        coloredBackground = false;
        setBackground(defaultBackground);
    }

    /**
     * Gives every role view that exists now, and each tool item, the toolbar button background;
     * views created later do not get it unless this runs again.
     */
    public void applyButtonBackgrounds() {
        if (navigationView != null) {
            navigationView.setBackgroundResource(DrawableIds.toolbar_button_background);
        }
        if (feedbackView != null) {
            feedbackView.setBackgroundResource(DrawableIds.toolbar_button_background);
        }
        if (notificationView != null) {
            notificationView.setBackgroundResource(DrawableIds.toolbar_button_background);
        }
        if (optionsMenuView != null) {
            optionsMenuView.setBackgroundResource(DrawableIds.toolbar_button_background);
        }
        if (privacyToggleView != null) {
            privacyToggleView.setBackgroundResource(DrawableIds.toolbar_button_background);
        }
        if (searchView != null) {
            searchView.setBackgroundResource(DrawableIds.toolbar_button_background);
        }
        for (View view : toolItems) {
            view.setBackgroundResource(DrawableIds.toolbar_button_background);
        }
    }

    /**
     * Returns true when any source has something unread. Sources are an FYI counter string that is
     * non-empty and not "0", external notifications waiting in the dialog host, pending push
     * messages, or a positive count from the FYI handler. A missing config manager counts as no
     * dialogs and a zero handler count. The result picks the badged hamburger icon.
     */
    public final boolean hasUnreadBadge() {
        PromptHost promptHost = AppPlatformHolder.getSessionController().getConfigManager();
        boolean dialogs = promptHost != null && !promptHost.getDialogHost().externalNotifications().isEmpty();
        boolean pushs = PushMessageHandler.getInstance().isEmpty() == false;
        String fyiCounter = FyiUnreadCounterMgr.INSTANCE.getCount();
        boolean fyis = (CommonUtils2.isNotEmpty(fyiCounter) && !fyiCounter.equals("0")) || dialogs || pushs;
        FyiCounterHandler handler = promptHost != null ? promptHost.getDialogHost().getFyiHandler() : null;
        int notifications = handler != null ? handler.getFyiCounter() : 0;
        return (notifications > 0 || fyis);
    }

    public int getIconSize() {
        return iconSize;
    }

    public interface NavDrawableListener {
        void onNavDrawableChanged(NavDefaultDrawable drawable);
    }

    /**
     * The new listener is called at once with the current navigation type, so it need not ask for
     * it separately.
     */
    public void addNavDrawableListener(NavDrawableListener listener) {
        navDrawableListeners.add(listener);
        listener.onNavDrawableChanged(navigationType);
    }

    /**
     * Static helper that setNavigationType uses to pass the type to one listener.
     */
    public static void notifyNavDrawableChanged(NavDefaultDrawable type, NavDrawableListener listener) {
        listener.onNavDrawableChanged(type);
    }

    /**
     * Does nothing when the view is already the title; otherwise swaps it in with fresh TITLE
     * params, so the next role scan finds it.
     */
    @SuppressWarnings("WeakerAccess")
    public void setTitleView(View view) {
        if (view != titleView) {
            LayoutParams lp = createTitleParams();
            replaceTitleView(view, lp);
        }
    }

    /**
     * Only this class's LayoutParams pass; ViewGroup.addView converts any other params through
     * generateLayoutParams.
     */
    @Override
    public boolean checkLayoutParams(final ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    /**
     * Children added without params become centred, wrap-content tool items.
     */
    @Override public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.TOOL);
    }

    /**
     * Copies the size and, when present, the margins; role and gravity keep the TOOL and CENTER
     * defaults.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        } else {
            return new LayoutParams(p);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Per-child params: margins, plus the role that assignChildrenRoles dispatches on and the
     * gravity that Gravity.apply uses inside the child's slot.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public enum Role {NAVIGATION, TITLE, TOOL, APPICON, NOTIFICATION, SEARCH, PRIVACY_TOGGLE, FEEDBACK, FAQ, OPTIONS_MENU}

        public Role role = Role.TOOL;
        public int gravity = Gravity.CENTER;

        @SuppressWarnings("SameParameterValue")
        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);
            // Reads the role as an ordinal into Role and the gravity as raw flags from the layout
            // XML. The role is assigned before the gravity, so if the role lookup throws, the
            // exception is logged and both keep their TOOL and CENTER defaults. The array is
            // recycled in every case.
            final TypedArray a = c.obtainStyledAttributes(attrs, StyleableIds.TwsToolbar_Layout);
            try {
                role = LayoutParams.Role.values()[a.getInt(StyleableIds.TwsToolbar_Layout_role, role.ordinal())];
                gravity = a.getInt(StyleableIds.TwsToolbar_Layout_gravity, gravity);
            } catch (final Exception e) {
                getLogger().logException(e);
            } finally {
                a.recycle();
            }
        }

        public LayoutParams(final int width, final int height, final int gravity, final Role role) {
            super(width, height);
            this.role = role;
            this.gravity = gravity;
        }

        public LayoutParams(final MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(final ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Each role getter runs a full clearViews and role scan when its field is null. That can
     * create default views and also rebuilds toolItems. For a role that is turned off, the scan
     * repeats on every call.
     */
    public View getNavigationView() {
        if (navigationView == null) {
            clearViews();
            assignChildrenRoles();
        }
        return navigationView;
    }

    public Optional2<View> getNavigationViewOptional() {
        return Optional2.ofNullable(getNavigationView());
    }

    public View getNotificationView() {
        if (notificationView == null) {
            clearViews();
            assignChildrenRoles();
        }
        return notificationView;
    }

    public View getOptionsMenuView() {
        if (optionsMenuView == null) {
            clearViews();
            assignChildrenRoles();
        }
        return optionsMenuView;
    }

    /**
     * Returns null unless the privacy role view is a CheckableImageView.
     */
    public CheckableImageView getPrivacyModeToggleView() {
        if (privacyToggleView == null) {
            clearViews();
            assignChildrenRoles();
        }
        return privacyToggleView instanceof CheckableImageView ? (CheckableImageView) privacyToggleView : null;
    }

    public View getFeedbackView() {
        if (feedbackView == null) {
            clearViews();
            assignChildrenRoles();
        }
        return feedbackView;
    }

    public View getSearchView() {
        if (searchView == null) {
            clearViews();
            assignChildrenRoles();
        }
        return searchView;
    }

    public SearchDefault getSearchMode() {
        return searchMode;
    }

    public View getTitleView() {
        if (titleView == null) {
            clearViews();
            assignChildrenRoles();
        }
        return titleView;
    }

    public Optional2<View> getTitleViewOptional() {
        return Optional2.ofNullable(getTitleView());
    }

    /**
     * The notification view is cast to TwsNotificationButton; any failure is caught and only its
     * message is logged.
     */
    public void highlightNotification(boolean highlight) {
        try {
            TwsNotificationButton notificationButton = (TwsNotificationButton) getNotificationView();
            if (notificationButton != null) {
                notificationButton.higlightDot(highlight);
                notificationButton.updateNotificationButton();
            }
        } catch (Exception e) {
            getLogger().err(e.getMessage());
        }
    }

    /**
     * Reads every style attribute into fields; the constructor calls it with no default style, so
     * values come from the XML attributes and the theme. Enum attributes are stored as ordinals
     * and mapped back through values(). The array is recycled in finally even if a read throws.
     */
    public final void readStyleAttributes(final Context c, final AttributeSet attrs, final int defStyleAttr) {
        final TypedArray a = c.getTheme().obtainStyledAttributes(attrs, StyleableIds.TwsToolbar, defStyleAttr, 0);
        try {
            NavDefaultDrawable defaultDrawable = defaultNavigationDrawable();
            defaultNavDrawable = NavDefaultDrawable.values()[a.getInt(StyleableIds.TwsToolbar_navDefault, defaultDrawable.ordinal())];
            navigationType = defaultNavDrawable;
            showTitle = a.getBoolean(StyleableIds.TwsToolbar_showTitle, true);
            showNotification = a.getBoolean(StyleableIds.TwsToolbar_showNotification, false);
            searchMode = SearchDefault.values()[a.getInt(StyleableIds.TwsToolbar_searchDefault, SearchDefault.NONE.ordinal())];
            showPrivacyToggle = a.getBoolean(StyleableIds.TwsToolbar_showPrivacyToggle, false);
            // By default feedback shows only outside impact mode and when
            // AllowedFeatures.isNotWhiteLabelOrCesRating is true.
            showFeedback = a.getBoolean(StyleableIds.TwsToolbar_showFeedback, !AllowedFeatures.isImpact() && AllowedFeatures.isNotWhiteLabelOrCesRating());
            showFaq = a.getBoolean(StyleableIds.TwsToolbar_showFaq, false);
            showOptionsMenu = a.getBoolean(StyleableIds.TwsToolbar_showOptionsMenu, false);
            titleCentered = a.getBoolean(StyleableIds.TwsToolbar_titleCentered, false);
            titleFirst = a.getBoolean(StyleableIds.TwsToolbar_titleFirst, false);
            toolbarHeight = a.getDimensionPixelSize(StyleableIds.TwsToolbar_toolbarHeight, -1);
            titleTextAppearance = a.getResourceId(StyleableIds.TwsToolbar_titleTextAppearance, StyleIds.TwsToolbarTitle);
            // The title colour stays null unless the attribute is present, so the fallback
            // argument passed to getColor is not used.
            if (a.hasValue(StyleableIds.TwsToolbar_titleColor)) {
                titleColor = a.getColor(StyleableIds.TwsToolbar_titleColor, -16711936);
            }
            // Without its own tint attribute, the icon tint follows the title colour, null
            // included.
            if (a.hasValue(StyleableIds.TwsToolbar_iconTint)) {
                iconTintColor = a.getColor(StyleableIds.TwsToolbar_iconTint, -16711936);
            } else {
                iconTintColor = titleColor;
            }
            iconSize = a.getDimensionPixelSize(StyleableIds.TwsToolbar_iconSize, AndroidResources.getDimensionPixels(ResourceIds.toolbar_icon_size));
            // notificationHeight and faqWidth read the same iconSize attribute as iconSize, each
            // with its own fallback: WRAP_CONTENT for the notification height and the faq_width
            // dimension for the FAQ width.
            notificationHeight = a.getDimensionPixelSize(StyleableIds.TwsToolbar_iconSize, ViewGroup.LayoutParams.WRAP_CONTENT);
            faqWidth = a.getDimensionPixelSize(StyleableIds.TwsToolbar_iconSize, AndroidResources.getDimensionPixels(ResourceIds.faq_width));
            actionButtonPadding = a.getDimensionPixelSize(StyleableIds.TwsToolbar_actionButtonPadding, 0);
        } finally {
            a.recycle();
        }
    }

    public final boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    /**
     * In a left-to-right layout this puts the view against the right edge of the free area; in
     * right-to-left it goes against the left edge. layoutAtEnd does the opposite.
     */
    public final void layoutAtStart(final View v, final Rect layoutRect) {
        if (isRtl()) {
            layoutFromLeft(v, layoutRect);
        } else {
            layoutFromRight(v, layoutRect);
        }
    }

    /**
     * Places a visible view at the left of layoutRect and moves layoutRect.left past it and its
     * margins; GONE views take no space. For example, with left 16, margins 8 and 8 and width 48,
     * the slot spans 24 to 72 and left becomes 80. The slot covers the whole height minus the top
     * and bottom margins, and the child's gravity positions it there.
     */
    public final void layoutFromLeft(final View v, final Rect layoutRect) {
        if (v.getVisibility() != GONE) {
            final LayoutParams lp = (LayoutParams) v.getLayoutParams();
            tempRect.left = layoutRect.left + lp.leftMargin;
            tempRect.top = layoutRect.top + lp.topMargin;
            tempRect.right = layoutRect.left + lp.leftMargin + v.getMeasuredWidth();
            tempRect.bottom = layoutRect.bottom - lp.bottomMargin;
            Gravity.apply(lp.gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), tempRect, gravityRect);
            v.layout(gravityRect.left, gravityRect.top, gravityRect.right, gravityRect.bottom);
            layoutRect.left += lp.leftMargin + v.getMeasuredWidth() + lp.rightMargin;
        }
    }

    /**
     * Mirror of layoutFromLeft: the slot ends rightMargin before layoutRect.right, and right then
     * shrinks by the width plus both margins.
     */
    public final void layoutFromRight(final View v, final Rect layoutRect) {
        if (v.getVisibility() != GONE) {
            final LayoutParams lp = (LayoutParams) v.getLayoutParams();
            tempRect.left = layoutRect.right - lp.rightMargin - v.getMeasuredWidth();
            tempRect.top = layoutRect.top + lp.topMargin;
            tempRect.right = layoutRect.right - lp.rightMargin;
            tempRect.bottom = layoutRect.bottom - lp.bottomMargin;
            Gravity.apply(lp.gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), tempRect, gravityRect);
            v.layout(gravityRect.left, gravityRect.top, gravityRect.right, gravityRect.bottom);
            layoutRect.right -= lp.rightMargin + v.getMeasuredWidth() + lp.leftMargin;
        }
    }

    public final void layoutAtEnd(final View v, final Rect layoutRect) {
        if (isRtl()) {
            layoutFromRight(v, layoutRect);
        } else {
            layoutFromLeft(v, layoutRect);
        }
    }

    /**
     * Measures with the width already used taken off, then adds this view's width and horizontal
     * margins to widthUsed and raises maxChildHeight; null or GONE views are skipped.
     */
    public final void measureFixedItem(final View v, final int widthSpec, final int heightSpec) {
        if (v == null || v.getVisibility() == GONE) {
            return;
        }
        measureChildWithMargins(v, widthSpec, widthUsed, heightSpec, heightUsed);
        final LayoutParams lp = (LayoutParams) v.getLayoutParams();
        widthUsed += v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        maxChildHeight = Math.max(maxChildHeight, v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
    }

    /**
     * A centred title is measured against the full width and adds nothing to widthUsed, since
     * onLayout puts it in its own band; otherwise it behaves like measureFixedItem.
     */
    public final void measureTitle(final View v, final int widthSpec, final int heightSpec) {
        if (v == null || v.getVisibility() == GONE) {
            return;
        }
        measureChildWithMargins(v, widthSpec, titleCentered ? 0 : widthUsed, heightSpec, heightUsed);
        final LayoutParams lp = (LayoutParams) v.getLayoutParams();
        widthUsed += titleCentered ? 0 : v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        maxChildHeight = Math.max(maxChildHeight, v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
    }

    /**
     * Tool items are measured in toolItems order, each seeing only the width left by the items
     * before it.
     */
    public final void measureToolItems(int widthMeasureSpec, int heightMeasureSpec) {
        for (final View v : toolItems) {
            if (v.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(v, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
            final LayoutParams lp = (LayoutParams) v.getLayoutParams();
            widthUsed += v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            maxChildHeight = Math.max(maxChildHeight, v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
    }

    /**
     * Removes the view both from the children and from toolItems, so the two stay in step until
     * the next measure rebuilds the list.
     */
    public void removeToolView(View toolView) {
        removeView(toolView);
        toolItems.remove(toolView);
    }

    /**
     * The role scan runs first so that toolItems lists the current tool children, which are then
     * removed as children. The list itself is not emptied here; the next clearViews empties it.
     */
    public void resetViews() {
        clearViews();
        assignChildrenRoles();
        for (View view : toolItems) {
            removeView(view);
        }
    }

    /**
     * Forgets the cached role views without removing any child; the next assignChildrenRoles finds
     * them again.
     */
    public final void clearViews() {
        optionsMenuView = null;
        faqView = null;
        feedbackView = null;
        privacyToggleView = null;
        searchView = null;
        notificationView = null;
        titleView = null;
        navigationView = null;
        toolItems.clear();
    }

    /**
     * Width a view takes including its horizontal margins, or 0 when it is null or GONE.
     */
    public final int getViewWidthWithMargins(final View view) {
        return view != null && view.getVisibility() != GONE ? ((LayoutParams) view.getLayoutParams()).leftMargin + view.getMeasuredWidth() + ((LayoutParams) view.getLayoutParams()).rightMargin : 0;
    }

    /**
     * Placement order matters because each placement shrinks layoutRect. Navigation goes first on
     * one edge, then the fixed buttons from the other edge, then tool items while they fit. Next
     * come the notification (outside impact mode), the privacy toggle and normal search, and last
     * the title and mini search in whatever space is left.
     */
    @Override
    public void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
        // Removes the child at each recorded index; indexes were recorded from last to first, so
        // earlier removals do not shift later ones. The list is cleared right after so the next
        // pass starts empty.
        for (int i = 0; i < extraViewIndexes.size(); i++) {
            removeViewsInLayout(extraViewIndexes.get(i), 1);
        }
        extraViewIndexes.clear();
        // With a positive toolbarHeight the row is that tall, and the bottom coordinate b no
        // longer sets the row height.
        final int realHeight = toolbarHeight > 0 ? toolbarHeight : b;
        layoutRect.left = getPaddingLeft();
        layoutRect.top = getPaddingTop();
        layoutRect.right = r - l - getPaddingRight();
        layoutRect.bottom = realHeight - t - getPaddingBottom();

        Rect lRect = layoutRect;
        // For a centred title, the band runs from the row's bottom to the view's bottom across the
        // full width, matching the extra toolbarHeight that onMeasure adds.
        if (titleCentered) {
            titleLayoutRect.set(getPaddingLeft(), realHeight - t - getPaddingBottom(), r - l - getPaddingRight(), b - t - getPaddingBottom());
            lRect = titleLayoutRect;
        }
        if (navigationView != null) {
            layoutAtEnd(navigationView, layoutRect);
        }
        if (optionsMenuView != null) {
            layoutAtStart(optionsMenuView, layoutRect);
        }
        if (faqView != null) {
            layoutAtStart(faqView, layoutRect);
        }
        if (feedbackView != null) {
            layoutAtStart(feedbackView, layoutRect);
        }
        // In impact mode the notification button is placed before the tool items, so they fill
        // whatever space is left.
        if (AllowedFeatures.isImpact()) {
            if (notificationView != null) {
                layoutAtStart(notificationView, layoutRect);
            }
        }
        // availableWidth is the edge that tool items may not cross. Outside impact mode it is
        // pushed inward by the notification's width, keeping room for the notification, which is
        // placed after the tool items. For example, in left-to-right with left 100 and a
        // notification 60 pixels wide including margins, availableWidth is 160.
        int availableWidth;
        if (AllowedFeatures.isImpact()) {
            availableWidth = isRtl() ? layoutRect.right : layoutRect.left;
        } else {
            availableWidth = isRtl() ? layoutRect.right - getViewWidthWithMargins(notificationView) : layoutRect.left + getViewWidthWithMargins(notificationView);
        }
        // Tool items go from the outer edge inward in toolItems order. The first one that would
        // cross availableWidth ends the loop, so neither it nor any later item is laid out in this
        // pass. Example: with right 500 and availableWidth 160, a 120-wide item fits (380 is not
        // below 160) and right becomes 380. A following 250-wide item would start at 130, below
        // 160, so placement stops.
        for (final View v : toolItems) {
            if (v.getVisibility() == GONE) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) v.getLayoutParams();
            boolean ok;
            if (isRtl()) {
                ok = !(layoutRect.left + lp.rightMargin + v.getMeasuredWidth() + lp.leftMargin > availableWidth);
            } else {
                ok = !(layoutRect.right - lp.rightMargin - v.getMeasuredWidth() - lp.leftMargin < availableWidth);
            }
            if (ok) {
                if (isRtl() == true) {
                    tempRect.right = layoutRect.left + lp.leftMargin + v.getMeasuredWidth();
                    tempRect.left = layoutRect.left + lp.leftMargin;
                } else {
                    tempRect.left = layoutRect.right - lp.rightMargin - v.getMeasuredWidth();
                    tempRect.right = layoutRect.right - lp.rightMargin;
                }
                tempRect.top = layoutRect.top + lp.topMargin;
                tempRect.bottom = layoutRect.bottom - lp.bottomMargin;
                Gravity.apply(lp.gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), tempRect, gravityRect);
                v.layout(gravityRect.left, gravityRect.top, gravityRect.right, gravityRect.bottom);
                if (isRtl() == true) {
                    layoutRect.left += lp.leftMargin + v.getMeasuredWidth() + lp.rightMargin;
                } else {
                    layoutRect.right -= lp.rightMargin + v.getMeasuredWidth() + lp.leftMargin;
                }
            } else {
                break;
            }
        }
        if (AllowedFeatures.isImpact() == false) {
            if (notificationView != null) {
                layoutAtStart(notificationView, layoutRect);
            }
        }
        if (privacyToggleView != null) {
            layoutAtStart(privacyToggleView, layoutRect);
        }
        if (searchView != null && searchMode == SearchDefault.NORMAL) {
            layoutAtStart(searchView, layoutRect);
        }
        // The title is placed in the remaining area, or in the centred band, after all buttons, so
        // it gets whatever width is left.
        if (titleView != null) {
            layoutAtEnd(titleView, lRect);
        }
        // Mini search is placed after the title on the same side, so it directly follows the title
        // text.
        if (searchView != null && searchMode == SearchDefault.MINI) {
            layoutAtEnd(searchView, layoutRect);
        }
    }

    /**
     * Every measure pass rescans the children into roles, which also creates any missing default
     * views. Fixed buttons are measured first, then the title and tool items in the order
     * titleFirst chooses. Whichever goes first gets more width, since each child sees only what is
     * left. For example, with an exact width of 400, 150 used by buttons and 100 by tools, a title
     * measured last gets at most 150 minus its margins.
     */
    @Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        clearViews();
        assignChildrenRoles();
        widthUsed = 0;
        heightUsed = 0;
        maxChildHeight = 0;
        measureFixedItem(navigationView, widthMeasureSpec, heightMeasureSpec);
        measureFixedItem(optionsMenuView, widthMeasureSpec, heightMeasureSpec);
        measureFixedItem(notificationView, widthMeasureSpec, heightMeasureSpec);
        measureFixedItem(privacyToggleView, widthMeasureSpec, heightMeasureSpec);
        measureFixedItem(feedbackView, widthMeasureSpec, heightMeasureSpec);
        measureFixedItem(faqView, widthMeasureSpec, heightMeasureSpec);
        measureFixedItem(searchView, widthMeasureSpec, heightMeasureSpec);
        if (titleFirst == true) {
            measureTitle(titleView, widthMeasureSpec, heightMeasureSpec);
            measureToolItems(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureToolItems(widthMeasureSpec, heightMeasureSpec);
            measureTitle(titleView, widthMeasureSpec, heightMeasureSpec);
        }
        // A centred title sits in a band below the fixed-height row, so the row height is added on
        // top of the tallest child.
        if (toolbarHeight > 0 && titleCentered) {
            maxChildHeight += toolbarHeight;
        }
        final int width = Math.max(widthUsed, getSuggestedMinimumWidth());
        final int height = Math.max(maxChildHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(ViewGroup.resolveSize(width, widthMeasureSpec), ViewGroup.resolveSize(height, heightMeasureSpec));
    }

    /**
     * Returns null for NONE; every other type gets a styled icon tagged "navigation" with the
     * navigation id.
     */
    public final View createNavigationView() {
        View navigationView = null;
        switch (navigationType) {
            case NONE:
                break;
            case BACK:
            case CLOSE:
            case HAMBURGER:
            case ACCOUNT:
                navigationView = createNavigationIcon(navigationType);
                break;

        }
        if (navigationView != null) {
            navigationView.setId(ViewIds.navigation);
        }
        return navigationView;
    }

    /**
     * Square slot of iconSize with equal start and end margins taken from the navigation_margin
     * dimension.
     */
    public final LayoutParams createNavigationParams() {
        LayoutParams lp = new LayoutParams(iconSize, iconSize, Gravity.CENTER, LayoutParams.Role.NAVIGATION);
        final int margin = getResources().getDimensionPixelSize(ResourceIds.navigation_margin);
        lp.setMarginStart(margin);
        lp.setMarginEnd(margin);
        return lp;
    }

    public final View createNotificationView() {
        final TwsNotificationButton notificationView = new TwsNotificationButton(getContext());
        notificationView.setId(ViewIds.notification);
        notificationView.setTag("notification");
        if (iconTintColor != null) {
            notificationView.setTint(iconTintColor);
        }
        return notificationView;
    }

    public final LayoutParams createNotificationParams() {
        // These margins are raw pixels, not scaled by density.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, notificationHeight, Gravity.CENTER, LayoutParams.Role.NOTIFICATION);
        lp.setMarginStart(10);
        lp.setMarginEnd(10);
        return lp;
    }

    /**
     * NORMAL uses the action button style, the full search icon and the action padding; MINI uses
     * the mini search style and icon with no extra padding.
     */
    public final View createSearchView() {
        final ImageView search;
        if (searchMode == SearchDefault.NORMAL) {
            search = new ImageView(getContext(), null, AttrIds.toolbarActionButtonStyle);
            search.setImageResource(DrawableIds.ic_search);
            setActionButtonPadding(search);
        } else {
            search = new ImageView(getContext(), null, AttrIds.toolbarMiniSearchStyle);
            search.setImageResource(DrawableIds.ic_search_mini);
        }
        if (iconTintColor != null) {
            search.setColorFilter(iconTintColor);
        }
        search.setTag("search");
        BaseUIUtil.setDescriptionOrRes(search, StringIds.search, "SEARCH");
        return search;
    }

    /**
     * NORMAL gets an iconSize square; MINI gets a mini_search_size square with mini_search_margin
     * on both sides.
     */
    public final LayoutParams createSearchParams() {
        LayoutParams lp;
        if (searchMode == SearchDefault.NORMAL) {
            lp = new LayoutParams(iconSize, iconSize, Gravity.CENTER, LayoutParams.Role.SEARCH);
        } else {
            lp = new LayoutParams(AndroidResources.getDimensionPixels(ResourceIds.mini_search_size), AndroidResources.getDimensionPixels(ResourceIds.mini_search_size), Gravity.CENTER, LayoutParams.Role.SEARCH);
            int searchViewMargin = AndroidResources.getDimensionPixels(ResourceIds.mini_search_margin);
            lp.setMarginStart(searchViewMargin);
            lp.setMarginEnd(searchViewMargin);
        }
        return lp;
    }

    /**
     * Applies the tint as a colour filter on the image; a failed cast is caught and its message
     * logged.
     */
    public void setFeedbackTintColor(int tintColor) {
        try {
            ImageView feedbackView = (ImageView) getFeedbackView();
            if (feedbackView != null) {
                feedbackView.setColorFilter(tintColor);
            }
        } catch (Exception e) {
            getLogger().err(e.getMessage());
        }
    }

    /**
     * setNavigationTintColor also stores the colour in iconTintColor, so default views created
     * afterwards are tinted with it too; the privacy toggle and FAQ views are not retinted here.
     */
    public void setIconTintColors(int tintColor) {
        setNavigationTintColor(tintColor);
        setNotificationTintColor(tintColor);
        setSearchTintColor(tintColor);
        setFeedbackTintColor(tintColor);
        setOptionMenuTintColor(tintColor);
    }

    @SuppressWarnings("WeakerAccess")
    public void setNavigationTintColor(int tintColor) {
        try {
            iconTintColor = tintColor;
            ImageView navigationView = (ImageView) getNavigationView();
            if (navigationView != null) {
                navigationView.setColorFilter(iconTintColor);
            }
        } catch (Exception e) {
            getLogger().err(e.getMessage());
        }
    }

    /**
     * Hides the view for NONE and sets the image from getNavIconResource. A layered hamburger icon
     * gets its stripes tinted and its badge layer set to the fixed badge colour. A layered account
     * icon has the filter on the whole layer set cleared and only the account layer tinted. Any
     * other icon is tinted as a whole. Auto-mirroring lets the icon flip in right-to-left layouts.
     */
    public final void applyNavIcon(ImageView navIconView, final NavDefaultDrawable drawableType) {
        if (navIconView == null) {
            return;
        }
        BaseUIUtil.setVisible(navIconView, drawableType != NavDefaultDrawable.NONE);
        navIconView.setImageResource(getNavIconResource(drawableType));
        if (iconTintColor != null) {
            if (NavDefaultDrawable.HAMBURGER == drawableType && navIconView.getDrawable() instanceof LayerDrawable) {
                LayerDrawable layered = (LayerDrawable) navIconView.getDrawable();
                Drawable stripesDrawable = layered.findDrawableByLayerId(ViewIds.hamburger_stripes);
                Drawable badgeDrawable = layered.findDrawableByLayerId(ViewIds.hamburger_badge);
                stripesDrawable.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_ATOP);
                badgeDrawable.setColorFilter(AndroidResources.getColor(ColorIds.hamburger_badge), PorterDuff.Mode.SRC_ATOP);
            } else if (drawableType == NavDefaultDrawable.ACCOUNT && navIconView.getDrawable() instanceof LayerDrawable) {
                LayerDrawable layered = (LayerDrawable) navIconView.getDrawable();
                layered.clearColorFilter();
                layered.findDrawableByLayerId(ViewIds.account_icon).setColorFilter(iconTintColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                navIconView.setColorFilter(iconTintColor);
            }
        }
        Drawable drawable = navIconView.getDrawable();
        if (drawable != null) {
            drawable.setAutoMirrored(true);
        }
    }

    /**
     * Listeners hear of the change before the icon is applied. getNavigationView may rescan and
     * create a navigation view, which then already uses the new type.
     */
    public void setNavigationType(final NavDefaultDrawable navigationType) {
        this.navigationType = navigationType;
        navDrawableListeners.forEach((listener) -> notifyNavDrawableChanged(navigationType, listener));
        applyNavIcon((ImageView) getNavigationView(), navigationType);
    }

    public NavDefaultDrawable getNavDrawableDefault() {
        return defaultNavDrawable;
    }

    /**
     * Applies the icon, fits it inside the view without scaling it up, and sets an accessibility
     * label for each type; NONE gets no label here.
     */
    public final void setupNavIcon(ImageView navcon, NavDefaultDrawable drawable) {
        applyNavIcon(navcon, drawable);
        navcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (drawable == NavDefaultDrawable.HAMBURGER) {
            BaseUIUtil.setDescriptionOrRes(navcon, StringIds.nav_menu, "NAV_MENU");
        } else if (drawable == NavDefaultDrawable.BACK || drawable == NavDefaultDrawable.CLOSE) {
            BaseUIUtil.setDescriptionOrRes(navcon, StringIds.back, "BACK");
        } else if (drawable == NavDefaultDrawable.ACCOUNT) {
            BaseUIUtil.setDescriptionOrRes(navcon, StringIds.account_menu, "ACCOUNT_MENU");
        }
    }

    /**
     * Reapplies the current type, which recomputes the badge state of the chosen icon and notifies
     * the listeners again.
     */
    public void refreshNavigationType() {
        setNavigationType(navigationType);
    }

    /**
     * ACCOUNT picks a badged icon when the CqeManager status code is positive. In impact mode the
     * badge variant is also used whenever compact is set, so compact true with code 0 still gives
     * ic_account_impact_badge. HAMBURGER follows hasUnreadBadge, and NONE returns 0.
     */
    public final int getNavIconResource(NavDefaultDrawable drawableType) {
        switch (drawableType) {
            case CLOSE:
                return DrawableIds.ic_close;
            case BACK:
                return DrawableIds.ic_back;
            case ACCOUNT:
                boolean hasNotifications = CqeManager.getInstance().getStatus().getCode() > 0;
                if (AllowedFeatures.isImpact()) {
                    return compact == false && hasNotifications == false ? DrawableIds.ic_account_impact : DrawableIds.ic_account_impact_badge;
                }
                return hasNotifications ? DrawableIds.ic_account_badge : DrawableIds.ic_account;
            case HAMBURGER:
                boolean hasBadge = hasUnreadBadge();
                return hasBadge ? DrawableIds.ic_hamburger_badge : DrawableIds.ic_hamburger;
        }
        return 0;
    }

    public void setNotificationTintColor(int tintColor) {
        try {
            TwsNotificationButton notificationButton = (TwsNotificationButton) getNotificationView();
            if (notificationButton != null) {
                notificationButton.setTint(tintColor);
                notificationButton.updateNotificationButton();
            }
        } catch (Exception e) {
            getLogger().err(e.getMessage());
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setOptionMenuTintColor(int tintColor) {
        try {
            ImageView optionsMenuView = (ImageView) getOptionsMenuView();
            if (optionsMenuView != null) {
                optionsMenuView.setColorFilter(tintColor);
            }
        } catch (Exception e) {
            getLogger().err(e.getMessage());
        }
    }

    public void setSearchTintColor(int tintColor) {
        try {
            ImageView searchView = (ImageView) getSearchView();
            if (searchView != null) {
                searchView.setColorFilter(tintColor);
            }
        } catch (Exception e) {
            getLogger().err(e.getMessage());
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setTitleColor(int titleColor) {
        try {
            TextView titleView = (TextView) getTitleView();
            if (titleView != null) {
                titleView.setTextColor(titleColor);
            }
        } catch (Exception e) {
            getLogger().err(e.getMessage());
        }
    }

    /**
     * When Control.isTwsApp() is true, the title passes through LocalizedStrings.substituteKeys
     * before it is shown. Only a ClassCastException is caught here.
     */
    public void setTitleText(String title) {
        try {
            TextView titleView = (TextView) getTitleView();
            if (titleView != null) {
                if (Control.isTwsApp()) {
                    title = LocalizedStrings.substituteKeys(title, "Demo Trader");
                }
                titleView.setText(title);
            }
        } catch (ClassCastException e) {
            getLogger().err("Text was tried to set to titleView at TwsToolbar, but it does not extend TextView.");
        }
    }

    /**
     * The created title is one line ending in an ellipsis, is an accessibility heading on API 28
     * and above, and takes its text from the hosting activity's title, or none when no activity is
     * found. The minimum text size dimension is converted from pixels to dip by dividing by
     * density: 24 px at density 2 becomes 12.
     */
    public final View createTitleView() {
        AdjustableTextView titleView = new AdjustableTextView(getContext());
        titleView.setTextAppearance(getContext(), titleTextAppearance);
        if (titleColor != null) {
            titleView.setTextColor(titleColor);
        }
        titleView.minTextSizeDip(getResources().getDimension(ResourceIds.title_min_text_size) / getResources().getDisplayMetrics().density);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTag("title");
        if (Build.VERSION.SDK_INT >= 28) {
            titleView.setAccessibilityHeading(true);
        }
        Activity activity = BaseUIUtil.findActivity(getContext());
        titleView.setText(activity == null ? "" : activity.getTitle());
        return titleView;
    }

    /**
     * The end margin is set only for a centred title, which needs space on both sides.
     */
    public final LayoutParams createTitleParams() {
        final int titleMargin = getResources().getDimensionPixelSize(ResourceIds.title_margin);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.TITLE);
        lp.setMarginStart(titleMargin);
        if (titleCentered) {
            lp.setMarginEnd(titleMargin);
        }
        return lp;
    }

    /**
     * Removes the old title and adds the new one with addView, which requests a new layout; a
     * TextView also receives the configured text appearance.
     */
    public final void replaceTitleView(View view, LayoutParams lp) {
        removeView(titleView);
        titleView = view;
        if (titleView instanceof TextView) {
            ((TextView) titleView).setTextAppearance(titleTextAppearance);
        }
        view.setTag("title");
        addView(view, lp);
    }

    public void addToolView(final View v, final int width, final int height, final int gravity) {
        addToolView(v, width, height, 0, 0, gravity);
    }

    /**
     * Inserts at position 0, which addToolViewAt uses as both the child index and the toolItems
     * index.
     */
    public void addToolView(final View v, final int width, final int height, final int leftMargin, final int rightMargin, final int gravity) {
        addToolViewAt(v, width, height, leftMargin, rightMargin, gravity, 0);
    }

    /**
     * The same position serves as the child index and as the index in toolItems; the next measure
     * rebuilds toolItems from the children.
     */
    public void addToolViewAt(final View v, final int width, final int height, final int leftMargin, final int rightMargin, final int gravity, int position) {
        final LayoutParams lp = new LayoutParams(width, height, gravity, LayoutParams.Role.TOOL);
        lp.leftMargin = leftMargin;
        lp.rightMargin = rightMargin;
        addView(v, position, lp);
        toolItems.add(position, v);
    }

    /**
     * Passes toolItems.size() as the position, used for both indexes.
     */
    public void addToolViewAtEnd(final View v, final int width, final int height, final int leftMargin, final int rightMargin, final int gravity) {
        addToolViewAt(v, width, height, leftMargin, rightMargin, gravity, toolItems.size());
    }

    /**
     * Styled navigation icon with the action padding; after setupNavIcon runs, it also sets the
     * type's contentDescription.
     */
    public final ImageView createNavigationIcon(NavDefaultDrawable drawableType) {
        final ImageView navcon = new ImageView(getContext(), null, AttrIds.toolbarNavigationButtonStyle);
        navcon.setTag("navigation");
        setupNavIcon(navcon, drawableType);
        setActionButtonPadding(navcon);
        navcon.setContentDescription(drawableType.contentDescription());
        return navcon;
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Uses the same actionButtonPadding value on all four sides.
     */
    private void setActionButtonPadding(View v) {
        v.setPadding(actionButtonPadding, actionButtonPadding, actionButtonPadding, actionButtonPadding);
    }

    /**
     * The privacy toggle uses a different icon in impact mode, and is tinted with a colour filter
     * when a tint is configured.
     */
    public final CheckableImageView createPrivacyToggleView() {
        CheckableImageView toggleView = new CheckableImageView(getContext(), null, AttrIds.toolbarActionButtonStyle);
        toggleView.setImageResource(AllowedFeatures.isImpact() == false ? DrawableIds.ic_privacy : DrawableIds.ic_privacy_impact);
        if (iconTintColor != null) {
            toggleView.setColorFilter(iconTintColor);
        }
        toggleView.setTag("privacy");
        setActionButtonPadding(toggleView);
        return toggleView;
    }

    public final LayoutParams createPrivacyToggleParams() {
        LayoutParams lp = new LayoutParams(iconSize, iconSize, Gravity.CENTER, LayoutParams.Role.PRIVACY_TOGGLE);
        return lp;

    }

    /**
     * The FAQ icon is tinted through the image tint list, set before the drawable, which is loaded
     * through AppCompatResources.
     */
    public final View createFaqView() {
        final ImageView faqView = new ImageView(getContext(), null, AttrIds.toolbarActionButtonStyle);
        faqView.setId(ViewIds.faq);
        if (iconTintColor != null) {
            ImageViewCompat.setImageTintList(faqView, ColorStateList.valueOf(iconTintColor));
        }
        faqView.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableIds.ic_faq));
        faqView.setTag("FAQ");
        setActionButtonPadding(faqView);
        return faqView;
    }

    public final LayoutParams createFaqParams() {
        LayoutParams lp = new LayoutParams(faqWidth, LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.FAQ);
        return lp;
    }

    /**
     * Feedback starts GONE, so it takes no width in measure or layout until a caller makes it
     * visible.
     */
    public final View createFeedbackView() {
        final ImageView feedbackView = new ImageView(getContext(), null, AttrIds.toolbarActionButtonStyle);
        feedbackView.setId(ViewIds.feedback);
        if (iconTintColor != null) {
            ImageViewCompat.setImageTintList(feedbackView, ColorStateList.valueOf(iconTintColor));
        }
        feedbackView.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableIds.ic_feedback));
        feedbackView.setTag("feedback");
        feedbackView.setContentDescription(AndroidResources.getString(StringIds.feedback));
        feedbackView.setVisibility(View.GONE);
        setActionButtonPadding(feedbackView);
        return feedbackView;
    }

    public final LayoutParams createFeedbackParams() {
        LayoutParams lp = new LayoutParams(iconSize, iconSize, Gravity.CENTER, LayoutParams.Role.FEEDBACK);
        return lp;
    }

    /**
     * Width comes from the options_menu_width dimension and height from iconSize.
     */
    public final LayoutParams createOptionsMenuParams() {
        LayoutParams lp = new LayoutParams(AndroidResources.getDimensionPixels(ResourceIds.options_menu_width), iconSize, Gravity.CENTER, LayoutParams.Role.OPTIONS_MENU);
        return lp;
    }

    /**
     * The click listener is set only when the context is an AsyncActivityHost, which
     * openPageConfigMenu casts to.
     */
    public final ImageView createOptionsMenuView() {
        final ImageView optionsMenuView = new ImageView(getContext(), null, AttrIds.toolbarActionButtonStyle);
        optionsMenuView.setId(ViewIds.options_menu);
        optionsMenuView.setImageResource(DrawableIds.ic_options_menu);
        if (iconTintColor != null) {
            optionsMenuView.setColorFilter(iconTintColor);
        }
        optionsMenuView.setTag("optionsmenu");
        if (getContext() instanceof AsyncActivityHost) {
            optionsMenuView.setOnClickListener((view) -> openPageConfigMenu(view));
        }
        return optionsMenuView;
    }
}
