/*
 * Builds a popup listing the page configuration items from a ConfigMenuHost, hides items whose
 * titles are flagged invisible, and appends optional report-problem, debug hot-key and feedback
 * entries. It then sizes the list to one of four fixed widths. The constructor inflates the
 * container and calls rebuildItems. onPageAction and onConfigItems call rebuildItems again, so
 * every change re-fetches the host's item list and lays the rows out from scratch.
 * visibilityByTitle is the only state kept between rebuilds.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigListener;
import atws.shared.app.ActivityDialog;
import atws.shared.log.Uploader;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import g0.PageConfigItemHolder;

import control.AllowedFeatures;

import common.BaseUtils;

import utils.AppConfig;
import utils.CommonUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for the page configuration dialog.
 */
public abstract class PageConfigDialog extends ActivityDialog implements PageConfigListener {
    public final Activity ownerActivity;
    public final ConfigMenuHost configSource;
    public ViewGroup container;
    public abstract void setUpContent();
    public abstract int getContainerId();
    public abstract int getLayoutResId();
    @Override
    public void onPageAction() {
        rebuildItems(); // everytime when button is pressed, we need to re-layout configuration view
    }

    /**
     * Visibility flags keyed by item title. A title absent from the map is shown. Entries are only
     * added or overwritten, never removed, so a hidden title stays hidden until a later
     * onConfigItems sets it back to true.
     */
    public final Map<String, Boolean> visibilityByTitle = new HashMap<>();

    /**
     * Candidate container widths: the minimum width plus 0, 56, 112 and 168 dp. layoutConfigItems
     * picks the first step wider than the measured content.
     */
    public final int[] widthSteps = new int[4];

    public PageConfigDialog(Activity activity, ConfigMenuHost source, int themeId) {
        super(activity, themeId);
        ownerActivity = activity;
        // setUpContent runs before configSource and container are assigned, so an override sees
        // both as null.
        setUpContent();

        int initWidth = AndroidResources.getDimensionPixels(R.dimen.page_config_container_minimum_width);
        for (int i = 0; i < widthSteps.length; i++) {
            widthSteps[i] = initWidth + (BaseUIUtil.dpToPx(56) * i);
        }

        configSource = source;
        container = (ViewGroup) this.getLayoutInflater().inflate(getLayoutResId(), null);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Touching outside the dialog or pressing back cancels it, and the host is told to dismiss
        // the dialog.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                configSource.dismissPageConfigurationDialog();
            }
        }
        );

        // Must follow the inflation above, because layoutConfigItems looks up the button container
        // inside container.
        rebuildItems();
        setView(container);
    }

    /**
     * Tries to open PrivateHotKeyManager only while BaseUIUtil.initialized is false. A failure
     * logs the error and sets the flag, so later calls do not retry.
     */
    private void registerHotKeys() {
        if (!BaseUIUtil.initialized) {
            try {
                PrivateHotKeyManager.open(ownerActivity);
            } catch (Exception e) {
                BaseUIUtil.initialized = true;
                CommonUtils2.logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    // Set 'title' as key and 'state' as value. State could be 'TRUE of FALSE"
    // if state is TRUE than prop should be visible
    @Override
    public void onConfigItems(List<? extends Pair> configItems) {
        // Each pair must hold a String title and a non-null Boolean; anything else fails the cast
        // or the unboxing with an exception. Pairs with blank titles are logged and skipped.
        for (Pair pair : configItems) {
            String key = (String) pair.first;
            boolean value = (boolean) pair.second;
            if (BaseUtils.hasText(key)) {
                visibilityByTitle.put(key, value);
            } else {
                CommonUtils2.logErrorMessage("PageConfigurationDialog: property 'title' is mandatory .");
            }
        }
        // Re-layout right away so newly hidden or shown items take effect while the dialog is
        // open.
        rebuildItems();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("error in PageConfigurationDialog.dispatchTouchEvent() " +
                    "Showing=" + isShowing() + e + "; " +
                    "ev=" + ev, e);
            return false;
        }
    }

    /**
     * Appends a REPORT_PROBLEM action unless an item already has that name (case-insensitive).
     * Repeated rebuilds over the same list therefore add it only once. Running the action opens
     * the user report uploader for USER logs.
     */
    public static void addReportProblemItem(final Activity activity, List<PageConfigContext<? extends Object>> pageConfigItems) {
        for (PageConfigContext<? extends Object> item : pageConfigItems) {
            if (CommonUtils2.equalsIgnoreCaseNullable(item.getPageName(), AndroidResources.getString(R.string.REPORT_PROBLEM))) {
                return; // report problem menu item already created
            }
        }
        Runnable reportProblemAction = new Runnable() {
            @Override
            public void run() {
                Uploader.showUserReport(activity, true, Uploader.LogType.USER);
            }
        };

        pageConfigItems.add(new PageConfigContext(AndroidResources.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION, reportProblemAction, null, "UploadDiagnostics"));
    }

    /**
     * Same duplicate guard as addReportProblemItem, but it matches on the FEEDBACK type rather
     * than on the name, because the feedback item has a null page name.
     */
    public static void addFeedbackItem(List<PageConfigContext<?>> pageConfigItems) {
        for (PageConfigContext<?> item : pageConfigItems) {
            if (item.getType() == PageConfigContext.PageConfigType.FEEDBACK) {
                return; // Feedback menu item already created
            }
        }
        pageConfigItems.add(new PageConfigContext(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
    }

    /**
     * Clears the button container and inflates one row per visible item. While doing so it
     * measures every row that has an item_title view to find the widest one, then sets the
     * container width from widthSteps. If the list is empty or null, it returns after clearing and
     * leaves the width unchanged.
     */
    public final void layoutConfigItems(ViewGroup container, List<PageConfigContext<? extends Object>> pageConfigItems) {
        final ViewGroup buttonContainer = (ViewGroup) container.findViewById(getContainerId());
        buttonContainer.removeAllViews();

        if (CommonUtils2.isEmptyCollection(pageConfigItems)) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();

        int maximumWidth = BaseUIUtil.dpToPx(280); // that is maximum possible width in Dp
        int backgroundStrokeWidth = AndroidResources.getDimensionPixels(R.dimen.page_config_dialog_background_stroke_width);

        int maximumContentWidth = 0;
        int maximumRowWidth = 0;
        boolean addContentWidth = true;

        for (PageConfigContext<? extends Object> pageItem : pageConfigItems) {
            String pageName = pageItem.getPageName();
            boolean visible = true;
            // Untitled items are always shown. Titled items are shown unless visibilityByTitle
            // maps them to false.
            if (BaseUtils.hasText(pageName)) {
                Boolean val = visibilityByTitle.get(pageName);
                visible = val == null ? true : val;
            }
            if (visible) {
                final PageConfigItemHolder pageConfigurationItem = new PageConfigItemHolder(pageItem, inflater, buttonContainer, configSource, ownerActivity);
                final View buttonRow = pageConfigurationItem.getView();
                View title = buttonRow.findViewById(R.id.item_title);
                if (title != null) {
                    final TextView tv = (TextView) title;
                    // Measures the row with width at most 280 dp. A height spec of 0 means
                    // UNSPECIFIED, so the height is unconstrained.
                    buttonRow.measure(View.MeasureSpec.makeMeasureSpec(maximumWidth, View.MeasureSpec.AT_MOST), 0);
                    // The title's text width is measured separately with its own paint and added
                    // to the row width, so long titles push the row toward a wider step.
                    int measuredTextWidth = (int) tv.getPaint().measureText(pageItem.getPageName());
                    // measured row width without paddings
                    int contentWidth = buttonRow.getMeasuredWidth() - (buttonRow.getPaddingStart() + buttonRow.getPaddingEnd());
                    maximumContentWidth = Math.max(contentWidth, maximumContentWidth);
                    // When a row sets a new maximum of measured width plus text width,
                    // addContentWidth is recomputed for that row. It is true only if that row's
                    // width minus padding is at most 0, and in that case the largest content width
                    // of any row is added later.
                    if (buttonRow.getMeasuredWidth() + measuredTextWidth > maximumRowWidth) {
                        addContentWidth = contentWidth <= 0;
                        maximumRowWidth = buttonRow.getMeasuredWidth() + measuredTextWidth;
                    }
                }

                // Separators span the full width at 1 dp height and are inset by the background
                // stroke width on each side. They get an nav_s top margin when keepOpen and an
                // nav_s bottom margin when selected. The continue skips the plain addView below.
                if (PageConfigContext.PageConfigType.SEPARATOR == pageItem.getType()) { // if it is separator than add layout params
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseUIUtil.dpToPx(1)); // create separator and make it match parent
                    params.setMargins(backgroundStrokeWidth, pageItem.isKeepOpen() ? AndroidResources.getDimensionPixels(R.dimen.nav_s) : 0, backgroundStrokeWidth, pageItem.isSelected() ? AndroidResources.getDimensionPixels(R.dimen.nav_s) : 0);
                    buttonContainer.addView(buttonRow, params); // add button row to button container and set margins
                    continue;
                }
                buttonContainer.addView(buttonRow);
            }
        }

        // Example: with widthSteps 400, 512, 624 and 736 px, a computed width of 550 picks 624. A
        // width of 800 finds no larger step, so the loop ends on the last step, 736. If every item
        // is hidden, the computed width is 0 and the first step, 400, is used.
        int calculatedTextTowWidth = maximumRowWidth + (addContentWidth ? maximumContentWidth : 0);
        int extendedWidth = 0;
        for (int i = 0; i < widthSteps.length; i++) {
            extendedWidth = widthSteps[i];
            if (extendedWidth > calculatedTextTowWidth) {
                break;
            }
        }

        ViewGroup.LayoutParams lp = buttonContainer.getLayoutParams();
        lp.width = extendedWidth;
        buttonContainer.setLayoutParams(lp);
    }

    /**
     * Re-fetches the item list from the host on every call and appends the extra entries directly
     * into the returned list before laying it out.
     */
    public final void rebuildItems() {
        List pageConfigItems = configSource.configItemsList();
        if (TwsPersistentSettings.instance.isExtendedLog()) {
            addReportProblemItem(ownerActivity, pageConfigItems);    // add "Report Problem" menu item
        }
        // The debug hot-key entry appears only when all three conditions hold: Impact, a debug
        // config and extended logging. Its action calls registerHotKeys.
        if (AllowedFeatures.isImpact() && AppConfig.getInstance().isDebug() && TwsPersistentSettings.instance.isExtendedLog()) {
            Runnable registerHotKeyTask = () -> registerHotKeys();
            pageConfigItems.add(new PageConfigContext(AndroidResources.getString(R.string.INVOKE_DEBUG_KEY), PageConfigContext.PageConfigType.ACTION, registerHotKeyTask, null, "InvokeDebugHotKey"));
        }
        // Feedback is offered only outside Impact, and only when the owner is an AsyncActivityHost
        // that allows feedback.
        if (!AllowedFeatures.isImpact() && ownerActivity instanceof AsyncActivityHost && ((AsyncActivityHost) ownerActivity).allowFeedback()) {
            addFeedbackItem(pageConfigItems);
        }

        layoutConfigItems(container, pageConfigItems);
    }
}
