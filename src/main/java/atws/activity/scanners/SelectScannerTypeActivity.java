/*
 * Lets the user pick a scanner type. A ScannerTypeEditor is bound to the window's root view on
 * create, and the toolbar navigation acts as back. An OK result for scanner type selection is
 * relayed to the caller and ends the activity; any other result goes to the base class.
 */
package atws.activity.scanners;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.util.RequestCodes;

import app.scanner.ActivityIntentHost;
import app.scanner.ScannerTypeEditor;

public class SelectScannerTypeActivity extends BaseActivity implements ActivityIntentHost {
    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * Assigned in onCreateGuarded and null before it runs.
     */
    private ScannerTypeEditor m_logic;

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only this branch skips the base handler; the result intent is passed on as is.
        if (requestCode == RequestCodes.SCANNER_TYPE_SELECTION && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        m_logic = new ScannerTypeEditor();
        m_logic.bind(this, getWindow().getDecorView());
    }
}
