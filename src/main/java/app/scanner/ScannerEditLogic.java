/*
 * Runs a scanner edit screen and returns the result through the host activity. init reads the
 * launch extras and either builds a new InstrumentScanner or loads an existing one from a JSON
 * extra or the saved list. It then fills a name view, an optional scanner-type spinner and one
 * input row per ScannerField into a container. confirm validates the name and returns RESULT_OK
 * with an EditFilterState plus the instrument and scanner-type codes. The back key compares the
 * current result extras with a snapshot taken in init, and saveState/restoreState carry unsaved
 * edits across recreation in the same EditFilterState parcelable.
 */
package app.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;
import app.store.BaseItem;
import app.store.Instrument;
import app.store.InstrumentScanner;
import app.store.PairListUtils;
import app.store.ScannerDefinition;
import app.store.ScannerDetails;
import app.store.ScannerField;
import app.store.ScannerTypeItem;
import app.store.SettingsStore;
import utils.CommonUtils2;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;


/**
 * Implements all the logic for aligning of Scanner during UI actions and lifecycle and notifying of result
 */
public class ScannerEditLogic {

    /**
     * Set by init; every dialog, result, finish and view-caption call goes through this host, so
     * init must run before any of them.
     */
    public ActivityHost tableOwner;
    public View rootView;
    /**
     * The scanner being edited, built or looked up in init; when the JSON extra cannot be turned
     * into a scanner it stays null and init finishes the activity early.
     */
    public InstrumentScanner scanner;
    /**
     * Read from the NEW_SCANNER extra; it switches the editable name field, name validation,
     * trimming and change detection.
     */
    public boolean newScanner = false;
    /**
     * Positive action of the back-confirmation dialog, so saving from that prompt goes through the
     * same validation as a direct confirm.
     */
    public final Runnable okListener = new Runnable() {
        @Override
        public void run() {
            confirm();
        }
    };
    /**
     * Negative action of the back-confirmation dialog: leave without returning data.
     */
    public final Runnable cancelListener = new Runnable() {
        @Override
        public void run() {
            cancelEdit();
        }
    };
    /**
     * Only one of the two name views is in use: init keeps the edit text for new scanners and
     * nulls it in favour of the read-only text view for existing ones.
     */
    public EditText nameEditText;
    public TextView nameTextView;
    public Spinner instrumentSpinner;

    /**
     * Writes to whichever name view init selected; the null check on the edit text is what picks
     * the read-only view.
     */
    public void setNameText(String name) {
        if (nameEditText != null) {
            nameEditText.setText(name);
        } else {
            nameTextView.setText(name);
        }
    }

    public void updateWindowCaption() {
        // Caption string is chosen only by whether a new scanner is being created.
        tableOwner.setWindowCaption(newScanner ? StringIds.F : StringIds.T5);
    }

    public final void showDialogById(int dialogId) {
        tableOwner.showDialog(dialogId);
    }

    /**
     * Only new scanners are checked, because existing names are shown read-only. A blank or
     * whitespace-only name shows dialog 33; a name that duplicates one for the same instrument
     * code shows dialog 23; either returns false. Example: typing "  Gap " while "Gap" exists for
     * that instrument: the raw text is no duplicate, the trimmed text is, so dialog 23 appears.
     */
    public boolean validateName() {
        boolean ok = true;
        String name = getNameText();
        if (newScanner) {
            if (CommonUtils2.isEmptyText(name) || CommonUtils2.isEmptyText(name.trim())) {
                // empty name dialog
                showDialogById(33);
                return false;
            }
            // Both raw and trimmed forms are checked because buildResultIntent returns the trimmed
            // name for new scanners.
            if (getSubscriptionHostInstance().isDuplicate(name, scanner.getInstrument().getCode()) || getSubscriptionHostInstance().isDuplicate(name.trim(), scanner.getInstrument().getCode())) {
                // duplicate name dialog
                showDialogById(23);
                return false;
            }
        }
        return ok;
    }

    public final Dialog createConfirmDialog() {
        // Wires okListener and cancelListener into the dialog, so its buttons run confirm or
        // cancelEdit.
        return BaseUIUtil.createDialogCore(hostActivity(), AndroidResources.getString(StringIds.Xj), StringIds.Sj, StringIds.m5, StringIds.r2, okListener, cancelListener, null);
    }

    // result of the initial scanner state, used to detect changes
    public Intent resultIntent;

    /**
     * Collects the selected type key, the field values allowed for that type and the name (trimmed
     * for new scanners) into an EditFilterState under EXTRA_FILTER, then adds the scanner's
     * instrument and type codes. The change snapshot in init is built by this same method, so both
     * sides of the comparison are shaped alike.
     */
    public Intent buildResultIntent() {
        String typeText = null;
        ScannerTypeItem selectedType = null;
        if (instrumentSpinner != null) {
            // Without a type spinner, selectedType and typeText stay null, and collectBundle
            // filters fields against a null type.
            selectedType = (ScannerTypeItem) instrumentSpinner.getSelectedItem();
            typeText = selectedType.getKey();
        }
        final Bundle extras = fieldList.collectBundle(selectedType);

        String editScannerName = getNameText();
        // Only new scanners are trimmed; existing names cannot be edited here.
        editScannerName = newScanner? editScannerName.trim() : editScannerName;

        final EditFilterState filter = new EditFilterState(editScannerName, typeText, extras);
        final ScannerDetails scannerDetails = scanner.getDetails();
        final Intent result = new Intent();
        result.putExtra(EditFilterState.EXTRA_FILTER, filter);
        // The codes come from the scanner details, so a new scanner returns the SCANNER_TYPE_CODE
        // that init stored on it.
        result.putExtra("INSTRUMENT_CODE", scannerDetails.getInstrumentCode());
        result.putExtra("SCANNER_TYPE_CODE", scannerDetails.getScannerTypeCode());
        return result;
    }

    public final Dialog createMessageDialog(int string) {
        // Plain message dialog for a string id; used for the duplicate-name and empty-name errors.
        return BaseUIUtil.createSimpleDialog(hostActivity(), string, null);
    }

    /**
     * Cancels editing and closes the window.
     */
    public void cancelEdit() {
        // Cancellation returns no data intent, unlike the load-failure path in init, which adds
        // SCANNER_ERROR.
        setResultCode(Activity.RESULT_CANCELED);
        finishActivity();
    }

    public View findViewByIdCompat(int id) {
        // View lookups are scoped to the root view given to init, not to the whole activity
        // window.
        return rootView.findViewById(id);
    }

    public void finishActivity() {
        hostActivity().finish();
    }

    public final Activity hostActivity() {
        return tableOwner.getActivity();
    }

    /**
     * Rebuilds the result from the current UI state each call; hasChanges compares it against the
     * snapshot.
     */
    public Bundle getResultExtras() {
        return buildResultIntent().getExtras();
    }

    public final Intent getLaunchIntent() {
        return tableOwner.getIntent();
    }

    public final String getNameText() {
        // Reads from whichever name view is active, mirroring setNameText.
        return nameEditText == null ? nameTextView.getText().toString() : nameEditText.getText().toString();
    }

    /**
     * Must be the first call: it stores the host and root view, reads the launch extras, obtains
     * the scanner in one of three ways and builds the form. Load failures set RESULT_CANCELED,
     * finish the activity and return before any view is touched.
     */
    public void init(ActivityHost activity, View rootView) {
        tableOwner = activity;
        this.rootView = rootView;
        final Intent launchIntent = getLaunchIntent();
        final Intent intent = launchIntent;
        Bundle bundle = intent.getExtras();
        // A missing NEW_SCANNER flag means an existing scanner is being edited.
        newScanner = bundle.getBoolean("NEW_SCANNER", false);
        updateWindowCaption();
        String instrumentCode = bundle.getString("INSTRUMENT_CODE");

        if (newScanner) {
            final List<Instrument> instruments = ScannerManager.getInstance().getColumns();
            // For a new scanner the instrument is found by INSTRUMENT_CODE in the manager's column
            // list, and the fresh details take that instrument's code and the SCANNER_TYPE_CODE
            // extra.
            final int ix = PairListUtils.indexOfKey(instruments, instrumentCode);
            final Instrument instrument = instruments.get(ix);
            final String scannerType = bundle.getString("SCANNER_TYPE_CODE");
            final ScannerDetails details = new ScannerDetails(instrument.getCode());
            scanner = new InstrumentScanner(details, instrument);
            scanner.getDetails().setScannerTypeCode(scannerType);
        } else {
            final String scannerName = bundle.getString("SCANNER_NAME");
            final String extra = bundle.getString("CCP_CLOUD_JSON_SCANNER");
            // A non-empty JSON extra takes priority over the saved list; a parse failure is logged
            // and leaves scannerDetails null, which is then handled like a scanner that cannot be
            // built.
            if (CommonUtils2.isNotEmpty(extra)) {
                ScannerDetails scannerDetails = null;
                try {
                    scannerDetails = ScannerDetails.fromJson(scannerName, new JSONObject(extra));
                } catch (Exception e) {
                    CommonUtils2.logErrorWithCause("QuotesScannerModel.onScannerInstruments", e);
                }
                scanner = scannerDetails != null ? ScannerManager.getInstance().buildItem(scannerDetails) : null;

                // An unbuildable scanner is reported back with a SCANNER_ERROR message extra on a
                // cancelled result.
                if (scanner == null) {
                    CommonUtils2.logErrorMessage(String.format("Failed to edit scanner %s since didn't find instrument for %s", scannerName, extra));
                    Intent result = new Intent();
                    result.putExtra("SCANNER_ERROR", AndroidResources.getString(StringIds.ak));
                    setResultWithIntent(Activity.RESULT_CANCELED, result);
                    finishActivity();
                    return;
                }
            } else {
                final List<ScannerDefinition> savedScanners = getSubscriptionHostInstance().getListItems();
                // Otherwise the saved list is searched by name and instrument code; an empty list
                // skips the search and yields -1.
                int pos = savedScanners.size() > 0 ? PairListUtils.indexOfEntry(savedScanners, scannerName, instrumentCode) : -1;
                // Not found: log, cancel without data and finish.
                if (pos < 0) {
                    CommonUtils2.logErrorMessage("Edit scanner not found! name=" + scannerName + " instrument=" + instrumentCode);
                    setResultCode(Activity.RESULT_CANCELED);
                    finishActivity();
                    return;
                }
                // Saved list entries are treated as InstrumentScanner instances.
                scanner = (InstrumentScanner) savedScanners.get(pos);
            }
        }
        // New scanners get a suggested name from the manager's display name; existing ones show
        // their stored name.
        String defaultScannerName = newScanner ?
                ScannerManager.getInstance().getDisplayName(scanner) : scanner.getDetails().getName();
        View nameTextLayout = findViewByIdCompat(ViewIds.Yh);
        // Existing scanner: hide the editable name layout and show the read-only text view
        // instead.
        if (!newScanner) {
            nameTextLayout.setVisibility(View.GONE);
            nameEditText = null;
            nameTextView = (TextView) findViewByIdCompat(ViewIds.Xh);
            nameTextView.setVisibility(View.VISIBLE);
        } else {
            // New scanner: the editable field is the EditText inside the TextInputLayout.
            nameEditText = ((TextInputLayout) nameTextLayout).getEditText();
        }

        setNameText(defaultScannerName);
        // Every row below, spinner first and then one per field, is appended to this container in
        // that order.
        final ViewGroup container = (ViewGroup) findViewByIdCompat(ViewIds.P9);
        final LayoutInflater inflater = LayoutInflater.from(hostActivity());

        // The type spinner exists only when the instrument has type items; otherwise
        // instrumentSpinner stays null and all spinner-dependent steps are skipped.
        if (scanner.getInstrument().getTypeItems().size() > 0) {
            addFilterSpinner(scanner, container, inflater);
        }

        final List<ScannerField> fields = scanner.getInstrument().getFields();
        fieldList = new EditFieldList(fields, container, inflater);
        // we need to show or hide some of the fields, it is possible that not all fields will be displayed
        if (instrumentSpinner != null) {
            // Applies the first visibility pass for the spinner's initial selection; without a
            // spinner no pass runs here.
            fieldList.updateFieldVisibility(instrumentSpinner.getSelectedItem());
        }

        // For an existing scanner the stored filters are loaded first and only then is the
        // snapshot taken, so an untouched form compares equal in hasChanges.
        if (!newScanner) {
            fieldList.populateFields(scanner);
            resultIntent = buildResultIntent();
        }
    }

    /**
     * Created in init; collectBundle, collectSavedBundle, restoreState and the spinner listener
     * all depend on it.
     */
    public EditFieldList fieldList;

    /**
     * Inflates a labelled spinner row over the instrument's type items, preselects the item whose
     * key matches the scanner's location code, re-filters field rows whenever the selection
     * changes, and appends the row to the container ahead of the field rows.
     */
    public final void addFilterSpinner(final InstrumentScanner instrument, ViewGroup container, LayoutInflater inflater) {
        final View filterView = inflater.inflate(LayoutIds2.R0, null);
        instrumentSpinner = (Spinner) filterView.findViewById(ViewIds.Zi);

        final TextView label = BaseUIUtil.findTextView(filterView, ViewIds.qc);
        label.setText(StringIds.t6);

        final List<ScannerTypeItem> items = instrument.getInstrument().getTypeItems();
        final ArrayAdapter<ScannerTypeItem> sortTypeAdapter = new ArrayAdapter<>(hostActivity(), LayoutIds2.K, items);
        sortTypeAdapter.setDropDownViewResource(LayoutIds2.x2);
        instrumentSpinner.setAdapter(sortTypeAdapter);
        // Shown but locked when there is only one type: one item gives false, two or more give
        // true.
        instrumentSpinner.setEnabled(items.size() > 1);
        // No matching key (-1) leaves the adapter's default first selection.
        final int ix = PairListUtils.indexOfKey(items, instrument.getDetails().getLocationCode());
        if (ix > -1) {
            instrumentSpinner.setSelection(ix);
        }
        instrumentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads fieldList at selection time; init assigns it right after this method
                // returns.
                fieldList.updateFieldVisibility(items.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        container.addView(filterView);
    }

    /**
     * New scanners always count as changed; for existing ones the current extras, filter state and
     * both codes, are compared with the snapshot from init.
     */
    public final boolean hasChanges() {
        if (newScanner) {
            return true;
        }
        final Bundle currentResultBundle = getResultExtras();
        final Bundle initialResultBundle = resultIntent.getExtras();
        return !BaseUIUtil.bundlesEqual(currentResultBundle, initialResultBundle);
    }

    /**
     * Maps the ids passed to showDialogById to dialogs; any other id yields null.
     */
    public Dialog createDialog(int id) {
        switch (id) {
            case 22: // back confirmation
                return createConfirmDialog();
            case 23: // duplicate name
                return createMessageDialog(StringIds.Wj);
            case 33: // empty name
                return createMessageDialog(StringIds.V5);
            default:
        }
        return null;
    }

    /**
     * Consumes the back key only when there are unsaved changes, showing the confirmation instead;
     * returning false leaves normal back handling to the host.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && hasChanges()) {
            showDialogById(22);
            return true;
        }
        return false;
    }

    /**
     * A null bundle means a fresh start with nothing to restore. Otherwise the name, the type
     * spinner and the field values saved by saveState are reapplied; it relies on init having
     * created fieldList and the spinner.
     */
    public void restoreState(Bundle savedState) {
        if (savedState == null) {
            return;
        }
        EditFilterState editFilterData = savedState.getParcelable("SAVED_DATA_KEY");
        setNameText(editFilterData.getName());
        if (instrumentSpinner != null) {
            // Selects by key because saveState stores the selected item's key.
            EditFieldList.selectSpinnerByName(instrumentSpinner, editFilterData.getType());
        }
        Bundle filterBundle = editFilterData.getExtras();
        fieldList.restoreFields(filterBundle);

    }

    /**
     * Unlike buildResultIntent, field values go through collectSavedBundle, which keeps spinner
     * keys even for default selections so restoreFields can reselect them exactly.
     */
    public void saveState(Bundle outState) {
        String editFilterName = getNameText();
        Spinner filterSpinner = instrumentSpinner;
        ScannerTypeItem filterItem = (ScannerTypeItem) (filterSpinner == null ? null : filterSpinner.getSelectedItem());
        String filterName = filterItem == null ? null : filterItem.getKey();
        Bundle filterBundle = fieldList.collectSavedBundle(filterItem);
        EditFilterState filterData = new EditFilterState(editFilterName, filterName, filterBundle);
        outState.putParcelable("SAVED_DATA_KEY", filterData);
    }

    public void confirm() {
        if (!validateName()) {
            // validateName already showed the error dialog
            return;
        }
        // Only reached after validation passes; the result carries the same extras that hasChanges
        // compares.
        setResultWithIntent(Activity.RESULT_OK, buildResultIntent());
        finishActivity();
    }

    public void setResultCode(int resultCode) {
        hostActivity().setResult(resultCode);
    }

    public void setResultWithIntent(int resultCode, Intent data) {
        hostActivity().setResult(resultCode, data);
    }

    /**
     * A row for one ScannerField with a free-text input. The constructor assigns field before
     * calling the overridable inflateRow and createInputView, so overrides can already use
     * getInfo().
     */
    public static class EditField {
        public final ScannerField field;
        public final View rowView;
        public final View inputView;

        /**
         * Appended to the hint of any field whose name contains "capitalization" in any letter
         * case; resolved once when the class loads.
         */
        public final static String CAPITALIZATION_SUFFIX = " " + AndroidResources.getString(StringIds.Pe);

        public EditField(ScannerField info, LayoutInflater inflater) {
            field = info;
            rowView = inflateRow(inflater);
            String fieldName = info.toString();
            if (fieldName.toLowerCase().indexOf("capitalization") > -1) {
                fieldName += CAPITALIZATION_SUFFIX;
            }
            inputView = createInputView(rowView, fieldName);
        }

        /**
         * Text fields treat stored and current values alike; the spinner subclass distinguishes
         * them.
         */
        public void setStoredText(String text) {
            ((TextView) getInputView()).setText(text);
        }

        public void setCurrentText(String text) {
            ((TextView) getInputView()).setText(text);
        }

        public View getRowView() {
            return rowView;
        }

        public View getInputView() {
            return inputView;
        }

        public ScannerField getInfo() {
            return field;
        }

        /**
         * For text fields the saved value, display text and bundle value are all the typed text.
         */
        public String getValueForSave() {
            return getDisplayText();
        }

        public String getDisplayText() {
            return ((TextView) getInputView()).getText().toString();
        }

        public String getValueForBundle() {
            return getDisplayText();
        }

        public View inflateRow(LayoutInflater inflater) {
            return inflater.inflate(LayoutIds2.Q0, null);
        }

        /**
         * Configures the row's EditText for typed input with a Done action, uses the field name as
         * hint, and returns the EditText as the input view.
         */
        public View createInputView(View row, String fieldName) {
            final TextInputLayout inputLayout = (TextInputLayout) row.findViewById(ViewIds.P8);
            inputLayout.getEditText().setRawInputType(0x2002);
            inputLayout.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
            inputLayout.setHint(fieldName);
            return inputLayout.getEditText();
        }


        /**
         * A row is shown only while the manager allows this field for the selected type; otherwise
         * it is GONE and takes no space.
         */
        public void updateVisibility(ScannerTypeItem scannerTypeItem) {
            int visibility = ScannerManager.getInstance().isAllowedTransition(scannerTypeItem, field) ? View.VISIBLE : View.GONE;
            rowView.setVisibility(visibility);
        }
    }

    /**
     * Row for a field that has an options list; its input view is a Spinner over those options
     * instead of an EditText.
     */
    public static class SpinnerEditField extends EditField {

        public SpinnerEditField(ScannerField info, LayoutInflater inflater) {
            super(info, inflater);
        }

        @Override
        public void setStoredText(String text) {
            // Stored text is a key, as written by collectSavedBundle, so it is matched by key
            // only.
            ScannerEditLogic.EditFieldList.selectSpinnerByName((Spinner) getInputView(), text);
        }

        @Override
        public void setCurrentText(String text) {
            // Stored scanner filters may hold either an item's value or its key, so both are
            // accepted.
            ScannerEditLogic.EditFieldList.selectSpinnerByValue((Spinner) getInputView(), text);
        }

        @Override
        public String getValueForSave() {
            // Saves the selected item's key.
            return ScannerEditLogic.getSelectedValue((Spinner) getInputView());
        }

        @Override
        public String getDisplayText() {
            // Shows the selected item's value, not its key.
            return ((BaseItem) (((Spinner) getInputView()).getSelectedItem())).getValue();
        }

        /**
         * Yields an empty string while the spinner still sits on the field's default index,
         * otherwise the item's key, or its value when the key is empty. Example: default index 0,
         * user picks index 2 whose key is empty and value is "X", so the result is "X".
         */
        @Override
        public String getValueForBundle() {
            final Spinner spinner = (Spinner)
                    getInputView();
            final String value;
            final int ix = spinner.getSelectedItemPosition();
            if (ix == getInfo().getDefaultIndex()) {
                value = "";
            } else {
                BaseItem item = (BaseItem) (spinner.getSelectedItem());
                value = CommonUtils2.isEmptyText(item.getKey()) ? item.getValue() : item.getKey();
            }
            return value;
        }

        @Override
        public View inflateRow(LayoutInflater inflater) {
            return inflater.inflate(LayoutIds2.R0, null);
        }

        @Override
        public View createInputView(View row, String fieldName) {
            final Spinner spinner = (Spinner) row.findViewById(ViewIds.Zi);
            // Options are shown in a plain ArrayAdapter; the getters above cast the selected item
            // to BaseItem.
            final ArrayAdapter adapter = new ArrayAdapter<>(row.getContext(), LayoutIds2.K, getInfo().getOptions());
            adapter.setDropDownViewResource(LayoutIds2.x2);
            spinner.setAdapter(adapter);
            // Starts on the default index, which getValueForBundle maps to an empty string.
            spinner.setSelection(getInfo().getDefaultIndex());
            final TextView label = (TextView) row.findViewById(ViewIds.qc);
            label.setText(fieldName);

            return spinner;
        }

    }

    /**
     * Ordered list of rows, one per ScannerField in the order given; constructing it also attaches
     * each row view to the container.
     */
    public static class EditFieldList extends LinkedList<EditField> {
        public EditFieldList(List<ScannerField> fields, ViewGroup container, LayoutInflater inflater) {
            for (ScannerField field : fields) {
                final EditField editField = createField(field, inflater);
                add(editField);
                container.addView(editField.getRowView());
            }
        }

        /**
         * Any non-null options list, even an empty one, gets a spinner row; only a null list gives
         * a text row.
         */
        public static EditField createField(ScannerField field, LayoutInflater inflater) {
            final EditField editField;
            if (field.getOptions() != null) {
                editField = new SpinnerEditField(field, inflater);
            } else {
                editField = new EditField(field, inflater);
            }
            return editField;
        }

        /**
         * Selects the first item whose key equals value; with no match the current selection is
         * kept.
         */
        public static void selectSpinnerByName(Spinner spinner, String value) {
            final SpinnerAdapter adapter = spinner.getAdapter();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                final BaseItem item = (BaseItem) adapter.getItem(i);
                if (CommonUtils2.equalStrings(item.getKey(), value)) {
                    spinner.setSelection(i);
                    break;
                }
            }

        }

        /**
         * Like selectSpinnerByName but also matches on value; the first item matching either way
         * wins.
         */
        public static void selectSpinnerByValue(Spinner spinner, String value) {
            final SpinnerAdapter adapter = spinner.getAdapter();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                final BaseItem item = (BaseItem) adapter.getItem(i);
                if (CommonUtils2.equalStrings(item.getValue(), value) || CommonUtils2.equalStrings(item.getKey(), value)) {
                    spinner.setSelection(i);
                    break;
                }

            }

        }

        /**
         * Fields with no entry in the bundle keep their current content.
         */
        public void restoreFields(Bundle bundle) {
            for (EditField f : this) {
                final String value = bundle.getString(f.getInfo().getKey());
                if (value != null) {
                    f.setStoredText(value);
                }
            }
        }

        /**
         * Filters are copied into a bundle keyed by filter key, so for a repeated key the last
         * filter wins; then each field with a matching key gets that value via setCurrentText.
         */
        public void populateFields(InstrumentScanner scanner) {
            List<BaseItem> filters = scanner.getDetails().getFilters();

            Bundle filterData = new Bundle(filters.size());
            for (BaseItem bi : filters) {
                filterData.putString(bi.getKey(), bi.getValue());
            }

            for (EditField f : this) {
                final String value = filterData.getString(f.getInfo().getKey());
                if (value != null) {
                    f.setCurrentText(value);
                }
            }
        }

        public Bundle collectSavedBundle(ScannerTypeItem filterItem) {
            Bundle bundle = new Bundle();
            for (EditField f : this) {
                // Fields not allowed for the selected type are left out, so hidden rows are not
                // saved.
                if (!ScannerEditLogic.getSubscriptionProvider().isAllowedTransition(filterItem, f.getInfo())) {
                    continue;
                }
                final ScannerField info = f.getInfo();
                // Option fields save the selected key; text fields save the typed text.
                String value = info.getOptions() != null ? f.getValueForSave() : f.getDisplayText();
                bundle.putString(info.getKey(), value);
            }
            return bundle;
        }

        /**
         * Same filtering as collectSavedBundle, but spinner fields report an empty string for
         * their default selection.
         */
        public Bundle collectBundle(ScannerTypeItem filterType) {
            Bundle bundle = new Bundle();
            for (EditField f : this) {
                final ScannerField info = f.getInfo();
                if (!ScannerEditLogic.getSubscriptionProvider().isAllowedTransition(filterType, info)) {
                    continue;
                }
                final String value = f.getValueForBundle();
                bundle.putString(info.getKey(), value);
            }
            return bundle;
        }

        /**
         * Each row is updated with the spinner's selected item, cast to ScannerTypeItem.
         */
        public void updateFieldVisibility(Object selectedItem) {
            Iterator<EditField> fieldIt = iterator();
            while (fieldIt.hasNext()) {
                EditField f = fieldIt.next();
                f.updateVisibility((ScannerTypeItem) selectedItem);
            }
        }

    }

    /**
     * Name, type key and field-value bundle for one edit; used both as the returned result and as
     * saved instance state.
     */
    public static class EditFilterState implements Parcelable {
        public final String name;
        public final String type;
        public final Bundle extras;

        public String getType() {
            return type;
        }

        public Bundle getExtras() {
            return extras;
        }

        public String getName() {
            return name;
        }

        /**
         * Intent extra key under which buildResultIntent stores this state.
         */
        public static String EXTRA_FILTER = "EDIT_FILTER_PARCELABLE";
        public static final Creator<EditFilterState> CREATOR = new Creator<EditFilterState>() {
            @Override
            public EditFilterState createFromParcel(Parcel in) {
                return new EditFilterState(in);
            }

            @Override
            public EditFilterState[] newArray(int size) {
                return new EditFilterState[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            final EditFilterState other = (EditFilterState) o;
            if (!CommonUtils2.equalStrings(this.type, other.type)) return false;
            if (!CommonUtils2.equalStrings(this.name, other.name)) return false;
            if (!BaseUIUtil.bundlesEqual(this.extras, other.extras)) return false;
            return true;
        }

        public EditFilterState(String name, String type, Bundle extras) {
            this.name = name;
            this.type = type;
            this.extras = extras;
        }

        /**
         * Reads in the order writeToParcel writes: name, type, then the bundle.
         */
        public EditFilterState(Parcel in) {
            name = in.readString();
            type = in.readString();
            this.extras = in.readBundle();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(type);
            dest.writeBundle(extras);
        }
    }

    /**
     * Returns the selected item's key, same as getSelectedItemName.
     */
    public static String getSelectedValue(Spinner spinner) {
        return ScannerEditLogic.getSelectedItemName(spinner);
    }

    public static String getSelectedItemName(Spinner spinner) {
        BaseItem itemFilter = (BaseItem) spinner.getSelectedItem();
        return itemFilter.getKey();
    }

    /**
     * Both accessors return the ScannerManager singleton as a SettingsStore.
     */
    public static SettingsStore getSubscriptionProvider() {
        return getSubscriptionHostInstance();
    }

    public static SettingsStore getSubscriptionHostInstance() {
        return ScannerManager.getInstance();
    }

    /**
     * True only when the JSON is non-null, the manager's columns are loaded, the JSON parses into
     * details and buildItem yields a scanner, the same steps init takes for the JSON extra. A
     * fixed placeholder name is used, and any exception is logged and gives false.
     */
    public static boolean canEditScanner(String scannerJson) {
        boolean result = false;
        if (scannerJson != null && ScannerManager.getInstance().getColumns() != null) {
            try {
                final JSONObject json = new JSONObject(scannerJson);

                final ScannerDetails details = ScannerDetails.fromJson("NameForTest", json);
                if (details != null) {
                    final InstrumentScanner scanner = ScannerManager.getInstance().buildItem(details);
                    if (scanner != null) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("EditFiltersActLogic.canEditScanner", e);
            }
        }
        return result;
    }

}
