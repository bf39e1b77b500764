/*
 * Hosts the scanner list screen and hands nearly all of its work to a ScannerListController.
 * onViewCreatedGuarded binds the controller to this fragment and the inflated view. Later
 * lifecycle, dialog, context-menu and activity-result callbacks are forwarded to it. The page
 * configuration menu offers add, manage and remove actions, and onPrepareDialog enables or
 * disables them from the list's current selection and size. bindTable and unbindTable refresh and
 * stop the controller.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigListener;
import atws.shared.util.RequestCodes;

import scanners.quotes.ScannersListSubscription;

import app.resources.AndroidResources;

import app.scanner.FragmentHost;
import app.scanner.ScannerListController;
import app.scanner.ScannerRow2;
import app.scanner.SubscriptionHost;

import java.util.ArrayList;
import java.util.List;

import app.model.BaseRow;

import org.json.JSONException;

public class ScannersListFragment extends BaseFragment<ScannersListSubscription> implements FragmentHost, RootContainerActivity.RootFragment, ConfigMenuHost {

    /**
     * Created with the fragment, so it exists before bind. It owns the list view, adapter and
     * scanner model that the menu and dialog code below query.
     */
    private final ScannerListController m_logic = new ScannerListController();

    /**
     * Refreshes the controller's table. It is paired with unbindTable, which calls the
     * controller's onStop.
     */
    public void bindTable() {
        m_logic.refresh();
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> res = new ArrayList<>();
        res.add(new PageConfigContext<>(AndroidResources.getString(R.string.NEW_ADVANCED_SCANNER), PageConfigContext.PageConfigType.ACTION, m_logic::addScanner, null, "CreateScanner"));
        // The edit screen is started with SCANNER_LIST_EDIT, so its answer comes back through
        // onActivityResultGuarded and on to the controller.
        res.add(new PageConfigContext<>(AndroidResources.getString(R.string.MANAGE_SCANNERS), PageConfigContext.PageConfigType.ACTION, () -> startActivityForResult(new Intent(getContext(), ScannerListEditActivity.class), RequestCodes.SCANNER_LIST_EDIT), null, "ManageScanner"));
        res.add(new PageConfigContext<>(AndroidResources.getString(R.string.REMOVE_SCANNER), PageConfigContext.PageConfigType.ACTION, () -> {
            // The selected position is read when the action runs, not when the menu is built. It
            // is negative when nothing is selected, which is why onPrepareDialog disables this
            // item without a selected row.
            m_logic.showRemoveDialog(m_logic.getListView().getSelectedItemPosition());
        }, null, "RemoveScanner"));
        return res;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.SCANNERS);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry an intent reach the controller, so cancelled or empty
        // results are dropped here and the controller never receives a null intent.
        if (resultCode == Activity.RESULT_OK && data != null) {
            m_logic.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds for menus raised from an AdapterView, whose info carries the long-pressed
        // row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.remove_scanner: {
                m_logic.showRemoveDialog(info.position);
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Looks up the long-pressed row by adapter position; the cast assumes every row in this
        // model is a ScannerRow2.
        ScannerRow2 row = (ScannerRow2) m_logic.getAdapter().getModel().getRows().itemAt(info.position);
        // Rows that are selected or are blob scanners get no menu items, so the remove action
        // cannot be reached for them from here.
        if (!row.isSelected() && (row.getScanner().isBlob() == false)) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.scanners_list_context_menu, menu);
        }
    }

    @Override
    public SubscriptionHost subscription() {
        return getOrCreateSubscription();
    }

    @Override
    public ScannersListSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return new ScannersListSubscription(null, subscriptionKey);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scanners_list, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        // The base setup runs before the controller binds to the view.
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_logic.bind(this, view);
    }

    @Override
    public Dialog onCreateDialog(int d, Bundle extra, Activity activity) {
        Dialog res = m_logic.onCreateDialog(d);
        // The controller gets the first chance to build the dialog; a null answer falls back to
        // the base implementation.
        return res != null ? res : super.onCreateDialog(d, extra, activity);
    }

    @Override
    public boolean onPrepareDialog(int dialogCode, Dialog dialog, Bundle args) {
        // page configuration dialog: enable or disable its items
        if (dialogCode == 82 && dialog instanceof PageConfigListener) {
            final int selectedPos = m_logic.getListView().getSelectedItemPosition();
            // A negative position means no selection, which gives a null row and so a disabled
            // remove item.
            final BaseRow row = selectedPos >= 0 ? m_logic.getAdapter().getModel().getRows().itemAt(selectedPos) : null;
            PageConfigListener dlg = (PageConfigListener) dialog;
            List<Pair> config = new ArrayList<>();
            config.add(new Pair<>(AndroidResources.getString(R.string.REMOVE_SCANNER), (row != null) && (!row.isSelected())));
            // Manage is enabled only when the scanner model lists at least one item.
            config.add(new Pair<>(AndroidResources.getString(R.string.MANAGE_SCANNERS), m_logic.getScannerModel().getListItems().size() > 0));
            dlg.onConfigItems(config);
            return true;
        }
        return super.onPrepareDialog(dialogCode, dialog, args);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // The controller decides which keys go into the bundle; restoreState reads them back.
        m_logic.saveState(outState);
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        m_logic.restoreState(savedInstanceState);
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    @Override
    public void showDialog(final int dialogId) {
        // Lets the controller open dialogs through the hosting activity's managed-dialog
        // mechanism.
        getActivity().showDialog(dialogId);
    }

    public void unbindTable() {
        m_logic.onStop();
    }

    @Override
    public BaseActivityDelegate fragment() {
        return this;
    }
}
