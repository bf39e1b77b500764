/*
 * Hosts a ScannerEditLogic for editing scanner filters over the scanner_edit layout.
 * onCreateGuarded creates the logic, and the other methods dereference m_logic, so it must run
 * first. Back handling from the toolbar arrow and from keys, dialog creation, OK/cancel buttons,
 * the Save-and-Exit menu action and state save/restore are all delegated to the logic.
 */
package atws.activity.scanners;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.DialogButtons;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;

import app.resources.AndroidResources;
import app.scanner.ActivityHost;
import app.scanner.ScannerEditLogic;

import java.util.ArrayList;
import java.util.List;

public class EditFiltersActivity extends BaseActivity implements ActivityHost,ConfigMenuHost {

    private ScannerEditLogic m_logic;

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> ret = new ArrayList<>();
        // The m_logic::confirm method reference is evaluated while the list is built, so this
        // needs m_logic to be set already.
        ret.add(new PageConfigContext<>(AndroidResources.getString(R.string.SAVE_AND_EXIT), PageConfigContext.PageConfigType.ACTION, m_logic::confirm, null, "SaveAndExit"));
        return ret;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The logic gets the first chance to build the dialog, and a null result falls back to the
        // base implementation.
        Dialog ret = m_logic.createDialog(id);
        return ret != null ? ret : super.onCreateDialog(id);
    }

    @Override
    public void onCreateGuarded(Bundle icicle) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.scanner_edit);
        m_logic = new ScannerEditLogic();
        // init runs after setContentView so that the decor view already contains the scanner_edit
        // views.
        m_logic.init(this, getWindow().getDecorView());
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow goes through the same handleBackKey as a hardware back key,
                // passing a null event. It falls back to onBackPressed only when the logic does
                // not consume it.
                if (!m_logic.handleBackKey(KeyEvent.KEYCODE_BACK,null))
                    onBackPressed();
            }
        });
        // The confirm runnable saves the edit and the cancel runnable discards it, and both are
        // delegated to the logic.
        new DialogButtons(contentView(),null,new Runnable() {
            @Override
            public void run() {
                m_logic.confirm();
            }
        },null,new Runnable() {
            public void run() {
                m_logic.cancelEdit();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key code, not only back, goes to the logic first, and super sees it only when the
        // logic returns false.
        boolean ret =  m_logic.handleBackKey(keyCode,event);
        if (!ret) ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle icicle) {
        super.onRestoreInstanceStateGuarded(icicle);
        // Logic state is restored after super so that base restoration has already run.
        m_logic.restoreState(icicle);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        m_logic.saveState(outState);
    }

    @Override
    public void setWindowCaption(int strId) {
        String title = getResources().getString(strId);
        getTwsToolbar().setTitleText(title);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
    @Override
    public boolean allowShowNavMenu() {
        return false;
    }
}
