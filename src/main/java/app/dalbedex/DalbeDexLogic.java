/*
 * Drives the settings screen. setup builds the groups and tabs, hooks them to a ViewPager2 and a
 * TabLayout, and on the first layout either scrolls to the selected row or restores scroll
 * position and editor focus from the saved bundle. loadSettings and saveSettings move group values
 * between the views and three persistent maps: account attributes for optional groups, and the
 * main map plus the raw-value map for the rest. setup must run before currentTab, saveState,
 * loadSettings or saveSettings, because it fills the tabs and sections arrays they read.
 */
package app.dalbedex;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.AuthEntry;
import atws.shared.persistent.DalbeDexRowData;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ScrollPositionHolder;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;

import app.resources.AndroidResources;

import utils.CommonUtils2;


public class DalbeDexLogic {
    public Activity activity;
    public ViewGroup root;
    public String accountId;
    public String initialSection;
    public String savedFocus;
    public ViewPager2 viewPager;
    public TabLayout tabLayout;
    public DalbeDexAdapter adapter;
    public DalbeDexGroup[] sections;
    public DalbeDexTab[] tabs;

    public String focusedSectionKey;
    /**
     * The same key is written by saveState and read back in the constructor, so both sides must
     * keep using this field.
     */
    public String focusBundleKey = "section_with_focus";

    /**
     * savedFocus stays null on a fresh start and holds the key of the section whose editor had
     * focus when the state was saved.
     */
    public DalbeDexLogic(Activity activity, ViewGroup root, String accountId, String section, Bundle savedInstanceState) {
        this.activity = activity;
        this.root = root;
        this.accountId = accountId;
        initialSection = section;
        savedFocus = savedInstanceState != null ? savedInstanceState.getString(focusBundleKey) : null;
    }

    private void bindTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(adapter.getPageTitle(position));
    }

    /**
     * Maps the TabLayout selection straight onto the tabs array, so the tab order in buildTabs
     * must match the page order.
     */
    public final DalbeDexTab currentTab() {
        return tabs[tabLayout.getSelectedTabPosition()];
    }

    /**
     * The adapter must be set before TabLayoutMediator.attach, since the mediator creates one tab
     * per adapter item and titles it through bindTabTitle.
     */
    public void setup(Bundle savedInstanceState) {
        viewPager = root.findViewById(R.id.viewpager);
        tabLayout = root.findViewById(R.id.tabs);
        tabs = buildTabs();
        viewPager.setOffscreenPageLimit(tabs.length); // make sure inactive tabs do not destroy their content
        adapter = new DalbeDexAdapter(tabs);
        viewPager.setAdapter(adapter);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> bindTabTitle(tab, position)).attach();

        // Only a fresh start jumps to the tab that holds initialSection; a restored screen keeps
        // the position it comes back with.
        if (savedInstanceState == null) {
            selectSavedTab();
        }

        // Runs once: the listener removes itself at the end, so only the first layout pass scrolls
        // or restores. Without a bundle it scrolls the current tab to its selected row; with one
        // it restores the saved scroll offset and refocuses the editor of the active row in the
        // section saved under focusBundleKey.
        viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                DalbeDexTab currentTab = currentTab();
                if (savedInstanceState == null) {
                    currentTab.scrollToSelected();
                } else {
                    ViewGroup container = currentTab().getContainer();
                    if (container != null) {
                        ScrollPositionHolder scrollPositionHolder = new ScrollPositionHolder(container);
                        scrollPositionHolder.restoreState(savedInstanceState);
                        if (CommonUtils2.isNotEmpty(savedFocus)) {
                            // Every section whose key equals savedFocus gets its active row's
                            // editor focused; sections with no active row are skipped.
                            for (DalbeDexGroup s : sections) {
                                if (CommonUtils2.equalStrings(s.getKey(), savedFocus)) {
                                    DalbeDexRow r = s.findActiveRow();
                                    if (r != null) {
                                        r.getValueEditor().requestFocus();
                                    }
                                }
                            }
                        }
                    } else {
                        CommonUtils2.logErrorMessage("DalbeDexLogic. Attempted to restore viewport before the UI was initialized!");
                    }
                }
                viewPager.removeOnLayoutChangeListener(this);
            }
        });

        // Selecting a page commits the values of that page's tab, so each tab's entries are pushed
        // into its groups on every swipe.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabs[position].commitAll();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Builds five groups and three tabs, and also fills the sections field as a side effect, which
     * loadSettings, saveSettings and allSectionsValid iterate. The Custom rows are enabled, so
     * they get an editor and a validator.
     */
    public final DalbeDexTab[] buildTabs() {
        DalbeDexGroup strikes = new DalbeDexGroup(activity, "STRIKES", false, R.string.STRIKES, R.id.strikes,
                new DalbeDexRow(DalbeDexRowData.STRIKES_4),
                new DalbeDexRow(DalbeDexRowData.STRIKES_8),
                new DalbeDexRow(DalbeDexRowData.STRIKES_12),
                new DalbeDexRow(DalbeDexRowData.STRIKES_20),
                new DalbeDexRow(DalbeDexRowData.STRIKES_ALL),
                new DalbeDexRow("Custom", AndroidResources.getString(R.string.CUSTOM), true, InputType.TYPE_CLASS_NUMBER, new DalbeDexRow.InputValidator() {
                    @Override
                    public boolean validate(String s) {
                        try {
                            // Accepts only positive whole numbers: "12" gives true, while "0"
                            // gives false and "abc" throws NumberFormatException, which falls
                            // through to false.
                            return Integer.valueOf(Integer.parseInt(s)) > 0;
                        } catch (NumberFormatException e) {
                        }

                        return false;
                    }
                }, false)
        );
        DalbeDexGroup standardDeviations = new DalbeDexGroup(activity, "STANDARD_DEVIATION", false, R.string.STANDARD_DEVIATIONS, R.id.standard_deviations,
                new DalbeDexRow("1"),
                new DalbeDexRow("1.5"),
                new DalbeDexRow("2"),
                new DalbeDexRow("2.5"),
                new DalbeDexRow("Custom", AndroidResources.getString(R.string.CUSTOM), true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new DalbeDexRow.InputValidator() {
                    @Override
                    public boolean validate(String s) {
                        try {
                            // Accepts positive decimals: "0.5" gives true, while "0" or "-1" give
                            // false, and unparsable text falls through to false.
                            return Double.valueOf(Double.parseDouble(s)) > 0;
                        } catch (NumberFormatException e) {
                        }

                        return false;
                    }
                }, false)
        );
        DalbeDexGroup period = new DalbeDexGroup(activity, "TIME_PERIOD", true, R.string.TIME_PERIOD, R.id.time_period,
                new DalbeDexRow(DalbeDexRowData.MONTH_1),
                new DalbeDexRow(DalbeDexRowData.MONTHS_3),
                new DalbeDexRow(DalbeDexRowData.MONTHS_6),
                new DalbeDexRow(DalbeDexRowData.YEAR_1),
                new DalbeDexRow(DalbeDexRowData.YEARS_2),
                new DalbeDexRow(DalbeDexRowData.MAX)
        );
        DalbeDexGroup displaySettings = new DalbeDexGroup(activity, "DISPLAY", false, R.string.DISPLAY, R.id.days_to_expiry_display,
                new DalbeDexRow(AndroidResources.getString(R.string.SHOW_DAYS_TO_LTD_UNDER_EXPIRATION), true)
        );
        // Unlike the other groups, this one is built without a title string or view id.
        DalbeDexGroup classes = new DalbeDexGroup(activity, "TRADING_CLASS", true,
                new DalbeDexRow(DalbeDexRowData.ALL_CLASSES),
                new DalbeDexRow(DalbeDexRowData.HIDE_WEEKLIES)
        );
        sections = new DalbeDexGroup[]{strikes, standardDeviations, period, displaySettings, classes};
        // The strikes tab holds the strikes and standard deviation groups, the time period tab
        // holds the period and display groups, and the trading class tab has no layout id and
        // holds only the class group.
        DalbeDexTab strikesTab = new DalbeDexTab(R.string.STRIKES, R.layout.chain_settings_strikes_tab, true, strikes, standardDeviations);
        DalbeDexTab timePeriodTab = new DalbeDexTab(R.string.TIME_PERIOD, R.layout.chain_settings_time_period_tab, false, period, displaySettings);
        DalbeDexTab tradingClass = new DalbeDexTab(R.string.TRADING_CLASS, false, classes);
        return new DalbeDexTab[]{strikesTab, timePeriodTab, tradingClass};
    }

    /**
     * Stops at the first invalid group; an empty sections array counts as valid.
     */
    public final boolean allSectionsValid() {
        for (DalbeDexGroup s : sections) {
            if (!s.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the focused section key only if none is set yet. It checks the current tab's groups
     * in order, stops at the first group whose active row is found, and stores that group's key
     * only when its editor has focus. The scroll offset of the current tab's container is always
     * saved alongside.
     */
    public void saveState(Bundle outState) {
        DalbeDexTab tab = currentTab();
        ViewGroup container = tab.getContainer();
        if (CommonUtils2.isEmptyText(focusedSectionKey)) {
            for (DalbeDexGroup section : tab.getSections()) {
                DalbeDexRow row = section.findActiveRow();
                if (row != null && row.isActive()) {
                    if (row.getValueEditor().hasFocus()) {
                        focusedSectionKey = section.getKey();
                    }
                    // Only the first group with an active row is examined, even when its editor
                    // lacks focus.
                    break;
                }
            }
        }
        outState.putString(focusBundleKey, focusedSectionKey);
        new ScrollPositionHolder(container).saveState(outState);
    }

    /**
     * Selects the first tab containing initialSection; when initialSection is empty or no tab
     * holds it, the selection is left unchanged.
     */
    public final void selectSavedTab() {
        if (CommonUtils2.isNotEmpty(initialSection)) {
            // select the tab holding the requested section
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i].hasSection(initialSection)) {
                    tabLayout.getTabAt(i).select();
                    break;
                }
            }
        }
    }

    /**
     * Does nothing when no storage instance exists. Optional groups read only their account
     * attribute and get a null raw value; other groups read both the main value and the raw custom
     * value under the same key.
     */
    public void loadSettings() {
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            Map<String, String> mainSettings = settings.getDalbeDexData();
            Map<String, String> rawValues = settings.getCustomValues();
            Map<String, String> accountValues = settings.getAccountAttributes(accountId);

            for (DalbeDexGroup g : sections) {
                boolean accountSettings = g.isOptional();
                String key = g.getKey();
                String value = accountSettings ? accountValues.get(key) : mainSettings.get(key);
                String rawValue = accountSettings ? null : rawValues.get(key);
                g.restoreValues(value, rawValue);
            }
        }
    }

    /**
     * Clearing focus first lets a focused row editor store its typed text as the raw value.
     * Invalid data only shows a warning; the activity still finishes with RESULT_OK.
     */
    public void onExit() {
        root.clearFocus();

        if (!allSectionsValid()) {
            Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.CHAIN_SETTINGS_INVALID_DATA_ON_EXIT, Toast.LENGTH_LONG).show();
        }

        activity.setResult(Activity.RESULT_OK, null);
        activity.finish();
    }

    /**
     * Clears focus and commits every tab before reading the groups, so text still in editors is
     * reflected. Valid values go to the account map for optional groups and to the main map
     * otherwise; an invalid group leaves its old stored value in place. For non-optional groups
     * the active row's raw text is stored even when invalid, so the user's entry survives. All
     * three maps are then written back.
     */
    public void saveSettings() {
        root.clearFocus();
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            // load the config objects
            Map<String, String> mainSettings = settings.getDalbeDexData();
            Map<String, String> rawValues = settings.getCustomValues();
            Map<String, String> accountValues = settings.getAccountAttributes(accountId);

            // persist values in the objects before saving to the persistent storage
            for (DalbeDexTab tab : tabs) {
                tab.commitAll();
            }

            for (DalbeDexGroup s : sections) {
                String key = s.getKey();
                if (s.isOptional()) {
                    // if the values are valid we can apply the changes directly
                    if (s.isValid()) {
                        // nullToEmpty stores a missing filled value as an empty string rather than
                        // null.
                        accountValues.put(key, CommonUtils2.nullToEmpty(s.getFilledValue()));
                    }
                } else {
                    // write into the main settings if possible
                    if (s.isValid()) {
                        mainSettings.put(key, CommonUtils2.nullToEmpty(s.getFilledValue()));
                    }

                    // non-optional values have both normal and raw values,
                    // we allow raw values to reflect invalid data
                    AuthEntry activeRow = s.findActiveRow();
                    if (activeRow != null) {
                        // Skipped when the group has no active row, which keeps any previously
                        // stored raw value.
                        rawValues.put(key, CommonUtils2.nullToEmpty(activeRow.getRawValue()));
                    }
                }
            }
            settings.saveDalbeDexData(mainSettings);
            settings.saveCustomValues(rawValues);
            settings.setMapForKey(accountId, accountValues);
        }
    }

}
