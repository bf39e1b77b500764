/*
 * Shows a bottom sheet that lets the user pick a chart study, browsing either by group or through
 * one searchable, name-sorted list of every study. The dialog owns one StudiesPanel, which keeps
 * the current display mode and rebuilds its row views and their holders whenever that mode
 * changes. Each row holder hides or shows its view against the search query supplied by the
 * panel's SearchWatcher. Moving into or out of a group runs two chained container animations, and
 * the rows are rebuilt when the second one starts. Picking a study either opens a separate
 * activity dialog or adds a copy of the study to StudyConfigs and closes the sheet.
 */
package atws.shared.chart;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.ids.AnimationIds;
import app.ids.ColorIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.StyleRes;
import app.ids.ViewIds;
import app.chart.model.StudyConfigs;
import app.chart.model.StudyGroup;
import app.chart.model.StudySettings;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import atws.shared.ui.AnimationListenerAdapter;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


/**
 * Bottom sheet dialog for selecting and adding a study to the chart.
 */
public class AddStudyDialog extends BottomSheetDialog {

    /**
     * Replaced on every initPanel call, so callers must not hold on to an older panel.
     */
    public StudiesPanel m_studiesPanel;
    
    // Comparator for sorting studies by name
    public static final Comparator<StudySettings> s_studyComparator = new Comparator<StudySettings>() {
        // Empty or null names sort before all others and compare equal to each other.
        @Override
        public int compare(StudySettings t, StudySettings t1) {
            // Identical references, including two null names, compare equal before any emptiness
            // test.
            if (t.getName() == t1.getName()) {
                return 0;
            }
            
            // Also handle null cases
            if (CommonUtils2.isEmptyText(t.getName())) {
                return CommonUtils2.isEmptyText(t1.getName()) ? 0 : -1;
            }
            if (CommonUtils2.isEmptyText(t1.getName())) {
                return 1;
            }
            
            // Case-sensitive natural String order, so "rsi" sorts after "RSI" and after "Volume".
            return t.getName().compareTo(t1.getName());
        }
    };

    /**
     * GROUPS lists the groups, ALL_STUDIES lists every study with the search field shown, and
     * SELECTED_GROUP lists the studies of one opened group.
     */
    public enum StudiesDisplayMode {
        GROUPS,
        ALL_STUDIES,
        SELECTED_GROUP
    }

    /**
     * Holds the views and state for one pass of the dialog; its rows, holders and mode all refer
     * to the root view handed in.
     */
    public static final class StudiesPanel {
        public final AddStudyDialog m_dialog;
        public final String m_stapActionSource;
        public final View m_rootView;

        public final List<StudyGroup> m_groups;
        public final SearchWatcher m_searchWatcher = new SearchWatcher(this);
        public final List<BaseItemHolder<?>> m_items = new ArrayList<>();
        public final boolean m_hasGroups;
        public final EditText m_searchField;
        public final NestedScrollView m_scrollView;
        public final TwsToolbar m_toolbar;
        public final ViewGroup m_container;
        public final TextView m_toggleButton;

        public final Animation m_groupEnter;
        public final Animation m_groupExit;
        public final Animation m_backEnter;
        public final Animation m_backExit;

        /**
         * Starting mode, used only when hasAvailableGroups finds at least one group.
         */
        public StudiesDisplayMode m_mode = StudiesDisplayMode.GROUPS;

        public StudiesPanel(AddStudyDialog dialog, View rootView, String stapActionSource) {
            // Both values come from StudyConfigs.studyGroups at construction time, so later
            // changes to that list show up only after a new panel is built.
            m_hasGroups = hasAvailableGroups();
            m_groups = copyGroups();

            m_dialog = dialog;
            m_stapActionSource = stapActionSource;
            m_rootView = rootView;

            m_searchField = (EditText) rootView.findViewById(ViewIds.SEARCH_FIELD);
            // Clears any text from an earlier panel that shared this root view; initPanel removes
            // the old watcher first, so only this panel's watcher sees the change.
            m_searchField.setText("");
            // The watcher is also the edit-done listener, and its onEditDone does nothing.
            BaseUIUtil.setupEnterKeyAction(m_searchField, m_searchWatcher, ViewIds.SEARCH_FIELD, null);
            m_searchField.addTextChangedListener(m_searchWatcher);

            m_toolbar = (TwsToolbar) rootView.findViewById(ViewIds.TOOLBAR);
            m_toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleBack(StudiesPanel.this);
                }
            });

            m_toggleButton = (TextView) rootView.findViewById(ViewIds.TOGGLE_BUTTON);
            m_toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMode(StudiesPanel.this);
                }
            });

            m_groupEnter = AnimationUtils.loadAnimation(dialog.getContext(),
                    AnimationIds.SLIDE_IN_RIGHT);
            // Every animation is shortened to 200 ms; openGroup and goBack each chain two of them.
            m_groupEnter.setDuration(200);

            m_backEnter = AnimationUtils.loadAnimation(dialog.getContext(),
                    AnimationIds.SLIDE_IN_LEFT);
            m_backEnter.setDuration(200);

            m_backExit = AnimationUtils.loadAnimation(dialog.getContext(),
                    AnimationIds.SLIDE_OUT_LEFT);
            m_backExit.setDuration(200);

            m_groupExit = AnimationUtils.loadAnimation(dialog.getContext(),
                    AnimationIds.SLIDE_OUT_RIGHT);
            m_groupExit.setDuration(200);

            m_container = (ViewGroup) rootView.findViewById(ViewIds.CONTAINER);
            m_scrollView = (NestedScrollView) rootView.findViewById(ViewIds.SCROLL_VIEW);

            // With no usable group the panel opens straight on the flat list, and fillStudies then
            // hides the toggle button.
            setMode(m_hasGroups ? m_mode : StudiesDisplayMode.ALL_STUDIES, null);
        }

        /**
         * True when at least one configured group has a non-empty id; groups with an empty id do
         * not count.
         */
        public static boolean hasAvailableGroups() {
            final List<StudyGroup> availableGroups = new ArrayList<>();
            for (StudyGroup originalGroup : StudyConfigs.studyGroups) {
                if (CommonUtils2.isEmptyText(originalGroup.getId())) {
                    continue;
                }

                availableGroups.add(originalGroup);
            }
            return !availableGroups.isEmpty();
        }

        /**
         * Copies every group, including those with an empty id, but keeps only studies whose order
         * is at most StudyConfigs.defaultPlacement. For example, with a placement of 5 a study of
         * order 5 is kept and one of order 6 is dropped.
         */
        public static List<StudyGroup> copyGroups() {
            final List<StudyGroup> ret = new ArrayList<>();
            for (StudyGroup originalGroup : StudyConfigs.studyGroups) {
                final StudyGroup copyGroup = new StudyGroup(originalGroup.getId(),
                        originalGroup.getName());
                ret.add(copyGroup);

                for (StudySettings originalStudy : originalGroup.getStudies()) {
                    if (originalStudy.getOrder() <= StudyConfigs.defaultPlacement) {
                        copyGroup.addStudy(originalStudy);
                    }
                }
            }
            return ret;
        }

        /**
         * Discards all current rows and holders, then rebuilds them for m_mode; group is read only
         * in SELECTED_GROUP mode.
         */
        public void fillStudies(StudyGroup group) {
            final LayoutInflater layoutInflaterActivity = LayoutInflater.from(m_dialog.getContext());
            m_container.removeAllViews();
            m_items.clear();

            // Toggling is allowed only between the two top-level modes, and only when groups
            // exist.
            boolean canToggle = m_hasGroups && (m_mode == StudiesDisplayMode.GROUPS ||
                    m_mode == StudiesDisplayMode.ALL_STUDIES);

            m_toggleButton.setVisibility(canToggle ? View.VISIBLE : View.GONE);
            m_toggleButton.setClickable(canToggle);
            // Restores navigation clicks that openGroup and goBack turn off while their animations
            // run.
            m_toolbar.getNavigationView().setClickable(true);
            m_searchField.setVisibility(m_mode == StudiesDisplayMode.ALL_STUDIES ? View.VISIBLE :
                    View.GONE);

            List<StudyGroup> groups = null;
            List<StudySettings> studies = null;
            if (m_mode == StudiesDisplayMode.GROUPS) {
                groups = m_groups;
                for (StudyGroup groupItem : groups) {
                    final View ret = layoutInflaterActivity.inflate(LayoutIds2.STUDY_ITEM_ROW,
                            m_container, false);
                    m_container.addView(ret);
                    final GroupHolder h = new GroupHolder(ret, groupItem, this);
                    m_items.add(h);
                }
                m_toolbar.setTitleText(AndroidResources.getString(StringIds.GROUPS_TITLE));
                m_toggleButton.setText(StringIds.ALL_STUDIES_LABEL);
            } else if (m_mode == StudiesDisplayMode.ALL_STUDIES) {
                studies = collectStudies(null);
                for (StudySettings study : studies) {
                    final View ret = layoutInflaterActivity.inflate(LayoutIds2.STUDY_ITEM_ROW,
                            m_container, false);
                    m_container.addView(ret);
                    final StudyHolder studyHolder = new StudyHolder(ret, study, this);
                    m_items.add(studyHolder);
                }
                m_toolbar.setTitleText(AndroidResources.getString(StringIds.ALL_STUDIES_TITLE));
                m_toggleButton.setText(StringIds.GROUPS_LABEL);
                // Reapplies the current query to the freshly built rows, so text already in the
                // search field keeps filtering after a rebuild.
                SearchWatcher.refreshFilter(m_searchWatcher);
            } else if (m_mode == StudiesDisplayMode.SELECTED_GROUP) {
                // A null group leaves the container empty, and the toggle button is already hidden
                // in this mode.
                if (group != null) {
                    studies = collectStudies(group);
                    for (StudySettings study : studies) {
                        final View ret = layoutInflaterActivity.inflate(LayoutIds2.STUDY_ITEM_ROW,
                                m_container, false);
                        m_container.addView(ret);
                        final StudyHolder studyHolder = new StudyHolder(ret, study, this);
                        m_items.add(studyHolder);
                    }
                    // No toggle label is set here because the button is hidden in this mode.
                    m_toolbar.setTitleText(AndroidResources.getString(StringIds.ALL_STUDIES_TITLE));
                } else {
                    CommonUtils2.logErrorMessage("AddStudyDialog - failed to fill studies for " +
                            "selected group since group is null. ");
                }
            }

            if (Control.isLogEnabled()) {
                CommonUtils2.logMessageWithFlag(String.format("AddStudyDialog - filling " +
                                "studies modode='%s', selectedGroup='%s', content %s",
                        m_mode, group, groups != null ? groups : studies), true);
            }
        }

        public static void handleBack(StudiesPanel studiesPanel) {
            studiesPanel.goBack();
        }

        /**
         * In either top-level mode Back closes the whole sheet; only an opened group steps back to
         * the group list.
         */
        public final void goBack() {
            if (m_mode == StudiesDisplayMode.ALL_STUDIES || m_mode == StudiesDisplayMode.GROUPS) {
                m_dialog.dismiss();
            } else if (m_mode == StudiesDisplayMode.SELECTED_GROUP) {
                // Blocks repeated Back presses until fillStudies re-enables the button.
                m_toolbar.getNavigationView().setClickable(false);
                // The listener is replaced on each call, so the chain runs once per press. When
                // backExit ends, groupExit starts and the group list is rebuilt as it begins.
                m_backExit.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        m_groupExit.setAnimationListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animation groupExitAnimation) {
                                setMode(StudiesDisplayMode.GROUPS, null);
                            }

                            @Override
                            public void onAnimationEnd(Animation groupExitAnimation) {
                            }
                        });
                        m_container.startAnimation(m_groupExit);
                    }
                });
                m_container.startAnimation(m_backExit);
            } else {
                CommonUtils2.logErrorMessage(String.format("AddStudyDialog - ignoring 'Back' " +
                        "link pressing since wrong mode '%s'", m_mode));
            }
        }

        public static void toggleMode(StudiesPanel studiesPanel) {
            studiesPanel.switchMode();
        }

        /**
         * Reached only from the toggle button, which fillStudies hides outside the two top-level
         * modes; the else branch logs any other case.
         */
        public final void switchMode() {
            if (m_mode == StudiesDisplayMode.ALL_STUDIES) {
                setMode(StudiesDisplayMode.GROUPS, null);
            } else if (m_mode == StudiesDisplayMode.GROUPS) {
                setMode(StudiesDisplayMode.ALL_STUDIES, null);
            } else {
                CommonUtils2.logErrorMessage(String.format("AddStudyDialog - ignoring 'Right' link " +
                        "pressing since wrong mode '%s'", m_mode));
            }
        }

        /**
         * Mirrors goBack: navigation is disabled, then groupEnter runs, then backEnter, and the
         * group's studies are filled as backEnter starts.
         */
        public void openGroup(final StudyGroup group) {
            m_toolbar.getNavigationView().setClickable(false);
            m_groupEnter.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    m_backEnter.setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animation backEnterAnimation) {
                            setMode(StudiesDisplayMode.SELECTED_GROUP, group);
                        }

                        @Override
                        public void onAnimationEnd(Animation backEnterAnimation) {
                        }
                    });
                    m_container.startAnimation(m_backEnter);
                }
            });
            m_container.startAnimation(m_groupEnter);
        }

        /**
         * A study with a non-empty tag is not added. Instead its name and tag go in a bundle to an
         * activity-managed dialog, and this sheet stays open.
         */
        public void onStudySelected(StudySettings selectedStudy) {
            if (!CommonUtils2.isEmptyText(selectedStudy.getTag())) {
                final Bundle args = new Bundle();
                args.putString("atws.study.name", selectedStudy.getName());
                args.putString("atws.study.service_ids", selectedStudy.getTag());

                // The owner activity is set in the constructor, and the platform's current
                // activity is used only if it is missing.
                Activity activity = m_dialog.getOwnerActivity();
                if (activity == null) {
                    activity = AppPlatformHolder.getCurrentActivity();
                }
                if (activity != null) {
                    activity.showDialog(86, args);
                } else {
                    CommonUtils2.logErrorMessage("AddStudyDialog - failed to open study - " +
                            "subscription dialog since no Activity found");
                }
            } else {
                // The chart gets an enabled, resolved copy, so the configured study in the group
                // lists is not changed.
                StudySettings studyCopy = selectedStudy.copy();
                studyCopy.setEnabled(true);
                studyCopy.resolveAll(m_stapActionSource);
                StudyConfigs.addSelectedStudy(studyCopy);
                // Rebuilds the panel on the same root view before dismissing, so the sheet starts
                // fresh if it is shown again.
                m_dialog.initPanel(m_rootView, m_stapActionSource);
                m_dialog.dismiss();
            }
        }

        /**
         * Merges studies through a HashSet, so a study that sits in several groups appears once,
         * then sorts by name. With groups A {X, Y} and B {Y, Z} and a null selection the result is
         * X, Y, Z.
         */
        public final List<StudySettings> collectStudies(StudyGroup selectedGroup) {
            final Set<StudySettings> set = new HashSet<>();
            for (StudyGroup group : m_groups) {
                if (selectedGroup == null || selectedGroup.equals(group)) {
                    set.addAll(group.getStudies());
                } else {
                    continue;
                }

                // With a selected group only the first equal group is read; the loop stops after
                // it.
                if (selectedGroup != null) {
                    break;
                }
            }

            final List<StudySettings> ret = new ArrayList<>();
            // An empty set gives an empty, unsorted list and never reaches the comparator.
            if (!set.isEmpty()) {
                ret.addAll(set);
                Collections.sort(ret, s_studyComparator);
            }
            return ret;
        }

        /**
         * Every mode change goes through here, so the list is always rebuilt and scrolled back to
         * the top.
         */
        public final void setMode(StudiesDisplayMode mode, StudyGroup studyGroup) {
            m_mode = mode;
            fillStudies(studyGroup);
            m_scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Binds one row view to its item and reports clicks to the subclass; filtering is shared here,
     * and subclasses add their own extra match.
     */
    public abstract static class BaseItemHolder<T> {
        public final T m_item;
        public final View m_view;
        public final StudiesPanel m_panel;
        public final TextView m_title;
        /**
         * Filled lazily on the first non-empty query, because subclasses set the title text only
         * after this constructor returns.
         */
        public String m_cachedTitle;

        public BaseItemHolder(View view, T item, StudiesPanel panel) {
            m_item = item;
            m_view = view;
            m_panel = panel;
            m_title = (TextView) view.findViewById(ViewIds.ITEM_TITLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelected(m_item);
                }
            });
        }

        public abstract void onSelected(T item);

        public static void setQuery(BaseItemHolder h, String query) {
            h.updateVisibility(query);
        }

        public abstract boolean matches(String query);

        /**
         * Empty queries show every row. Otherwise the row is shown when the uppercased query
         * appears in the cached uppercased title or the subclass match. For example, "ave" becomes
         * "AVE", which is found in "MOVING AVERAGE".
         */
        public final void updateVisibility(String query) {
            if (CommonUtils2.isEmptyText(query)) {
                if (m_view.getVisibility() != View.VISIBLE) {
                    m_view.setVisibility(View.VISIBLE);
                }
                return;
            }

            // An empty title is re-read on each query, since emptiness is what triggers the cache
            // fill.
            if (CommonUtils2.isEmptyText(m_cachedTitle)) {
                m_cachedTitle = m_title.getText().toString().toUpperCase();
            }

            query = query.toUpperCase();

            boolean doesMatch = m_cachedTitle.contains(query);
            if (!doesMatch) {
                // Receives the query already uppercased, so subclasses can compare it with
                // uppercased text directly.
                doesMatch = matches(query);
            }
            if (doesMatch) {
                m_view.setVisibility(View.VISIBLE);
            } else {
                m_view.setVisibility(View.GONE);
            }
        }

        public static Object getItem(BaseItemHolder<?> h) {
            return h.m_item;
        }
    }

    /**
     * Row for a study group; choosing it opens the group with the slide animations.
     */
    public static class GroupHolder extends BaseItemHolder<StudyGroup> {

        public GroupHolder(View view, StudyGroup group, StudiesPanel panel) {
            super(view, group, panel);
            super.m_title.setText(group.getName());
        }

        @Override
        public void onSelected(StudyGroup group) {
            m_panel.openGroup(group);
        }

        @Override
        public boolean matches(String query) {
            // Groups match on their visible name only.
            return false;
        }
    }

    /**
     * Row for a single study; in search it also matches against the study id.
     */
    public static class StudyHolder extends BaseItemHolder<StudySettings> {

        public final String m_searchTitle;

        public StudyHolder(View view, StudySettings study, StudiesPanel panel) {
            super(view, study, panel);
            super.m_title.setText(study.getName());
            // Uppercased once so matches can compare it with the uppercased query without
            // per-keystroke work.
            m_searchTitle = study.getId().toUpperCase();
            // Studies with a tag take the subscription path in onStudySelected, and the highlight
            // colour marks them in the list.
            if (CommonUtils2.isNotEmpty(study.getTag())) {
                super.m_title.setTextColor(super.m_title.getResources().getColor(ColorIds.HIGHLIGHT));
            }
        }

        @Override
        public void onSelected(StudySettings study) {
            m_panel.onStudySelected(study);
        }

        @Override
        public boolean matches(String query) {
            return m_searchTitle.contains(query);
        }
    }

    /**
     * Keeps the last trimmed query and pushes it to every row holder of its panel.
     */
    public static class SearchWatcher extends SimpleTextWatcher implements BaseUIUtil.EditDoneListener {
        public final StudiesPanel m_panel;
        /**
         * Starts as null, which updateVisibility treats like an empty query and so shows every
         * row.
         */
        public String m_query;

        public SearchWatcher(StudiesPanel panel) {
            m_panel = panel;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String query = CommonUtils2.nullToEmpty(s.toString()).trim();
            // Compared case-insensitively, so changing only the case or adding surrounding spaces
            // does not refilter; "rsi" after "RSI" is ignored.
            if (!CommonUtils2.equalsIgnoreCaseNullable(m_query, query)) {
                m_query = query;
                applyFilter();
            }
        }

        @Override
        public void onEditDone(EditText view) {
        }

        public static void refreshFilter(SearchWatcher w) {
            w.applyFilter();
        }

        /**
         * Works on whatever holders fillStudies last built, including group rows, whose search
         * field is hidden.
         */
        public final void applyFilter() {
            for (BaseItemHolder<?> item : m_panel.m_items) {
                BaseItemHolder.setQuery(item, m_query);
            }
        }
    }

    /**
     * @param isDarkTheme      whether to use dark theme for dialog
     */
    public AddStudyDialog(Activity activity, String stapActionSource, boolean isDarkTheme) {
        // The flag chooses between the dark and light dialog styles.
        super(activity, isDarkTheme ? StyleRes.DIALOG_DARK : StyleRes.DIALOG_LIGHT);

        // Recorded so onStudySelected can find an activity for the subscription dialog.
        setOwnerActivity(activity);

        View contentView = getLayoutInflater().inflate(LayoutIds2.ADD_STUDY_DIALOG, null);
        // The panel is built on the inflated view before it becomes the dialog content.
        initPanel(contentView, stapActionSource);

        setContentView(contentView);
        // Applies the bottom sheet setup shared with ChartSettingsDialog.
        ChartSettingsDialog.configureBottomSheet(contentView);
        
        setCanceledOnTouchOutside(true);
    }

    public void initPanel(View contentView, String stapActionSource) {
        // The new panel reuses the same search field, so the old watcher is removed first;
        // otherwise it would keep filtering the old panel's discarded holders.
        if (m_studiesPanel != null) {
            m_studiesPanel.m_searchField.removeTextChangedListener(m_studiesPanel.m_searchWatcher);
        }
        m_studiesPanel = new StudiesPanel(this, contentView, stapActionSource);
    }

    @Override
    public void onBackPressed() {
        // when displaying group - let panel handle "back" button pressing
        if (m_studiesPanel.m_mode == StudiesDisplayMode.SELECTED_GROUP) {
            StudiesPanel.handleBack(m_studiesPanel);
        } else {
            super.onBackPressed();
        }
    }

    
    /**
     * Raw-typed accessor for the shared name comparator.
     */
    public static Comparator getStudyComparator() {
        return s_studyComparator;
    }
}
