/*
 * Screen where the user reorders the contract details sections and picks which are shown, using a
 * drag-enabled list adapter. fillAdapter builds rows either from the saved section map, falling
 * back to all enabled sections when nothing is saved, or from supplied section ids, with check
 * states from a saved "atws.selected_items" array. isChanged compares the adapter's order and
 * check states with the saved map, and onSaveAndExit writes the rows back in adapter order to user
 * storage. Sections whose isAvailable is false are never listed.
 */
package atws.activity.contractdetails2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.activity.quotes.edit.BaseEditAdapter;
import atws.activity.quotes.edit.BasePageEditActivity2;
import atws.activity.quotes.edit.ItemTouchCallback;
import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.CdSection;
import atws.shared.persistent.UserPersistentStorage;

import app.text.CommonUtils2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity used to edit the contract details sections.
 */
public class CdSectionEditorActivity extends BasePageEditActivity2<CellBase> {

    private CdSectionAdapter m_adapter;

    private Map<CdSection, Boolean> loadAllPossibleSections() {
        return CdSection.getEnabledSections();
    }

    /**
     * Throws if user storage is absent; a null or empty saved map falls back to every enabled
     * section.
     */
    private Map<CdSection, Boolean> loadAllShownSections() {
        AppSettings usetting = UserPersistentStorage.getInstance();
        if (usetting == null) {
            throw new IllegalStateException("User persistent storage not initialized");
        }
        //noinspection ConstantConditions
        Map<CdSection, Boolean> result = usetting.getCdSections();
        return CommonUtils2.isEmptyMap(result) ? loadAllPossibleSections() : result;
    }

    private static CellBase makeRow(CdSection p, boolean isShown) {
        return new CellBase(p, isShown);
    }

    @Override
    public BaseEditAdapter<CellBase> adapter() {
        return m_adapter;
    }

    @Override
    public void fillAdapter(Bundle params, String groupName, String[] allLabels, boolean[] selectionStates) {
        ArrayList<CellBase> sections = new ArrayList<CellBase>();
        // Without labels the rows come from saved settings; with labels they come from the ids
        // passed in, which also lets a restored instance rebuild its list.
        if (allLabels == null) {
            // fill with shown sections
            Map<CdSection, Boolean> enabled = loadAllShownSections();
            for (Map.Entry<CdSection, Boolean> section : enabled.entrySet()) {
                if (section.getKey().isAvailable()) {
                    sections.add(makeRow(section.getKey(), section.getValue()));
                }
            }
        } else {
            // fill with all supported sections
            if (params == null) {
                params = getIntent().getExtras();
            }
            // The flags come from the restored state or, failing that, from the intent extras, and
            // are read by the same position as allLabels; with no array every row starts
            // unchecked.
            boolean[] selectionList = params != null ? params.getBooleanArray("atws.selected_items") : null;
            Map<CdSection, Boolean> available = loadAllPossibleSections();
            for (int i = 0; i < allLabels.length; i++) {
                String sectionId = allLabels[i];
                if (sectionId == null) {
                    continue;
                }
                boolean isSelected = selectionList != null && selectionList[i];
                // Linear search of the enabled sections by id; the first available match wins, and
                // ids that match nothing, or only unavailable sections, are dropped.
                for (CdSection section : available.keySet()) {
                    if (CommonUtils2.equalStrings(sectionId, section.getId()) && section.isAvailable()) {
                        sections.add(makeRow(section, isSelected));
                        break;
                    }
                }
            }
        }
        m_adapter = new CdSectionAdapter(sections, this);
    }

    @Override
    public boolean isChanged() {
        // Saved available sections are compared in order against the adapter rows: each must sit
        // at the same position and be checked. Example: saved A, B and rows A✓, B✓, C✗ match; then
        // C, being unchecked, adds no change and the decision passes to the superclass.
        Map<CdSection, Boolean> availableList = new LinkedHashMap<CdSection, Boolean>(loadAllPossibleSections());
        Map<CdSection, Boolean> enabled = loadAllShownSections();
        int i = 0;
        for (Map.Entry<CdSection, Boolean> e : enabled.entrySet()) {
            if (!e.getKey().isAvailable()) {
                continue;
            }
            if (i >= adapter().rowCount()) {
                return true;
            }
            // order and set changed?
            if (!adapter().getRow2(i++).getSection().equals(e.getKey())) {
                return true;
            }
            // selection changed?
            if (!adapter().getRow2(i-1).isShown()) {
                return true;
            }
            availableList.remove(e.getKey());
        }
        // selection changed?
        for (; i < adapter().rowCount(); i++) {
            if (adapter().getRow2(i).isShown()) {
                return true;
            }
        }
        return super.isChanged();
    }

    @Override
    public ItemTouchCallback itemMoveCallback() {
        return new ItemTouchCallback(m_adapter);
    }

    @Override
    public void onSaveAndExit(Intent intent) {
        // save customized sections
        Map<CdSection, Boolean> result = new LinkedHashMap<CdSection, Boolean>();
        // The LinkedHashMap keeps the adapter order, which is how the new section order is stored.
        for (CellBase row : m_adapter.getRows()) {
            result.put(row.getSection(), row.isShown());
        }
        AppSettings appSettings = UserPersistentStorage.getInstance();
        // If storage is missing nothing is saved, but the activity still finishes with RESULT_OK.
        if (appSettings != null) {
            appSettings.setCdSections(result);
        }
        setResult(RESULT_OK, intent == null ? new Intent() : intent);
        finish();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Stores one check flag per row under the key fillAdapter reads back, in row order.
        int listSize = adapter().getItemCount();
        boolean[] selection = new boolean[listSize];
        for (int i = 0; i < listSize; i++) {
            selection[i] = adapter().getRow2(i).isShown();
        }
        outState.putBooleanArray("atws.selected_items", selection);
    }

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_column_edit_tools;
    }

    @Override
    public String loggerName() {
        return "CdSectionEditorActivity";
    }

    @Override
    public boolean needSaveConfirmation() {
        return false;
    }

    @Override
    public void notifyActivity() {
        // nothing to do
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int titleResId() {
        return R.string.SECTIONS;
    }

    public static class CdSectionAdapter extends BaseEditAdapter<CellBase> {

        public CdSectionAdapter(ArrayList<CellBase> items, AdapterHost callback) {
            super(items, callback);
        }

        @Override
        public void onRowMoved(int position, RowViewHolder targetViewHolder) {
            // nothing to do
        }

        @Override
        public void onBindViewHolder(BaseEditAdapter.RowViewHolder holder, int position) {
            holder.bindRow(getRow2(position));
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View movableView = LayoutInflater.from(parent.getContext()).inflate(R.layout.column_editor_row,
                    parent, false);
            return new CdSectionRowHolder(movableView, getHost());
        }
    
        public class CdSectionRowHolder extends BaseEditAdapter<CellBase>.RowViewHolder {
            public TextView rowText;
            public CheckBox checkBox;
            public CdSectionRowHolder(View v, AdapterHost callback) {
                super(v, callback);
                // Get references to the views in column_editor_row.xml
                rowText = (TextView) v.findViewById(R.id.row_text);
                checkBox = (CheckBox) v.findViewById(R.id.check_id);
            }
    
            @Override
            public void bindRow(CellBase row) {
                super.bindRow(row);
                rowText.setText(row.getLabel());
                // Non-checkable rows never have their check state set, and their box is INVISIBLE
                // rather than GONE, so row text stays aligned across rows.
                if (row.isCheckable()) {
                    checkBox.setChecked(row.isShown());
                }
                // the check box is shown only for checkable rows
                checkBox.setVisibility(row.isCheckable() ? View.VISIBLE : View.INVISIBLE);
            }
            
            @Override
            public void toggleSelection(CellBase columnId) {
                // The box is flipped after the superclass handles the toggle, so the view matches
                // the new state without rebinding.
                super.toggleSelection(columnId);
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }
}
