/*
 * Builds and drives the alert-condition editor: four condition sections (contract, price, range
 * and other) and a notification section, each wired to views looked up through an AlertHost.
 * refreshOrder pushes an AlertInfo into the UI by unchecking every section and letting each one
 * read back the conditions it recognises, then binding the notification toggles. Editing a slider
 * or stepper checks its section through onValueChanged, and fillOrder later collects
 * AlertCondition lists from the checked sections into the alert and stores the send message. The
 * static helpers build the same condition lists straight from the ConditionsModel defaults held by
 * Control, without any UI. Contract rows from an unchecked contract section are kept in
 * TwsPersistentSettings between sessions, and the same settings supply a fallback e-mail for the
 * message field.
 */
package app.alert;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import alert.AlertInfo;
import alert.AlertInfo.AlertCondition;
import alert.ReportType;
import alert.StatusChecks;

import alerts.AlertsUtility;

import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.locale.LocalizedStrings;
import app.resources.AndroidResources;

import atws.shared.activity.config.BaseTimeZoneAdapter;
import atws.shared.activity.config.TimeZoneDialog;
import atws.shared.app.ActivityDialog;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.component.ConditionHost;
import atws.shared.ui.component.SeekBarAdapter;
import atws.shared.ui.component.SeekBarAdapter.ValueChangeListener;
import atws.shared.util.BaseUIUtil;

import common.BaseUtils;

import control.Control;

import defaults.ConditionsModel;
import defaults.ConditionsModel.ConditionDefaults;
import defaults.ConditionsModel.ContractState;
import defaults.ConditionsModel.OtherState;
import defaults.ConditionsModel.PercentState;
import defaults.ConditionsModel.PriceState;
import defaults.ConditionsModel.RangeState;
import defaults.ConditionsModel.SeekRange;

import utils.CommonUtils2;
import utils.ListFilter;
import utils.VectorList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Panel with the alert condition sections and the notification options.
 */
public class ConditionsPanel {

    /**
     * Conditions
     */
    public final List<ConditionSection<?>> sections = new ArrayList<>();
    /**
     * Kept apart from the generic list as well, so checkContracts and saveContracts can reach the
     * contract-specific methods without a cast.
     */
    public final ContractSection contractSection;
    public ToggleSection toggleSection;

    public ConditionsPanel(AlertHost activity) {
        contractSection = new ContractSection(activity, ViewIds.contract_section, ViewIds.contract_title, ViewIds.contract_value, ViewIds.contract_row);
        sections.add(contractSection);
        sections.add(new PriceSection(activity, ViewIds.price_section, ViewIds.price_title, ViewIds.price_value, ViewIds.price_row));
        sections.add(new RangeSection(activity, ViewIds.range_section, ViewIds.range_title, ViewIds.range_value, ViewIds.range_row));
        sections.add(new OtherSection(activity, ViewIds.other_section, ViewIds.other_title, ViewIds.other_value, ViewIds.other_row));
        // The notification section is not added to sections, so reset, anyChecked, hideAll,
        // loadState and saveState never touch it; only fillOrder and refreshOrder reach it
        // directly.
        toggleSection = new ToggleSection(activity, ViewIds.notification_section);
        // Every section starts from its reset state before any order is loaded, so the checkbox
        // and the slider and stepper values are defined even if refreshOrder is never called.
        for (ConditionSection<?> s : sections) {
            s.reset();
        }
    }

    /**
     * Thin alias of markColorSpan, used by the section constructors to colour their header texts.
     */
    public static SpannableString colorSpan(String str, int color) {
        return markColorSpan(str, color);
    }

    /**
     * Alias of loadConditions; every static helper below reads its defaults through this call on
     * each use rather than keeping a copy.
     */
    public static ConditionsModel conditions() {
        return loadConditions();
    }

    /**
     * Adds the enabled default conditions to the supplied alert.
     */
    public static void applyConditions(AlertInfo alert) {
        // A null alert is ignored; otherwise the four default groups are appended in contract,
        // price, range, other order to the alert's existing conditions.
        if (alert == null) {
            return;
        }
        ContractSection.applyNotChecked(alert);
        PriceSection.addConditions(alert);
        RangeSection.addRangeConditions(alert);
        OtherSection.addDefaultCondition(alert);
    }

    /**
     * Describe, who receive alert notification.
     */
    public static String describeCondition(AlertInfo alert) {
        // Null is returned both for a null alert and for one without a notify type, and
        // ToggleSection.bind then hides the notify row instead of showing this text.
        if (alert == null || !alert.hasNotifyType()) {
            return null;
        }

        // A notify type of exactly 1 selects the first label and any other value the second; the
        // destination is appended after a colon, for example "label: destination".
        return AndroidResources.getString(alert.getNotifyType() == 1 ? StringIds.notify_type_one : StringIds.notify_type_other) + ": " + alert.getNotifyDestination();
    }

    public static ConditionsModel loadConditions() {
        return Control.getInstance().getConditionsModel();
    }

    /**
     * Mark all data between ${start} and ${end} with color.
     */
    public static SpannableString markColorSpan(String conditionText, int color) {
        // The start index is taken from the original text, but the end index is searched after the
        // start marker is removed, so both indices refer to the final text. Example: "Buy
        // ${start}AAPL${end} now" gives from 4, text "Buy AAPL${end} now", to 8, and "AAPL" (4 to
        // 8) is coloured in "Buy AAPL now".
        int from = conditionText.indexOf("${start}");
        String text = conditionText.replace("${start}", "");
        int to = text.indexOf("${end}");
        text = text.replace("${end}", "");

        SpannableString content = new SpannableString(text);
        // Without both markers the text is returned with the markers stripped and no colour span;
        // replace removes every occurrence, but only the first pair sets a span.
        if (from >= 0 && to >= 0) {
            content.setSpan(new ForegroundColorSpan(color), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return content;
    }

    /**
     * True as soon as one of the four condition sections is checked; the notification toggles do
     * not count.
     */
    public boolean anyChecked() {
        for (ConditionSection<?> section : sections) {
            if (section.isChecked2()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the contract section; its checkbox listener then refreshes the title and value
     * colours.
     */
    public void checkContracts() {
        contractSection.setChecked2(true);
    }

    /**
     * Hides the open dialogs of all sections.
     */
    public void hideAll() {
        for (ConditionSection<?> section : sections) {
            section.hideDialogs();
        }
    }

    /**
     * Each section reads its own checkbox state, stored under its section view id; a missing entry
     * leaves the current state unchanged.
     */
    public void loadState(Subscription alertState) {
        for (ConditionSection<?> section : sections) {
            section.loadState(alertState);
        }
    }

    /**
     * Writes every section's checkbox state under its section view id, the same key loadState
     * reads.
     */
    public void saveState(Subscription alertState) {
        for (ConditionSection<?> section : sections) {
            section.saveState(alertState);
        }
    }

    /**
     * Delegates to ContractSection.persistRows, which stores the rows only while the contract
     * section is unchecked.
     */
    public void saveContracts() {
        contractSection.persistRows();
    }

    /**
     * Fills the alert conditions from the checked sections.
     */
    public void fillOrder(AlertInfo order, boolean includeNotChecked) {
        // The collected list replaces the order's conditions as a whole, so conditions from
        // unchecked sections that were on the order before are dropped unless includeNotChecked is
        // true.
        VectorList conditions = new VectorList();
        for (ConditionSection<?> section : sections) {
            List<AlertCondition> list;
            // With includeNotChecked true every section contributes, for example so contract rows
            // can be kept even when their section is switched off.
            if (!section.isChecked2() && !includeNotChecked) {
                list = null;
            } else {
                list = section.buildConditions();
            }
            // ContractSection returns an empty list when it has no rows; such lists and nulls add
            // nothing.
            if (list != null && !list.isEmpty()) {
                conditions.addAll(list);
            }
        }

        // saveValue writes the message to the host's current alert, not to this order parameter,
        // so the two are expected to be the same object.
        order.setConditions(conditions);
        // store the send message after the conditions
        toggleSection.saveValue();
    }

    /**
     * Updates UI to reflect alert state
     */
    public void refreshOrder(AlertInfo order) {
        // A null order leaves the UI as it is, including the toggle bindings.
        if (order == null) {
            return;
        }

        // Unchecking first lets loadFromOrder decide the checked state only from the order's
        // conditions, the persisted contracts and the defaults; a stale check from a previous
        // order would otherwise remain.
        for (ConditionSection<?> section : sections) {
            section.setChecked2(false);
            section.loadFromOrder(order);
        }
        // bind toggle
        toggleSection.bind(order);
    }

    /**
     * Two mutually exclusive toggles: the first sends the notification to the alert's notify
     * destination, the second sends the text in inputField. bind must run before the toggles react
     * to taps, and saveValue reads the result.
     */
    public static class ToggleSection extends BaseSection {

        public final AlertHost activity;
        public CompoundButton firstToggle;   // notification type toggle
        public CompoundButton secondToggle;
        public EditText inputField;
        public View headerView;
        public View lowerRow;
        public View optionRow;
        public TextView labelView;

        /**
         * Makes the pair behave like radio buttons: whichever toggle fires ends checked and the
         * other unchecked, so tapping an already checked toggle leaves it checked.
         */
        public final CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Listeners are removed before the programmatic setChecked calls and restored
                // afterwards; without that each call would re-enter this method and the two
                // toggles would keep flipping each other.
                final int id = buttonView.getId();
                // disable listeners to only one change in toggle state
                secondToggle.setOnCheckedChangeListener(null);
                firstToggle.setOnCheckedChangeListener(null);

                if (id == ViewIds.message_toggle) {
                    secondToggle.setChecked(true);
                    firstToggle.setChecked(false);
                } else if (id == ViewIds.notify_type_toggle) {
                    secondToggle.setChecked(false);
                    firstToggle.setChecked(true);
                }
                //reenable listeners
                secondToggle.setOnCheckedChangeListener(this);
                firstToggle.setOnCheckedChangeListener(this);
            }
        };

        /**
         * All views are looked up inside the notification section view found by BaseSection.
         */
        public ToggleSection(AlertHost activity, int rowId) {
            super(activity, rowId);
            this.activity = activity;
            headerView = view.findViewById(ViewIds.notify_type_header);
            firstToggle = (CompoundButton) view.findViewById(ViewIds.notify_type_toggle);
            secondToggle = (CompoundButton) view.findViewById(ViewIds.message_toggle);
            lowerRow = view.findViewById(ViewIds.notify_type_row);
            optionRow = view.findViewById(ViewIds.message_row);
            inputField = (EditText) view.findViewById(ViewIds.message_input);
            labelView = (TextView) view.findViewById(ViewIds.notify_type_label);
        }

        /**
         * Attaches the listeners before the state is set at the end, so those final setChecked
         * calls go through toggleListener and the pair stays exclusive. Calling bind again
         * replaces the listeners rather than adding more.
         */
        public void bind(AlertInfo order) {
            secondToggle.setOnCheckedChangeListener(toggleListener);
            firstToggle.setOnCheckedChangeListener(toggleListener);

            // rows check their toggle
            lowerRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    firstToggle.setChecked(true);
                }
            });
            optionRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    secondToggle.setChecked(true);
                }
            });
            inputField.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    secondToggle.setChecked(true);
                }
            });

            // Without a notify type only the message option is shown: the notify row, the header
            // and the second toggle are hidden, and the message row is aligned to the parent's
            // right edge.
            boolean notifyTypeAvailable = order != null && order.hasNotifyType();
            if (notifyTypeAvailable) {
                lowerRow.setVisibility(View.VISIBLE);
                labelView.setText(describeCondition(order));
            } else {
                lowerRow.setVisibility(View.GONE);
                //hide first row and upper toggle, bottom row became the top
                headerView.setVisibility(View.GONE);
                secondToggle.setVisibility(View.GONE);
                LayoutParams params = (LayoutParams) optionRow
                        .getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }

            // A saved message wins over the stored e-mail; the e-mail is only a prefill and does
            // not by itself select the message toggle.
            String savedMessage = order != null ? order.getSendMessage() : null;
            boolean hasSendMessage = !BaseUtils.isEmpty(savedMessage);
            if (hasSendMessage) {
                inputField.setText(savedMessage);
            } else {
                String email = TwsPersistentSettings.instance.getEmail();
                if (!BaseUtils.isEmpty(email)) {
                    inputField.setText(email);
                }
            }

            // The message toggle is selected when a message was saved or when there is no notify
            // type. Example: a notify type and no saved message give second unchecked and first
            // checked; a saved message gives second checked and first unchecked.
            secondToggle.setSelected(hasSendMessage || !notifyTypeAvailable);
            secondToggle.setChecked(hasSendMessage || !notifyTypeAvailable);
            // with a notify type the first toggle is selected when there is no saved message
            if (notifyTypeAvailable) {
                firstToggle.setSelected(!hasSendMessage);
                firstToggle.setChecked(!hasSendMessage);
            }
        }

        // Stores the message of the input field in the current alert when the message toggle is checked
        public boolean saveValue() {
            // An unchecked message toggle stores an empty string, which clears any message set
            // earlier on the alert.
            String message = "";
            if (secondToggle.isChecked()) {
                message = inputField.getText().toString();
            }

            // With no subscription or no current alert nothing is stored, yet true is still
            // returned; the method has no failing result.
            Subscription alert = activity.subscription();
            AlertInfo order = alert != null ? alert.getCurrentAlert() : null;
            if (order != null) {
                order.setSendMessage(message);
            }
            return true;
        }
    }

    /**
     * Basic class representing quote conditions: percent change, price range
     * and contracts.
     *
     * @param <Defaults> defaults for condition class
     */
    public abstract static class ConditionSection<Defaults extends ConditionDefaults> extends BaseSection implements
            OnCheckedChangeListener, ValueChangeListener {

        /**
         * Row outside the section view, found through the host, whose tap flips the checkbox just
         * like toggleRow does.
         */
        public final View rowView;
        public final CompoundButton checkBox;
        public final TextView titleView;
        public final TextView valueView;
        public final View toggleRow;
        /**
         * The three colours are read from the theme once, when the section is built, and
         * updateLabels chooses between them on every checkbox change.
         */
        public final int checkedTitleColor;
        public final int uncheckedColor;
        public final int checkedValueColor;

        /**
         * rowView, titleView and valueView are searched in the whole host, while checkBox and
         * toggleRow are searched only inside this section's view, so each section must contain its
         * own section_check_box and section_toggle_row.
         */
        public ConditionSection(final AlertHost activity, int sectionId, int sectionTitleId, int selectorId, int sectionRowId) {
            super(activity, sectionId);
            // condition selector row
            rowView = activity.findViewById(sectionRowId);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            //label for rowView
            titleView = (TextView) activity.findViewById(sectionTitleId);
            //user value for rowView
            valueView = (TextView) activity.findViewById(selectorId);
            // checkbox, which indicates the selected condition
            checkBox = (CompoundButton) view.findViewById(ViewIds.section_check_box);
            // toggleRow -- clickable row, which toggles the checkbox
            toggleRow = view.findViewById(ViewIds.section_toggle_row);
            toggleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            // From here on every checkbox change, including calls from setChecked2, runs
            // updateLabels, which keeps the title text and colours in line with the checked state.
            checkBox.setOnCheckedChangeListener(this);
            checkedTitleColor = BaseUIUtil.getThemeColor(activity.getActivity(), AttrIds.title_color);
            uncheckedColor = BaseUIUtil.getThemeColor(activity.getActivity(), AttrIds.dimmed_text_color);
            checkedValueColor = BaseUIUtil.getThemeColor(activity.getActivity(), AttrIds.highlight_color);
            // Runs last because it reads checkBox and the three colour fields, which are only
            // assigned above.
            updateLabels();
        }

        /**
         * Any change to a slider or stepper that names this section as its listener checks the
         * section, so editing a value turns the condition on.
         */
        @Override
        public void onValueChanged() {
            setChecked2(true);
        }

        /**
         * Package-private hook that sets the starting values; the panel constructor calls it for
         * each listed section.
         */
        abstract void reset();

        /**
         * Defaults are applied only when the settings flag isMtaCreated is false and the order's
         * status passes StatusChecks.isInactive; otherwise the values already on screen are kept.
         */
        public final void applyDefaultsIfNeeded(AlertInfo order, Defaults defaults) {
            if (TwsPersistentSettings.instance.isMtaCreated() || !StatusChecks.isInactive(order.getAlertStatus())) {
                return;
            }
            setDefaults(order, defaults);
        }

        /**
         * Base behaviour only sets the checkbox from the defaults' enabled flag; ContractSection
         * first adds rows.
         */
        public void setDefaults(AlertInfo order, Defaults defaults) {
            setChecked2(defaults.isEnabled());
        }

        /**
         * Checked: title shows the "on" text in the title colour and the value uses the highlight
         * colour; unchecked: the "off" text and both views use the dimmed colour.
         */
        public final void updateLabels() {
            boolean checked = checkBox.isChecked();
            titleView.setText(checked ? StringIds.section_on : StringIds.section_off);
            titleView.setTextColor(checked ? checkedTitleColor : uncheckedColor);
            valueView.setTextColor(checked ? checkedValueColor : uncheckedColor);
        }

        public boolean isChecked2() {
            return checkBox.isChecked();
        }

        /**
         * A null state means nothing was stored for this section's id, and the checkbox is left as
         * it is.
         */
        public void loadState(Subscription alertState) {
            Boolean state = alertState.getOptionState(view
                    .getId());
            if (state != null) {
                setChecked2(state);
            }
        }

        public void saveState(Subscription alertState) {
            alertState.setOptionState(view
                    .getId(), isChecked2());
        }

        /**
         * Creates conditions for this section.
         */
        public abstract List<AlertCondition> buildConditions();

        /**
         * Display conditions (loaded from order) in this section.
         *
         * @param order valued order details page
         */
        public abstract void loadFromOrder(AlertInfo order);

        /**
         * Override this method to close all active dialogs on section
         */
        public void hideDialogs() {

        }

        /**
         * The checkbox listener fires only if the value actually changes, and then updateLabels
         * runs.
         */
        public void setChecked2(boolean isChecked) {
            checkBox.setChecked(isChecked);
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateLabels();
        }
    }

    /**
     * Percent changes and Set Up price ranges sections.
     */
    public static class PriceSection extends ConditionSection<PriceState> implements View.OnClickListener {

        /**
         * Percent slider; its adapter below maps progress in reverse, so the left end of the bar
         * is the largest percentage.
         */
        public final SeekBarAdapter slider;
        public final ConditionHost stepper;
        public TextView summaryView;
        /**
         * Index of the current time-zone string in AlertsUtility.getAllowedTimezones(), set by
         * setCurrency and used to preselect the dialog entry.
         */
        public int currencyDigits;
        /**
         * Holds the time-zone name chosen in setCurrency and is passed as the time zone of every
         * condition buildConditions creates.
         */
        public String currency;
        public int textColor;
        public TimeZoneDialog dialog;
        public int accentColor;

        /**
         * textColor colours the header markers and accentColor the bracketed suffix that
         * updateSummary appends.
         */
        public PriceSection(final AlertHost activity, int sectionId, int sectionTitleId, int selectorId,
                               int sectionRowId) {
            super(activity, sectionId, sectionTitleId, selectorId, sectionRowId);

            textColor = BaseUIUtil.getThemeColor(activity.getActivity(), AttrIds.highlight_color);
            accentColor = BaseUIUtil.getThemeColor(activity.getActivity(), AttrIds.dimmed_text_color);

            final View upSectionElement = activity.findViewById(ViewIds.percent_seek_bar);
            TextView header = (TextView) activity.findViewById(ViewIds.price_header);
            header.setText(colorSpan(AndroidResources.getString(StringIds.price_header_text), textColor));

            // Example of computeValue with range 1..99 step 1: progress 0 gives 99 and progress 98
            // gives 1, so moving the bar right lowers the percentage.
            slider = new SeekBarAdapter(upSectionElement, this) {
                @Override
                public float computeValue() {
                    int seekBarProgress = seekBar.getProgress();
                    return maxValue - seekBarProgress * step;
                }

                @Override
                public void setValue(float seekBarValue) {
                    if (seekBarValue < minValue || seekBarValue > maxValue) {
                        CommonUtils2.logErrorMessage("SeekBarAdapter progress=" + seekBarValue
                                + ", is out of min-max range [" + minValue + "-"
                                + maxValue + "]");
                    }
                    // Inverse of computeValue: progress = (max - value) / step, rounded to the
                    // nearest step. With range 1..99 step 1, a value of 10 gives progress 89, and
                    // computeValue maps 89 back to 99 - 89 = 10. A value outside the range is only
                    // logged, not clamped, so it can yield a negative or oversized progress.
                    int seekBarPosition = Math.round((maxValue - seekBarValue) / step);
                    seekBar.setProgress(seekBarPosition);
                }
            };

            // Range is set before adjustRange, which works from these limits; the percentage runs
            // from 1 to 99 in steps of 1.
            slider.setSuffix("%");
            slider.setRange(1, 99, 1);
            slider.adjustRange();

            // Price stepper with one fraction digit and a "K" suffix, limited to -100000..100000
            // in steps of 500; the 1000 argument is passed on to ConditionHost as given.
            stepper = new ConditionHost(view, ViewIds.price_stepper, 1000,
                    this);

            stepper.setFractionDigits(1);

            stepper.setSuffix("K");
            stepper.setRange(-100000, 100000, 500);
            stepper.refresh();

            // time zone selector
            view.findViewById(ViewIds.time_zone_selector).setOnClickListener(this);

            summaryView = (TextView) view.findViewById(ViewIds.time_zone_summary);

            // help icon
            view.findViewById(ViewIds.time_zone_help).setOnClickListener(
                    new View.OnClickListener() {
                        // Toast placement works from the summary's vertical position on screen:
                        // the toast is measured against the screen width, with the height spec
                        // left at 0.
                        public void onClick(View v) {
                            // show the toast above the summary when it fits, below it otherwise
                            int[] screenLoc = new int[2];
                            summaryView.getLocationOnScreen(screenLoc);
                            int selectedItemHeight = screenLoc[1];

                            Toast helpToast = Toast.makeText(
                                    view.getContext(),
                                    AndroidResources.getString(StringIds.time_zone_help_text), Toast.LENGTH_LONG);
                            DisplayMetrics displayMetrics = BaseUIUtil.getDisplayMetricsForContext(activity.getActivity());

                            // first measure match limiting sizes: for width - width of screen, and unlimited for height
                            Integer measuredHeight = null;
                            View toastView = helpToast.getView();
                            if (toastView != null) {
                                toastView.measure(MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels,
                                        MeasureSpec.AT_MOST), 0);
                                measuredHeight = toastView.getMeasuredHeight();
                            }

                            // Example: summary at y 300 and a toast 120 high give 300 - 120 - 20 =
                            // 160, not negative, so the toast is anchored at the bottom with
                            // offset heightPixels - 300 and its bottom edge sits at the summary;
                            // at y 100 the result is -40 and the toast is anchored at the top with
                            // offset 100.
                            int margins = 20;
                            Integer toastTopPosition = measuredHeight != null ? selectedItemHeight - measuredHeight
                                    - margins : null;
                            // If the toast has no view, measuredHeight and toastTopPosition stay
                            // null and the bottom anchoring is used.
                            boolean fitsTopScreen = (toastTopPosition != null && toastTopPosition < 0);
                            if (fitsTopScreen) {
                                helpToast.setGravity(Gravity.TOP, 0, selectedItemHeight);
                            } else {
                                helpToast.setGravity(Gravity.BOTTOM, 0, displayMetrics.heightPixels - selectedItemHeight);
                            }
                            helpToast.show();
                        }
                    });
        }

        /**
         * Uses the model defaults, not the UI: if either the percent or the price default is
         * enabled, all three price conditions are appended, with the device's default time zone.
         */
        public static void addConditions(AlertInfo order) {
            ConditionsModel conditions = conditions();
            PercentState percentState = conditions.getPercent();
            PriceState priceState = conditions.getPrice();
            if (percentState.isEnabled() || priceState.isEnabled()) {
                List<AlertCondition> list = PriceSection.buildPriceConditions(
                        percentState.getValue(), priceState.getLowValue(),
                        priceState.getHighValue(), AlertsUtility.formatTimeZoneName(TimeZone.getDefault()));
                order.getConditions().addAll(list);
            }
        }

        /**
         * Returns the low bound, the high bound and the percent condition in that order, all
         * sharing the time-zone string passed as currency. The list comes from Arrays.asList and
         * has a fixed size, so callers copy it with addAll.
         */
        public static List<AlertCondition> buildPriceConditions(float progress, float low, float high, String currency) {
            AlertCondition changePercent = new AlertCondition();
            changePercent.setType(ReportType.TYPE_FOUR.getId());
            // The cast truncates the percentage, so 10.7 is stored as "10"; the price bounds below
            // keep their float text, for example -10000 becomes "-10000.0".
            changePercent.setValue(String.valueOf((int) progress));
            changePercent.setOperator("<="); //NON-NLS
            changePercent.setLogicBind("o");
            changePercent.setTimeZone(currency);

            AlertCondition setUpPriceRangeLow = new AlertCondition();
            setUpPriceRangeLow.setType(ReportType.TYPE_NINE.getId());
            setUpPriceRangeLow.setValue(String.valueOf(low));
            setUpPriceRangeLow.setOperator("<=");
            setUpPriceRangeLow.setLogicBind("o");
            setUpPriceRangeLow.setTimeZone(currency);

            AlertCondition setUpPriceRangeHigh = new AlertCondition();
            setUpPriceRangeHigh.setType(ReportType.TYPE_NINE.getId());
            setUpPriceRangeHigh.setValue(String.valueOf(high));
            setUpPriceRangeHigh.setOperator(">=");
            setUpPriceRangeHigh.setLogicBind("o");
            setUpPriceRangeHigh.setTimeZone(currency);

            return Arrays.asList(
                    setUpPriceRangeLow,
                    setUpPriceRangeHigh, changePercent);
        }

        @Override
        public void hideDialogs() {
            dismissDialog();
        }

        /**
         * Starting state: unchecked, 10 percent, a USD label suffix and a -10000..10000 price
         * range.
         */
        @Override
        public void reset() {
            setChecked2(false);
            slider.setValue(10);
            updateSummary("USD");
            stepper.setLowValue(-10000);
            stepper.setHighValue(10000);
        }

        /**
         * Always returns three conditions; the checkbox decides in fillOrder whether they are
         * used.
         */
        @Override
        public List<AlertCondition> buildConditions() {
            return buildPriceConditions(slider.getValue(), stepper.getLowValue(),
                    stepper.getHighValue(), currency);
        }

        /**
         * The slider and stepper limits are reset from the model before any value is restored, so
         * restored values are placed within the current limits.
         */
        @Override
        public void loadFromOrder(AlertInfo order) {
            PercentState percentState = conditions().getPercent();
            slider.setRangeFrom(percentState);
            PriceState priceState = conditions().getPrice();
            stepper.setRangeFrom(priceState);

            String timeZoneValue = null;
            // The order's conditions are a raw Vector, hence the cast; only the percent and
            // price-range types are read and all others are skipped.
            for (AlertCondition condition : (Iterable<AlertCondition>) order.getConditions()) {
                Integer type = condition.getType();
                if (BaseUtils.equalObjects(type, ReportType.TYPE_FOUR.getId())) {
                    // the percent is shown as its absolute value
                    try {
                        // Integer.parseInt rejects text like "10.0"; such a value is logged, the
                        // slider keeps its value and the section is still checked. A stored "-5"
                        // is shown as 5.
                        Integer val = Integer.parseInt(condition
                                .getValue());
                        slider.setValue(Math.abs(val));
                    } catch (Exception e) {
                        CommonUtils2.logErrorWithCause(
                                "Percent value is wrong for:" + condition, e);
                    }
                    // The time zone comes from the first matching condition that has a non-empty
                    // one; later matches cannot override it.
                    if (BaseUtils.isEmpty(timeZoneValue)) {
                        timeZoneValue = condition.getTimeZone();
                    }
                    setChecked2(true);
                } else if (BaseUtils.equalObjects(type, ReportType.TYPE_NINE.getId())) {
                    // restore range constraint
                    float value = 0;
                    try {
                        value = Float.parseFloat(condition.getValue());
                    } catch (Exception e) {
                        CommonUtils2.logErrorWithCause(
                                "Change Value is wrong for:" + condition, e);
                    }
                    // A value for which isZeroOrMaxDouble holds, including the 0 left by a failed
                    // parse, leaves the stepper unchanged, but the section is still checked below.
                    if (!CommonUtils2.isZeroOrMaxDouble(value)) {
                        if (BaseUtils.equalStrings(condition
                                .getOperator(), "<=")) {
                            stepper.setLowValue(value);
                        } else if (BaseUtils.equalStrings(
                                condition.getOperator(), ">=")) {
                            stepper.setHighValue(value);
                        }
                    }
                    if (BaseUtils.isEmpty(timeZoneValue)) {
                        timeZoneValue = condition.getTimeZone();
                    }
                    setChecked2(true);
                }
            }

            // use default values for everything
            if (!isChecked2()) {
                // No percent or price condition was found, so the model defaults are shown and the
                // section may be checked only through applyDefaultsIfNeeded.
                slider.setValue(percentState.getValue());
                stepper.setValues(priceState.getLowValue(), priceState
                        .getHighValue());
                applyDefaultsIfNeeded(order, priceState);
            }
            // Runs for both the restored and the default values so the slider limits and stepper
            // text match whatever was set above.
            slider.adjustRange();
            stepper.refresh();
            // updateSummary ignores an empty base currency, so the label keeps its previous suffix
            // in that case.
            updateSummary(order.getMtaBaseCurrencyValue());

            // fall back to the default time zone
            if (BaseUtils.isEmpty(timeZoneValue)) {
                // Without a time zone on the order the device's default zone is used;
                // matchTimezone then maps the name onto the allowed list before setCurrency stores
                // it.
                timeZoneValue = AlertsUtility.formatTimeZoneName(TimeZone
                        .getDefault());
            }
            timeZoneValue = AlertsUtility
                    .matchTimezone(timeZoneValue);
            setCurrency(timeZoneValue);
        }

        // opens the time zone dialog
        public void onClick(View v) {
            // Lists the allowed time zones with the current one preselected through
            // currencyDigits; this section is passed to the adapter as well.
            BaseTimeZoneAdapter adapter = new TimeZoneDialog.StringTimeZoneAdapter(
                    summaryView.getContext(),
                    AlertsUtility.getAllowedTimezones(), this);
            adapter.setSelectedPosition(currencyDigits);

            // Any earlier dialog is dismissed first, so only the newest one stays referenced in
            // the dialog field.
            dismissDialog();
            dialog = new TimeZoneDialog(adapter,
                    summaryView.getContext(), StringIds.time_zone_dialog_title);
            dialog.show();
        }

        /**
         * The field is read into a local once, so the null check and dismiss act on the same
         * object.
         */
        public final void dismissDialog() {
            ActivityDialog dialog = this.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        // updates the price range label with the currency suffix
        public final void updateSummary(String currency) {
            // An empty or null currency leaves the label untouched.
            if (BaseUtils.isEmpty(currency)) {
                return;
            }

            TextView priceRangeLabel = (TextView) view.findViewById(ViewIds.price_range_label);
            String summary = priceRangeLabel.getText().toString();
            // Strips the suffix added by an earlier call, so repeated calls do not stack up:
            // "Price range (USD)" becomes "Price range" and then "Price range (EUR)".
            int idx = summary.indexOf('(');
            if (idx != -1) {
                summary = summary.substring(0, idx).trim();
            }
            SpannableString str = new SpannableString(summary + " ("
                    + currency + ")");
            // Both spans start at the space before the bracket, so " (EUR)" is drawn dimmed and at
            // 0.9 of the normal size while the label text keeps its style.
            str.setSpan(new ForegroundColorSpan(accentColor),
                    summary.length(), str.length(), // set color
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            str.setSpan(new RelativeSizeSpan(0.9f), summary.length(),
                    str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceRangeLabel.setText(str);
            view.invalidate();
        }

        /**
         * The same string is kept for condition building and looked up for the dialog's
         * preselected index.
         */
        public void setCurrency(String currency) {
            this.currency = currency;
            currencyDigits = ListFilter.indexOfValue(AlertsUtility.getAllowedTimezones(), currency);
            // When the zone matches the device's current one a branded company-time-zone text is
            // shown; otherwise the zone name is shown followed by a marker character.
            if (BaseUIUtil.matchesCurrentTimezone(currency)) {
                summaryView.setText(AndroidResources
                        .getFormattedString(StringIds.company_time_zone, LocalizedStrings
                                .getBrandSubstitution("${companyName}")));
            } else {
                summaryView.setText(currency + " \u25BC");
            }
        }
    }

    /**
     * "Other" section in UI: adds the default alert condition.
     */
    public static class OtherSection extends ConditionSection<OtherState> {

        /**
         * Has no slider or stepper of its own; only the checkbox decides whether its condition is
         * used.
         */
        public OtherSection(AlertHost activity, int rowId, int sectionId, int containerId, int selectorId) {
            super(activity, rowId, sectionId, containerId, selectorId);
        }

        /**
         * When the "other" default is enabled, one copy of AlertInfo.defaultCondition is appended
         * to the order.
         */
        public static void addDefaultCondition(AlertInfo order) {
            if (conditions().getOther().isEnabled()) {
                order.getConditions().add(AlertInfo.defaultCondition.copy());
            }
        }

        @Override
        public void reset() {
        }

        /**
         * Always exactly one condition, a copy of AlertInfo.defaultCondition.
         */
        @Override
        public List<AlertCondition> buildConditions() {
            return Arrays.asList(AlertInfo.defaultCondition.copy());
        }

        /**
         * hasConditionOfKind checks the section; defaults are considered only when the order has
         * no conditions at all, so any other condition on the order prevents them.
         */
        @Override
        public void loadFromOrder(AlertInfo order) {
            if (order.hasConditionOfKind()) {
                setChecked2(true);
            }
            Vector conditions = order.getConditions();
            if (conditions.isEmpty()) {
                applyDefaultsIfNeeded(order, conditions().getOther());
            }
        }
    }

    /**
     * Section with the list of selected contracts.
     */
    public static class ContractSection extends ConditionSection<ContractState> implements View.OnClickListener {

        /**
         * Parent view of the inflated contract rows; it is kept in step with the rows list by
         * addRow, reset and ContractRow.onClick.
         */
        public final ViewGroup container;
        /**
         * One entry per contract, matched by getConidEx in addRow; the list order is the order
         * buildConditions and persistRows write.
         */
        public final List<ContractRow> rows = new LinkedList<>();
        public final AlertHost activity;

        /**
         * Empties the contract container so no rows from an earlier layout state remain, and wires
         * the add-contract button to this section's onClick.
         */
        public ContractSection(AlertHost activity, int rowId, int sectionId, int containerId, int selectorId) {
            super(activity, rowId, sectionId, containerId, selectorId);
            this.activity = activity;

            container = (ViewGroup) activity.findViewById(ViewIds.contract_container);
            container.removeAllViews();
            TextView header = (TextView) activity.findViewById(ViewIds.contract_header);
            header.setText(colorSpan(AndroidResources.getString(StringIds.contract_header_text),
                    BaseUIUtil.getThemeColor(activity.getActivity(), AttrIds.highlight_color)));
            activity.findViewById(ViewIds.add_contract).setOnClickListener(this);
        }

        /**
         * Clears both the views and the list so the two stay in step, then unchecks the section.
         */
        @Override
        public void reset() {
            container.removeAllViews();
            rows.clear();
            setChecked2(false);
        }

        /**
         * Looks for an existing row with the same getConidEx, so a low and a high condition for
         * one contract end up in one row instead of two.
         */
        public final void addRow(SeekRange range, AlertCondition condition) {
            ContractRow row = null;
            // search if this cond exist in the view
            for (ContractRow r : rows) {
                if (BaseUtils.equalStrings(r.condition.getConidEx(), condition.getConidEx())) {
                    row = r;
                    break;
                }
            }

            // row does not exist - create it
            if (row == null) {
                // add row to view
                View container = LayoutInflater
                        .from(activity.getActivity()).inflate(LayoutIds2.alert_contract_row, this.container, false);
                // The row layout is inflated with the container as parent but not attached, then
                // added explicitly so it is appended after the existing rows.
                this.container.addView(container);
                // create row
                row = new ContractRow(container, condition, range, this);
                rows.add(row);
            }

            // A failed parse leaves 0; a value for which isZeroOrMaxDouble holds returns before
            // any bound is set, so the new row keeps the stepper's initial values.
            float value = 0;
            try {
                value = Float.parseFloat(condition.getValue());
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause(
                        "Change Value is wrong for:" + condition, e);
            }
            if (CommonUtils2.isZeroOrMaxDouble(value)) {
                return;
            }
            // "<=" carries the low bound and ">=" the high bound; any other operator leaves the
            // stepper unchanged but the row still exists.
            if (BaseUtils.equalStrings(condition.getOperator(), "<=")) {
                row.stepper.setLowValue(value);
            } else if (BaseUtils.equalStrings(condition.getOperator(), ">=")) {
                row.stepper.setHighValue(value);
            }

            row.stepper.refresh();
        }

        /**
         * Only contract-type conditions create rows; conditions of the other sections in the same
         * list are skipped.
         */
        public final void addRows(List<AlertCondition> fromNotChecked, ContractState range) {
            for (AlertCondition alertCondition : fromNotChecked) {
                if (BaseUtils.equalObjects(alertCondition.getType(), ReportType.TYPE_SEVEN.getId())) {
                    addRow(range, alertCondition);
                }
            }
        }

        /**
         * Adds the model's default contracts to the order and shows them as rows before the base
         * class sets the checkbox from the enabled flag.
         */
        @Override
        public void setDefaults(AlertInfo order, ContractState defaults) {
            List<AlertCondition> notCheckedSaved = collectConditions(order, defaults);
            addRows(notCheckedSaved, defaults);
            super.setDefaults(order, defaults);
        }

        /**
         * Concatenates each row's conditions in row order; no rows gives an empty list, which
         * fillOrder skips.
         */
        @Override
        public List<AlertCondition> buildConditions() {
            List<AlertCondition> list = new ArrayList<>();
            for (ContractRow row : rows) {
                list.addAll(row.toConditions());
            }
            return list;
        }

        /**
         * Rows are built first from the order, then from the persisted unchecked contracts, and
         * only when both give none are the model defaults considered.
         */
        @Override
        public void loadFromOrder(AlertInfo order) {
            List<AlertCondition> conditions = order.getConditions();
            // Every condition is passed on; addRows picks out the contract-type ones, and
            // notChecked records whether at least one was found.
            List<AlertCondition> notCheckedSaved = new ArrayList<>();
            boolean notChecked = false;
            for (AlertCondition condition : conditions) {
                notCheckedSaved.add(condition);
                int type = condition.getType();
                if (type == ReportType.TYPE_SEVEN.getId()) {
                    notChecked = true;
                }
            }
            // Row limits come from the model's contract state at load time.
            ContractState range = conditions().getContract();
            addRows(notCheckedSaved, range);

            if (rows.isEmpty()) {
                // loadSavedConditions returns null when nothing valid was stored; rows restored
                // from there leave the section unchecked, matching persistRows, which stores rows
                // only while unchecked.
                List<AlertCondition> fromNotChecked = loadSavedConditions();
                if (fromNotChecked != null) {
                    addRows(fromNotChecked, range);
                }
                if (rows.isEmpty()) {
                    applyDefaultsIfNeeded(order, range);
                }
            } else {
                // Rows exist, so the section is checked exactly when the order itself carried a
                // contract condition.
                setChecked2(notChecked);
            }
        }

        /**
         * Appends the default contract conditions to the order when the contract default is
         * enabled; the returned list is not needed here.
         */
        public static void applyNotChecked(AlertInfo order) {
            ContractState state = conditions().getContract();
            if (state.isEnabled()) {
                collectConditions(order, state);
            }
        }

        /**
         * Appends to the order and also returns the same conditions, so setDefaults can build rows
         * from exactly what was added.
         */
        public static List<AlertCondition> collectConditions(AlertInfo order, ContractState state) {
            List<AlertCondition> returns = new ArrayList<>();
            List<String> symbols = state.getSymbols();
            List<String> conIds = state.getCurrencies();
            // A missing symbol or currency list gives an empty result and leaves the order
            // unchanged.
            if (symbols == null || conIds == null) {
                return returns;
            }

            float lowValue = state.getLowValue();
            float highValue = state.getHighValue();
            // Symbols and currencies are paired by index up to the shorter list: three symbols and
            // two currencies give two pairs, each with the same low and high bounds.
            int size = Math.min(symbols.size(), conIds.size());
            for (int i = 0; i < size; ++i) {
                List<AlertCondition> list = ConditionFactory.createConditions(symbols.get(i), conIds.get(i), lowValue, highValue);
                order.getConditions().addAll(list);
                returns.addAll(list);
            }
            return returns;
        }

        /**
         * Parses the string written by persistRows: records separated by "|", each with four
         * fields separated by ";", for example "A;B;-2.0;3.0|" gives one call with "A", "B", -2.0
         * and 3.0.
         */
        public static List<AlertCondition> loadSavedConditions() {
            List<AlertCondition> conditions = null;
            String data = TwsPersistentSettings.instance.getMtaNotChecked();
            // notNull turns a missing setting into something the tokenizer can read; empty tokens
            // are skipped by StringTokenizer, so a trailing "|" creates no record.
            StringTokenizer tokenizer = new StringTokenizer(BaseUtils.notNull(data), "|");
            while (tokenizer.hasMoreElements()) {
                String datum = tokenizer.nextToken();
                try {
                    String[] condition = datum.split(";");
                    // Records with fewer than four fields are logged and skipped; fields after the
                    // fourth are ignored.
                    if (condition.length >= 4) {
                        String symbol = condition[0];
                        String currency = condition[1];
                        String low = condition[2];
                        String high = condition[3];
                        // A bad number throws NumberFormatException, caught below, so only that
                        // record is dropped and parsing continues with the next one.
                        List<AlertCondition> list = ConditionFactory.createConditions(symbol, currency, Float.parseFloat(low), Float.parseFloat(high));
                        // The list is created lazily, so the method returns null rather than an
                        // empty list when no record was valid.
                        if (conditions == null) {
                            conditions = new ArrayList<>(list);
                        } else {
                            conditions.addAll(list);
                        }
                    } else {
                        CommonUtils2
                                .logErrorMessage("invalid line formaf of NotCheckedConditions: '"
                                        + datum + "'");
                    }
                } catch (NumberFormatException nfe) {
                    CommonUtils2.logErrorWithCause("invalid data in NotCheckedConditions: '" + datum + "', " + nfe, nfe);
                }
            }
            return conditions;
        }

        /**
         * Row of a selected contract with its range stepper.
         */
        public class ContractRow implements View.OnClickListener {

            /**
             * Per-contract stepper whose value changes are reported to the listener given in the
             * constructor, which addRow sets to the section so edits check it.
             */
            public final ConditionHost stepper;
            public final View view;
            public final AlertCondition condition;
            public final int color;

            /**
             * Inner class, so removing a row can update the enclosing section's container, rows
             * list and checkbox.
             */
            public ContractRow(View v, AlertCondition condition,
                               SeekRange range, ValueChangeListener listener) {
                this.view = v;
                this.condition = condition;
                this.color = BaseUIUtil.getThemeColor(v.getContext(), AttrIds.dimmed_text_color);
                // fill view
                v.findViewById(ViewIds.remove_contract).setOnClickListener(this);

                // Percent values with one fraction digit, no prefix, and limits taken from the
                // contract range given by the section.
                stepper = new ConditionHost(v, ViewIds.contract_stepper, listener);
                stepper.setSuffix("%");
                stepper.setPrefix(null);
                stepper.setRangeFrom(range);
                stepper.setFractionDigits(1);
                stepper.refresh();

                // add spannable contract label
                String contract = BaseUIUtil.applyBidi(condition.getContractDescription()).toString();
                TextView textView = (TextView) v.findViewById(ViewIds.contract_label);
                // The text before the first "(" keeps the normal style and the rest is dimmed and
                // shrunk: "ABC (NASDAQ)" styles "(NASDAQ)". Without a "(" the span starts at the
                // end and covers nothing.
                String appPartr = contract.split("\\(", 2)[0];
                SpannableString str = new SpannableString(contract);
                str.setSpan(new ForegroundColorSpan(color), appPartr.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A factor value greater than 1.0f will increase the text size relative to its original size.
                // A factor value less than 1.0f but greater than 0 will decrease the text size relative to its original size.
                str.setSpan(new RelativeSizeSpan(0.9f), appPartr.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(str);
            }

            /**
             * Persist contract to String
             */
            public void serialize(StringBuilder sb) {
                // Writes one record in the "|"-terminated, ";"-separated layout that
                // loadSavedConditions reads back, with the current stepper bounds.
                sb.append(condition.getConidEx());
                sb.append(";");
                sb.append(condition.getContractDescription());
                sb.append(";");
                sb.append(stepper.getLowValue());
                sb.append(";");
                sb.append(stepper.getHighValue());
                sb.append("|");
            }

            /**
             * Rebuilt from the stored contract data and the current stepper values, so edits made
             * in the row are reflected at build time.
             */
            public List<AlertCondition> toConditions() {
                return ConditionFactory.createConditions(condition.getConidEx(), condition.getContractDescription(), stepper.getLowValue(), stepper.getHighValue());
            }

            // removes this contract row
            public void onClick(View v) {
                // The view and the list entry are removed together so the container and rows stay
                // in step.
                container.removeView(view);
                rows.remove(this);
                // put section into changed state since user modify it
                setChecked2(true);
            }
        }

        /**
         * Delegates adding a contract to the host; new rows arrive later through addRow.
         */
        @Override
        // handles the 'Add contract' button
        public void onClick(View v) {
            activity.addContract();
        }

        /**
         * Only an unchecked section stores its rows; a checked one writes an empty string, which
         * clears any earlier saved rows.
         */
        public void persistRows() {
            String data = "";
            if (!isChecked2()) {
                StringBuilder sb = new StringBuilder();
                for (ContractRow row : rows) {
                    row.serialize(sb);
                }
                data = sb.toString();
            }
            TwsPersistentSettings.instance.setMtaNotChecked(data);
        }

    }

    /**
     * Percent range section whose single stepper gives a low and a high bound, both turned into
     * range-type conditions.
     */
    public static class RangeSection extends ConditionSection<RangeState> {

        /**
         * Holds both bounds; it starts with limits -5..5 in steps of 0.5, and loadFromOrder later
         * replaces them with the model's limits.
         */
        public final ConditionHost stepper;

        public RangeSection(AlertHost activity, int rowId, int sectionId, int containerId, int selectorId) {
            super(activity, rowId, sectionId, containerId, selectorId);
            stepper = new ConditionHost(view, ViewIds.range_stepper, this);
            stepper.setSuffix("%");
            stepper.setRange(-5, 5, 0.5f);
            stepper.setFractionDigits(1);
            stepper.refresh();
            TextView header = (TextView) activity.findViewById(ViewIds.range_header);
            header.setText(colorSpan(AndroidResources.getString(StringIds.range_header_text),
                    BaseUIUtil.getThemeColor(activity.getActivity(), AttrIds.highlight_color)));
        }

        /**
         * Appends the default low and high range conditions to the order only when the range
         * default is enabled.
         */
        public static void addRangeConditions(AlertInfo order) {
            RangeState state = conditions().getRange();
            if (state.isEnabled()) {
                List<AlertCondition> list = buildRangeConditions(
                        state.getLowValue(), state.getHighValue());
                order.getConditions().addAll(list);
            }
        }

        /**
         * Build low and high range condition for alert
         */
        public static List<AlertCondition> buildRangeConditions(float low, float high) {
            // Unlike the price conditions these carry no time zone; the low bound uses "<=" and
            // the high bound ">=", which is how loadFromOrder tells them apart.
            AlertCondition low1 = new AlertCondition();
            low1.setType(ReportType.TYPE_EIGHT.getId());
            low1.setValue(String.valueOf(low));
            low1.setOperator("<=");
            low1.setLogicBind("o");
            AlertCondition high1 = new AlertCondition();
            high1.setType(ReportType.TYPE_EIGHT.getId());
            high1.setValue(String.valueOf(high));
            high1.setOperator(">=");
            high1.setLogicBind("o");
            return Arrays.asList(low1, high1);
        }

        /**
         * Sets only the bounds to -2 and 2; the checkbox stays as it is, and refreshOrder unchecks
         * it before loading.
         */
        @Override
        public void reset() {
            stepper.setValues(-2, 2);
        }

        /**
         * Always two conditions, low then high, taken from the stepper.
         */
        @Override
        public List<AlertCondition> buildConditions() {
            return buildRangeConditions(stepper.getLowValue(),stepper.getHighValue());
        }

        @Override
        public void loadFromOrder(AlertInfo order) {
            // The model's range limits are applied before values are restored, as in PriceSection.
            PriceState state = conditions().getRange();
            stepper.setRangeFrom(state);

            for (AlertCondition condition : (Iterable<AlertCondition>) order.getConditions()) {
                Integer type = condition.getType();
                if (BaseUtils.equalObjects(type, ReportType.TYPE_EIGHT.getId())) {
                    float value = 0;
                    try {
                        value = Float.parseFloat(condition.getValue());
                    } catch (Exception e) {
                        CommonUtils2.logErrorWithCause(
                                "Change Value is wrong for:" + condition, e);
                    }
                    // Unlike PriceSection, a value skipped here also leaves the section unchecked,
                    // so only usable bounds turn the section on.
                    if (CommonUtils2.isZeroOrMaxDouble(value)) {
                        continue;
                    }
                    if (BaseUtils.equalStrings(condition
                            .getOperator(), "<=")) {
                        stepper.setLowValue(value);
                    } else if (BaseUtils.equalStrings(
                            condition.getOperator(), ">=")) {
                        stepper.setHighValue(value);
                    }
                    // Any range condition with a usable value checks the section, even when its
                    // operator is neither "<=" nor ">=".
                    setChecked2(true);
                }
            }
            // No usable range condition was found, so the model defaults are shown and
            // applyDefaultsIfNeeded decides the checkbox.
            if (!isChecked2()) {
                stepper.setValues(state.getLowValue(), state.getHighValue());
                applyDefaultsIfNeeded(order, state);
            }
            stepper.refresh();
        }
    }

    /**
     * Common base that finds a section's root view once; the subclasses look up their child views
     * inside it.
     */
    public abstract static class BaseSection {
        public final View view;

        public BaseSection(AlertHost activity, int sectionId) {
            // The id is looked up in the whole host, so each section id must exist in the host's
            // layout.
            this.view = activity.findViewById(sectionId);
        }
    }
}
