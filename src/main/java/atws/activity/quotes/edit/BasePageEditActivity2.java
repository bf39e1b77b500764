/*
 * Provides the base screen for editing an ordered list of keyed rows, which subclasses fill
 * through fillAdapter and show in a RecyclerView whose rows can be dragged through an
 * ItemTouchHelper. On creation it reads the item keys, the baseline order and the page id from the
 * saved state, or otherwise from the intent extras. The back key and the toolbar navigation both
 * go through onBackPressedSecured. That method compares the rows with m_originalOrder and then
 * asks to save (dialog 4), saves directly, or cancels. Saving returns the keys of rows not marked
 * deleted, and onSaveInstanceStateGuarded stores keys, delete flags and baseline so pending edits
 * survive recreation.
 */
package atws.activity.quotes.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;
import app.model.BaseRow;
import app.tablekeys.KeyedRow;
import app.resources.AndroidResources;
import app.text.CommonUtils2;
import app.text.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePageEditActivity2<RowType extends BaseRow> extends BaseActivity implements BaseEditAdapter.AdapterHost {

    /**
     * Bundle key for the per-row delete flags, stored in the same index order as the item keys.
     */
    private static final String ITEMS_TO_DELETE = "ITEMS_TO_DELETE";
    /**
     * Bundle key for the baseline order, so the baseline is not replaced by the edited list after
     * recreation.
     */
    private static final String ITEMS_ORIGINAL_ORDER = "ITEMS_ORIGINAL_ORDER";

    private int m_selectionTitleBGColor;
    private int m_normalTitleBGColor;
    private int m_selectionTitleColor;
    private int m_normalTitleColor;
    private int m_selectionTintColor;
    private int m_normalTintColor;

    private String m_pageIdOrName;
    private RecyclerView m_recyclerView;
    /**
     * Keys as they were when editing began; isChanged and isOrderChanged compare the current rows
     * with this array position by position.
     */
    private String[] m_originalOrder;
    private ItemTouchHelper m_touchHelper;
    /**
     * The logger name has this instance's hash code appended to loggerName().
     */
    private final Logger m_logger = new utils.Logger(loggerName() + "@" + hashCode());

    /**
     * Sets RESULT_OK without an intent, so the caller receives no modified-content extra and the
     * edits are dropped.
     */
    public Runnable CANCEL_CHANGES = new Runnable() {
        public void run() {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    /**
     * Passes null, so setResultIntentOnSave builds a fresh Intent for the result.
     */
    private Runnable SAVE_CHANGES = new Runnable() {
        public void run() {
            onSaveAndExit((Intent) null);
        }
    };


    /**
     * When called from onCreateGuarded, extras is the saved state if there is one, otherwise the
     * launch intent's extras; delete flags normally exist only in the saved state.
     */
    public void fillAdapter(Bundle savedInstanceState, Bundle extras) {
        String[] savedItems = null;
        boolean[] itemsToDelete = null;
        if (extras != null) {
            savedItems = extras.getStringArray("atws.form.quotes.quotesPageContent");
            itemsToDelete = extras.getBooleanArray(ITEMS_TO_DELETE);
        }
        fillAdapter(savedInstanceState, m_pageIdOrName, savedItems, itemsToDelete);
    }

    /**
     * Runs parallel to getItemsArr: the flag at index i belongs to the key at index i.
     */
    public boolean[] getDeleteItemsArr() {
        int rowCount = adapter().rowCount();
        boolean[] result = new boolean[rowCount];
        for (int i = 0; i < rowCount; i++) {
            result[i] = getRow(i).isDeleted();
        }
        return result;
    }

    public String[] getItemsArr() {
        int rowCount = adapter().rowCount();
        String[] items = new String[rowCount];
        for (int i = 0; i < rowCount; i++) {
            items[i] = getRow(i).getKey();
        }
        return items;
    }

    public KeyedRow getRow(int pos) {
        return (KeyedRow) adapter().getRow2(pos);
    }

    /**
     * Switches the toolbar between the selection palette and the normal palette; a light
     * status-bar appearance is requested only in normal mode outside dark mode.
     */
    public void handleToolBarUIForSelection(boolean isMovingInProgress) {
        TwsToolbar toolbar = getTwsToolbar();
        int bgColor = isMovingInProgress ? m_selectionTitleBGColor : m_normalTitleBGColor;
        toolbar.setBackgroundColor(bgColor);
        setStatusBarColor(bgColor, !isMovingInProgress && !ThemeUtils.isDarkMode(this));
        int titleColor = isMovingInProgress ? m_selectionTitleColor : m_normalTitleColor;
        toolbar.setTitleColor(titleColor);
        int tintColor = isMovingInProgress ? m_selectionTintColor : m_normalTintColor;
        toolbar.setNotificationTintColor(tintColor);
        toolbar.setNavigationTintColor(tintColor);
        toolbar.setFeedbackTintColor(tintColor);
        toolbar.setOptionMenuTintColor(tintColor);
        toolbar.highlightNotification(isMovingInProgress);
    }

    /**
     * Checks only positions covered by the baseline: a deleted row, a different key or a missing
     * row counts as a change. For example, baseline [A,B] and rows [B,A] return true at i=0. Extra
     * rows beyond the baseline length are never checked, and null baseline entries skip the key
     * comparison.
     */
    public boolean isChanged() {
        if (m_originalOrder != null) {
            int rowCount = adapter().rowCount();
            for (int i = 0; i < m_originalOrder.length; i++) {
                KeyedRow r = i >= rowCount ? null : getRow(i);
                if (r != null && r.isDeleted()) {
                    return true;
                }
                if (m_originalOrder[i] != null && (r == null || !m_originalOrder[i].equals(r.getKey()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same positional check as isChanged, but delete flags are ignored; a row missing at a
     * baseline position still counts as a reorder.
     */
    public boolean isOrderChanged() {
        if (m_originalOrder != null) {
            int rowCount = adapter().rowCount();
            for (int i = 0; i < m_originalOrder.length; i++) {
                KeyedRow r = i >= rowCount ? null : getRow(i);
                if (r == null) {
                    return true;
                } else if (m_originalOrder[i] != null && !m_originalOrder[i].equals(r.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public Logger logger() {
        return m_logger;
    }

    /**
     * If isChanged throws IllegalStateException, the error is only logged and the activity stays
     * open with no result set.
     */
    public void onBackPressedSecured() {
        try {
            if (isChanged()) {
                if (needSaveConfirmation()) {
                    showDialog(4);
                } else {
                    SAVE_CHANGES.run();
                }
            } else {
                CANCEL_CHANGES.run();
            }
        } catch (IllegalStateException e) {
            logger().err(".isChanged " + e.getMessage());
        }
    }

    @Override
    public Dialog onCreateDialog(int dialogId) {
        // Dialog 4 is the save prompt opened from onBackPressedSecured: Save runs SAVE_CHANGES and
        // Discard runs CANCEL_CHANGES.
        if (dialogId == 4) {
            return BaseUIUtil.createDialogWithDefaults(this, AndroidResources.getString(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD,
                    SAVE_CHANGES, CANCEL_CHANGES);
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The saved state takes priority over the intent, so a recreated activity restores its
        // in-progress edits rather than the launch content.
        final Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            String[] items = extras.getStringArray("atws.form.quotes.quotesPageContent");
            m_originalOrder = extras.getStringArray(ITEMS_ORIGINAL_ORDER);
            // On first launch there is no stored baseline, so the initial item list becomes the
            // baseline.
            m_originalOrder = m_originalOrder != null ? m_originalOrder : items;
        }
        m_pageIdOrName = extras != null ? extras.getString("atws.form.quotes.id_or_name") : null;

        // The adapter is filled before the layout exists; adapter() must return this populated
        // adapter when it is attached below.
        fillAdapter(savedInstanceState, extras);

        m_selectionTitleBGColor = BaseUIUtil.getThemeColor(this, R.attr.colorAccent);
        m_normalTitleBGColor = BaseUIUtil.getThemeColor(this, R.attr.windowTitleBG);

        m_selectionTintColor = BaseUIUtil.getThemeColor(this, R.attr.editor_title_fg);
        m_normalTintColor = BaseUIUtil.getThemeColor(this, R.attr.toolIconTint);

        m_selectionTitleColor = AndroidResources.getColor(R.color.primary_text_dark);
        m_normalTitleColor = BaseUIUtil.getThemeColor(this, R.attr.primary_text);

        setContentView(contentRes());

        m_recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Must run after m_recyclerView is found, because the helper attaches to it and
        // requestDrag depends on m_touchHelper.
        setAdapterCallback();
        RecyclerView.Adapter<?> adapter = adapter();
        m_recyclerView.setAdapter(adapter);

        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(AndroidResources.getString(titleResId()));
        // The toolbar back arrow behaves the same as the hardware back key.
        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressedSecured();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so the default finish never skips the change check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressedSecured();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Lets the subclass refresh its views each time the screen resumes.
        notifyActivity();
    }

    /**
     * intent may be null; setResultIntentOnSave then creates one.
     */
    public void onSaveAndExit(Intent intent) {
        setResultIntentOnSave(intent);
        finish();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Deleted rows are kept, together with their flags, so a restore shows the same pending
        // deletions.
        String[] items = getItemsArr();
        boolean[] itemsToDelete = getDeleteItemsArr();
        outState.putStringArray("atws.form.quotes.quotesPageContent", items);
        outState.putBooleanArray(ITEMS_TO_DELETE, itemsToDelete);
        outState.putStringArray(ITEMS_ORIGINAL_ORDER, m_originalOrder);
        // An empty id is not stored, so after restore m_pageIdOrName reads back as null.
        if (CommonUtils2.isNotEmpty(m_pageIdOrName)) {
            outState.putString("atws.form.quotes.id_or_name", m_pageIdOrName);
        }
    }

    public void originalOrder(String[] o) {
        m_originalOrder = o;
    }

    public RecyclerView recyclerView() {
        return m_recyclerView;
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder vh) {
        // Relies on setAdapterCallback having created m_touchHelper during onCreateGuarded.
        m_touchHelper.startDrag(vh);
    }

    public void setAdapterCallback() {
        ItemTouchCallback callback = itemMoveCallback();
        m_touchHelper = new ItemTouchHelper(callback);
        m_touchHelper.attachToRecyclerView(m_recyclerView);
    }

    /**
     * Rows marked deleted are left out: rows [A, B(deleted), C] give the result ["A","C"].
     */
    public void setResultIntentOnSave(Intent intent) {
        int rowCount = adapter().rowCount();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            if (!getRow(i).isDeleted()) {
                items.add(getRow(i).getKey());
            }
        }
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("atws.form.quotes.quotesPageContentModified", items.toArray(new String[items.size()]));
        setResult(Activity.RESULT_OK, intent);
    }

    // The status bar uses a darker shade (80% brightness) of the given color.
    public void setStatusBarColor(int color, boolean isAppearanceLight) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value component is scaled, and hue and saturation are kept; for example, a
        // value of 0.5 becomes 0.4.
        hsv[2] = hsv[2] * 0.8f;
        int statusBarColor = Color.HSVToColor(hsv);
        tintStatusBar(statusBarColor, isAppearanceLight);
    }

    @Override
    public void signalRowSelection() {
        // A row selection triggers the same subclass refresh as onResumeGuarded.
        notifyActivity();
    }

    abstract public BaseEditAdapter adapter();

    abstract public int contentRes();

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * items and itemsToDelete may be null, for example on a launch without extras.
     */
    abstract public void fillAdapter(Bundle outState, String pageIdOrName, String[] items, boolean[] itemsToDelete);

    @Override
    public boolean isTransparent() {
        return true;
    }

    abstract public ItemTouchCallback itemMoveCallback();

    abstract public String loggerName();

    /**
     * Subclasses may return false so that changed content is saved on back without the dialog.
     */
    public boolean needSaveConfirmation() {
        return true;
    }

    abstract public void notifyActivity();

    public int titleResId() {
        return R.string.EDIT;
    }
}
