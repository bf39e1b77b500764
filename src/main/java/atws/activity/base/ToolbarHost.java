/*
 * Contract for an activity's toolbars: finding views by id or class name, setting the title,
 * search visibility and navigation type, and adding or removing tool views, whose defaults do
 * nothing or return null. The static applyToolbarVisibility applies the delegate's permissions to
 * the page-configuration icon in the decor view and, on each toolbar, to the notification, search,
 * options-menu and feedback views and the navigation type, then requests a layout.
 */
package atws.activity.base;

import android.app.Activity;
import android.view.View;

import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.BaseUIUtil;

import app.navigation.DialogFactory;

import control.AllowedFeatures;

import java.util.List;

public interface ToolbarHost {
    List<View> findViewInToolbar(int viewId);

    List<View> findViewInToolbar(String className);

    default void setSearchVisibility(int visibility) { };

    void setTitle(String title, int titleType);

    static void applyToolbarVisibility(List<TwsToolbar> toolbars, Activity activity, BaseActivityDelegate delegate) {
        // The three-dot icon shows only when the delegate allows it and the activity has config
        // items. The same flag controls each toolbar's options-menu view and, when true, hides the
        // feedback button.
        boolean showPageConfigurationIcon = delegate.allowThreeDotMenu() && DialogFactory.hasConfigItems(activity);
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(activity.getWindow().getDecorView(), showPageConfigurationIcon);

        for (TwsToolbar toolbar : toolbars) {
            View notificationView = toolbar.getNotificationView();
            if (notificationView != null) {
                BaseUIUtil.setVisible(notificationView, delegate.allowNotificationsOnToolbar());
                notificationView.requestLayout();
            }

            View searchView = toolbar.getSearchView();
            if (searchView != null) {
                BaseUIUtil.setVisible(searchView, delegate.allowGlobalSearch());
            }

            View optionsMenuView = toolbar.getOptionsMenuView();
            if (optionsMenuView != null) {
                BaseUIUtil.setVisible(optionsMenuView, showPageConfigurationIcon);
            }

            View feedbackView = toolbar.getFeedbackView();
            if (!AllowedFeatures.isImpact() && feedbackView != null) {
                // Under Impact the feedback view is left as it is. Otherwise it is visible only if
                // the three-dot icon is hidden, feedback is allowed, and the activity is a
                // FeedbackHost whose showFeedbackButton returns true.
                BaseUIUtil.setVisible(feedbackView,  !showPageConfigurationIcon && delegate.allowFeedback() && (activity instanceof FeedbackHost) && ((FeedbackHost) activity).showFeedbackButton());
            }

            TwsToolbar.NavDefaultDrawable navDefaultDrawable = delegate.navigationType(toolbar);
            // A null navigation type leaves the toolbar's current navigation unchanged.
            if (navDefaultDrawable != null) {
                toolbar.setNavigationType(navDefaultDrawable);
            }
            toolbar.requestLayout();
        }
    }

    void setNavigationType(TwsToolbar.NavDefaultDrawable navSandwich);

    /**
     * These defaults return null rather than an empty list, so callers must check for null.
     */
    default List<View> addToolbarCustomToolView(int drawableId, int index, int width, int height, int padding, int margin, String id) { return null; };

    default List<View> addToolbarCustomToolViewToTheEnd(int drawableId, int index, int width, int height, int padding, int margin, String id) { return null; };

    default List<View> addToolbarToolView(int drawableID, int index, String id) { return null; }

    default List<View> addToolbarToolView(int drawableId, String id) { return null; }

    default void removeToolbarToolView(String id) { }

    default void removeToolbarToolView(List<View> id) { };

    default void clearToolbarToolViews() {};

    default void refreshToolbar() { };

    default boolean toolViewPresent(String id) { return false; };
}
