/*
 * Builds the view for one config-menu entry and wires it from a PageConfigContext. The constructor
 * inflates a layout chosen by the entry's type and newStyle, then fills in title, colors, icon,
 * checked state and click listeners according to that type. Checkbox and switch entries keep a
 * Boolean in the context data as the source of truth: a click writes it back and syncCheckedState
 * reads it. FEEDBACK entries reveal four emoji buttons, each of which dismisses the host dialog
 * and starts feedback through the activity. The public fields expose the looked-up views to
 * callers.
 */
package g0;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.feedback.EmojIcon;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.util.BaseUIUtil;


import utils.CommonUtils2;

public class PageConfigItemHolder {

    public final View view;
    public View itemContainer;
    public TextView titleView;
    public TextView subtitleView;
    public CheckBox checkBox;
    public SwitchCompat switchView;
    public View infoView;
    public ImageView iconView;
    public PageConfigContext<?> context;
    public View placeholderView;
    public View likeView;
    public View doNotLikeView;
    public View suggestionView;
    public View bugView;
    public final ConfigMenuHost dialog;
    public TextView automationIdView;

    public PageConfigItemHolder(
            final PageConfigContext<?> context,
            LayoutInflater layoutInflater,
            ViewGroup parent,
            ConfigMenuHost dialog,
            final Activity activity) {
        // Passes newStyle false, so the type's classic layoutResId is inflated rather than its
        // bottom-sheet layout.
        this(context, layoutInflater, parent, dialog, activity, false);
    }

    public PageConfigItemHolder(
            final PageConfigContext<?> context,
            LayoutInflater layoutInflater,
            ViewGroup parent,
            ConfigMenuHost dialog,
            final Activity activity,
            boolean newStyle) {
        this.context = context;
        this.dialog = dialog;

        // An entry that is not visible is still shown, but at 0.4 alpha, disabled and without row
        // click listeners.
        boolean enabled = context.isVisible();
        final PageConfigContext.PageConfigType type = context.getType();
        view = layoutInflater.inflate(newStyle ? type.bottomSheetLayoutResId() : type.layoutResId(), parent, false);

        view.setAlpha(enabled ? 1.0f : 0.4f);

        // For CUSTOM, getIconSize supplies the layout resource for the stub. The early return
        // leaves every other view field null and sets no automation id.
        if (type == PageConfigContext.PageConfigType.CUSTOM) {
            ViewStub stub = (ViewStub)view.findViewById(R.id.page_config_stub);
            int layout = context.getIconSize();

            // Inflate once into a throwaway parent to borrow the layout params for the stub
            FrameLayout dummy = new FrameLayout(stub.getContext());
            layoutInflater.inflate(layout, dummy);
            stub.setLayoutParams(dummy.getChildAt(0).getLayoutParams());
            stub.setLayoutResource(layout);
            // inflate replaces the stub with the layout, which keeps the params borrowed above.
            View inflated = stub.inflate();

            context.getClickHandler().bind(inflated, dialog);
            return;
        }

        // A divider above the entry is drawn by tinting the whole item background with
        // accent_color_10.
        if (this.context.isDividerAbove()) {
            view.setBackgroundColor(BaseUIUtil.getThemeColorForView(view, R.attr.accent_color_10));
        }
        itemContainer = view.findViewById(R.id.item_container);
        titleView = (TextView) view.findViewById(R.id.item_title);
        subtitleView = (TextView) view.findViewById(R.id.item_subtitle);
        checkBox = (CheckBox) view.findViewById(R.id.item_check_box);
        switchView = (SwitchCompat) view.findViewById(R.id.item_switch);
        infoView = view.findViewById(R.id.item_info);
        iconView = (ImageView) view.findViewById(R.id.item_icon);

        // SEPARATOR and FEEDBACK get their views looked up but are not filled with title,
        // subtitle, listeners or icon here.
        if (type == PageConfigContext.PageConfigType.SEPARATOR || type == PageConfigContext.PageConfigType.FEEDBACK) {
            // no-op
        } else {
            BaseUIUtil.setVisible(checkBox, type.isCheckbox());
            BaseUIUtil.setVisible(switchView, type.isSwitch());

            BaseUIUtil.setDescriptionPair(titleView, context.getPageName(), context.getItemId());
            titleView.setText(this.context.getPageName());

            // Title color precedence runs as follows: an explicit tint theme attribute from the
            // context comes first, then colorAccent for highlighted entries, then the primary text
            // color.
            Integer tint = this.context.getTintColor();
            if (tint != null) {
                titleView.setTextColor(BaseUIUtil.getThemeColorForView(titleView, tint));
            } else {
                titleView.setTextColor(BaseUIUtil.getThemeColorForView(titleView, this.context.isHighlighted() ? R.attr.colorAccent : android.R.attr.textColorPrimary));
            }
            titleView.setGravity(this.context.getGravity());

            // The subtitle is hidden when the label is empty, but its text and gravity are still
            // set.
            BaseUIUtil.setVisible(subtitleView, !CommonUtils2.isEmptyText(this.context.getLabel()));
            subtitleView.setText(this.context.getLabel());
            subtitleView.setGravity(this.context.getGravity());

            // Action entries run the context action on click and then dismiss the dialog if the
            // type asks for it; disabled entries get no listener.
            if (type.isAction()) {
                if (enabled) {
                    itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PageConfigItemHolder.this.context.getAction().run();
                            if (type.dismiss()) {
                                dialog.dismissPageConfigurationDialog();
                            }
                        }
                    });
                }
            } else if (type.isCheckbox() || type.isSwitch()) {
                syncCheckedState();
                if (enabled) {
                    itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both widgets are toggled whichever one is visible, so they stay in
                            // step; the result is read from the widget matching the type.
                            checkBox.setChecked(!checkBox.isChecked());
                            switchView.setChecked(!switchView.isChecked());
                            Boolean isChecked = type.isCheckbox() ? checkBox.isChecked() : switchView.isChecked();

                            PageConfigContext localContext = PageConfigItemHolder.this.context;
                            // Data is cast to Boolean, so checkable entries must hold a Boolean or
                            // null. The action runs only when the new value differs from the
                            // stored one or nothing was stored: stored true toggled to false saves
                            // false and runs the action.
                            Boolean contextValue = (Boolean) localContext.getData();
                            if (contextValue == null || contextValue.booleanValue() != isChecked.booleanValue()) {
                                localContext.setData(isChecked);
                                localContext.getAction().run();
                            }
                            if (type.dismiss()) {
                                dialog.dismissPageConfigurationDialog();
                            }
                        }
                    });
                }
            }

            // The info view is wired whenever a click action exists, even on disabled entries,
            // because its listener does not check enabled.
            if (this.context.hasClickAction()) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageConfigItemHolder.this.context.getClickAction().run();
                    }
                });
            }

            view.setEnabled(enabled);
            itemContainer.setEnabled(enabled);
            titleView.setEnabled(enabled);
            checkBox.setEnabled(enabled);
            switchView.setEnabled(enabled);

            // The summary resource id is loaded as the icon drawable.
            if (this.context.getSummaryResId() != null) {
                iconView.setVisibility(View.VISIBLE);
                Drawable originalDrawable = AppCompatResources.getDrawable(parent.getContext(), this.context.getSummaryResId());
                // The drawable is copied from its constant state and mutated, so tinting it does
                // not change other drawables loaded from the same resource.
                Drawable tintedDrawable = originalDrawable.getConstantState().newDrawable().mutate();

                // Tint precedence: checked entries get the accent color, enabled ones the title's
                // current text color, and otherwise a badge theme attribute if present; with none
                // of these the icon stays untinted.
                if (this.context.isChecked()) {
                    DrawableCompat.setTint(tintedDrawable, BaseUIUtil.getThemeColorForView(titleView, R.attr.colorAccent));
                } else if (this.context.isEnabled()) {
                    DrawableCompat.setTint(tintedDrawable, titleView.getCurrentTextColor());
                } else if (this.context.getBadge() != null) {
                    DrawableCompat.setTint(tintedDrawable, BaseUIUtil.getThemeColorForView(titleView, this.context.getBadge()));
                }
                iconView.setImageDrawable(tintedDrawable);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        // The LayoutTransition animates the swap from placeholder to options. Turning off
        // parent-hierarchy animation confines it to this row, and the cast requires the feedback
        // layout root to be a LinearLayout.
        if (type == PageConfigContext.PageConfigType.FEEDBACK) {
            LayoutTransition lt = new LayoutTransition();
            lt.setAnimateParentHierarchy(false);
            ((LinearLayout)view).setLayoutTransition(lt);

            placeholderView = view.findViewById(R.id.placeholder);
            likeView = view.findViewById(R.id.like);
            doNotLikeView = view.findViewById(R.id.do_not_like);
            suggestionView = view.findViewById(R.id.suggestion);
            bugView = view.findViewById(R.id.bug);

            // Tapping the row reveals the options; each option sends feedback with its own
            // EmojIcon.
            view.setOnClickListener(view -> showFeedbackOptions(view));

            likeView.setOnClickListener(view -> onLikeClicked(activity, view));

            doNotLikeView.setOnClickListener(view -> onDislikeClicked(activity, view));

            suggestionView.setOnClickListener(view -> onSuggestionClicked(activity, view));

            bugView.setOnClickListener(view -> onBugClicked(activity, view));

        } else {
            // Non-feedback holders keep these null, so callers must check before using them.
            placeholderView = null;
            likeView = null;
            doNotLikeView = null;
            suggestionView = null;
            bugView = null;
        }

        // The automation id view is optional; if a layout lacks it, only a warning is logged.
        automationIdView = (TextView) view.findViewById(R.id.automationId);
        if (automationIdView != null) {
            automationIdView.setText(this.context.getItemId());
        } else {
            CommonUtils2.logWarning("Trying to create PageConfigMenuDataHolder in " + context.getPageName() + " with no id!");
        }
    }

    /**
     * Disabling the row stops later taps on it from firing, while the four options shown below
     * remain clickable.
     */
    private void showFeedbackOptions(View view) {
        this.view.setEnabled(false);
        placeholderView.setVisibility(View.GONE);
        likeView.setVisibility(View.VISIBLE);
        doNotLikeView.setVisibility(View.VISIBLE);
        suggestionView.setVisibility(View.VISIBLE);
        bugView.setVisibility(View.VISIBLE);
    }

    private void onLikeClicked(Activity activity, View view) {
        sendFeedback(activity, EmojIcon.LIKE);
    }

    private void onDislikeClicked(Activity activity, View view) {
        sendFeedback(activity, EmojIcon.DISLIKE);
    }

    private void onSuggestionClicked(Activity activity, View view) {
        sendFeedback(activity, EmojIcon.SUGGESSTION);
    }

    private void onBugClicked(Activity activity, View view) {
        sendFeedback(activity, EmojIcon.BUG);
    }

    public View getView() {
        return view;
    }

    /**
     * Does nothing for types that are neither checkbox nor switch. It copies the stored Boolean
     * into both widgets; null data leaves the widgets unchanged and only logs an error.
     */
    public final void syncCheckedState() {
        if (!context.getType().isCheckbox() && !context.getType().isSwitch()) {
            return;
        }
        if (context.getData() != null) {
            Boolean b = (Boolean) context.getData();
            checkBox.setChecked(b);
            switchView.setChecked(b);
        } else {
            CommonUtils2.logErrorMessage("Page config CheckBox failed to be initialized by initial state");
        }
    }

    /**
     * The activity must be a BaseActivity because of the cast. The dialog is dismissed before
     * feedback starts with the activity's screen name.
     */
    public final void sendFeedback(Activity a, EmojIcon emoj) {
        BaseActivity baseActivity = (BaseActivity)a;

        dialog.dismissPageConfigurationDialog();
        baseActivity.getOrCreateFeedbackLogic().startFeedback(emoj, baseActivity.screenNameForFeedback());
    }

    @Override
    public String toString() {
        return "[" + context.getType().name() + ": title=" + context.getPageName() + "]";
    }
}
