/*
 * Opens the web-driven column chooser for a table layout and returns the layout id to the caller.
 * The launch helpers pack the layout id and type, plus an optional security type and title, into
 * the intent. createFragment hands all those extras to the fragment as its arguments, and
 * finishWebAppIntent builds the result from the same launch intent.
 */
package atws.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.ui.table.Layout2;
import atws.shared.util.RequestCodes;

import utils.CommonUtils2;

public class WebAppColumnsChooserActivity extends WebDrivenFragmentActivity<WebAppColumnsChooserFragment> {

    /**
     * The shorter overloads pass null for the security type and title, and null or empty values
     * are left out of the intent entirely.
     */
    public static void startActivityForResult(Activity caller, Layout2 layout) {
        startActivityForResult(caller, layout, null);
    }

    public static void startActivityForResult(Activity caller, Layout2 layout, String secType) {
        startActivityForResult(caller, layout, secType, null);
    }

    public static void startActivityForResult(Activity caller, Layout2 layout, String secType, String title) {
        Intent intent = new Intent(caller, WebAppColumnsChooserActivity.class);
        intent.putExtra("atws.layout_id", layout.getLayoutId());
        intent.putExtra("atws.layout_type", layout.getLayoutType().getId());
        if (CommonUtils2.isNotEmpty(secType)) {
            intent.putExtra("atws.activity.secType", secType);
        }
        if (CommonUtils2.isNotEmpty(title)) {
            intent.putExtra("atws.activity.title", title);
        }
        // CLEAR_TOP together with SINGLE_TOP reuses an instance already on top of the stack, which
        // then receives the new extras through onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        caller.startActivityForResult(intent, RequestCodes.COLUMNS_CHOOSER);
    }

    @Override
    public Intent finishWebAppIntent() {
        final Intent activityIntent = getIntent();
        final String layoutId = activityIntent != null ? activityIntent.getStringExtra("atws.layout_id") : null;
        // Without a layout id in the launch intent, the base result is used; otherwise the result
        // carries only that id.
        if (CommonUtils2.isEmptyText(layoutId)) {
            return super.finishWebAppIntent();
        }
        final Intent intent = new Intent();
        intent.putExtra("atws.layout_id", layoutId);
        return intent;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (getIntent().hasExtra("atws.activity.title")) {
            setTitle(getIntent().getStringExtra("atws.activity.title"));
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public WebAppColumnsChooserFragment createFragment() {
        final WebAppColumnsChooserFragment fragment = new WebAppColumnsChooserFragment();
        fragment.setArguments(getIntent().getExtras());
        // The title is read from the same extras that become the fragment's arguments, so the
        // fragment and the window title agree.
        String title = getIntent().getExtras().getString("atws.activity.title");
        if (CommonUtils2.isNotEmpty(title)) {
            setTitle(title);
        }
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }
}
