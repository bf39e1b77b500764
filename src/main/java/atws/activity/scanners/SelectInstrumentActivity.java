/*
 * Shows an instrument picker for scanners. onCreateGuarded sets the layout, makes the toolbar
 * navigation act as back, and binds a ScannerInstrumentPicker to the window's root view. When the
 * instrument selection it launches returns OK, the result intent is handed back to this activity's
 * caller and the activity finishes.
 */
package atws.activity.scanners;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.util.RequestCodes;

import control.AllowedFeatures;

import app.scanner.ActivityProvider;
import app.scanner.ScannerInstrumentPicker;

public class SelectInstrumentActivity extends BaseActivity implements ActivityProvider, ConfigMenuHost {
    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The picked instrument is relayed unchanged to whoever started this activity. The base
        // handler is still called afterwards in every case.
        if (requestCode == RequestCodes.INSTRUMENT_SELECTION && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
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
        new ScannerInstrumentPicker().bind(this, getWindow().getDecorView());
    }

    @Override
    public boolean configItemsPresent() {
        // Configuration items appear only when this feature check passes.
        return AllowedFeatures.isNotWhiteLabelOrCesRating();
    }
}
