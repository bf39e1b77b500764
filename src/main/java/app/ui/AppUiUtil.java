/*
 * Static helpers for the activity layer, extending BaseUIUtil. Two dialog builders come first: an
 * exit confirmation built on DownloadCallback, and a rename dialog whose OK button, Enter key and
 * IME Done action all lead to commitRename, which hands the text to the caller's InputValidator.
 * The add*Config methods append action or switch entries to a page configuration list, each only
 * when the matching feature is allowed in Control or AllowedFeatures. The rest are independent
 * view helpers for app bar dragging, visibility, text highlighting, snackbar-or-toast messages and
 * a ViewPager2 reset that detaches page change callbacks for its duration.
 */
package app.ui;

import account.AccountSelectionListener;
import account.AllocationAccount;
import account.AllocationProperties;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.CollapseManager;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.converter.CloseCurrenciesActivity;
import atws.activity.converter.ConverterActivity;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.activity.image.StartupActivity;
import atws.activity.navmenu.MenuIcons;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.InputValidator;
import atws.shared.util.PrivacyModeUtil;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import app.text.Logger;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import dialog.DownloadCallback;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.navigation.DialogFactory;

import app.platform.AtwsPlatform;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public class AppUiUtil extends BaseUIUtil {
    /**
     * The exit action runs on the Exit button; dismiss only removes dialog id 2, which must
     * match the id given to DownloadCallback.
     */
    public static Dialog showExitDialog(final Activity _activity) {
        // Runs when Exit is pressed: the dialog is removed first, then the activity is finished
        // and the platform state is updated with true.
        final Runnable run = () -> {
            CommonUtils2.logMessageWithFlag("ARE_YOU_SURE_YOU_WANT_TO_EXIT dlg OK selected", true);
            _activity.removeDialog(2);
            _activity.finish();
            AtwsPlatform.requireInstance().updateState(true);
        };
        final DownloadCallback rv = new DownloadCallback(_activity, 2, true, false);
        rv.setDismissAction(() -> _activity.removeDialog(2));
        rv.setTitle(AndroidResources.getString(R.string.EXIT_APPLICATION) + "?");
        rv.setMessage("");
        rv.setPositiveButton(AndroidResources.getString(R.string.EXIT), run);
        // Cancel is given no runnable, so any cleanup on that path rests on the dismiss action set
        // above.
        rv.setNegativeButton(AndroidResources.getString(R.string.CANCEL), null);
        // Hides the body view with id main so the empty message takes no space; only the title
        // with its question mark and the two buttons remain visible.
        View v = rv.getDialog().findViewById(R.id.main);
        v.setVisibility(View.GONE);
        return rv;
    }

    /**
     * Builds the rename dialog but does not show it. A non-empty IME action label is applied for
     * Done, Go and Search, so the keyboard key reads the same whichever action the field's layout
     * requests. Returns the dialog paired with its EditText so the caller can reach both.
     */
    public static InputValidator.DialogWithInput createRenameDialog(int _layout, final Activity _activity, final int dialogId, String _title, String _hint, String _imeActionLabell, String _okLabel, InputValidator _validator) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        // Inflating with the builder's context keeps the dialog theme on the layout; the layout
        // must contain an EditText with id entry_edit.
        View layout = LayoutInflater.from(builder.getContext()).inflate(_layout, null);
        final EditText entry = layout.findViewById(R.id.entry_edit);
        entry.setHint(_hint);
        // Focus is requested before showing; onRenameShown restores edit focus again once the
        // window exists.
        entry.requestFocus();
        if (CommonUtils2.isNotEmpty(_imeActionLabell)) {
            entry.setImeActionLabel(_imeActionLabell, EditorInfo.IME_ACTION_DONE);
            entry.setImeActionLabel(_imeActionLabell, EditorInfo.IME_ACTION_GO);
            entry.setImeActionLabel(_imeActionLabell, EditorInfo.IME_ACTION_SEARCH);
        }

        // The dismiss listener removes the dialog from the activity by dialogId, so dialogId must
        // match the id the activity manages this dialog under.
        final AlertDialog dialog = builder.setView(layout).setTitle(_title).setPositiveButton(_okLabel, (dialogInterface, i) -> AppUiUtil.commitRename(_activity, dialogId, entry, _validator)).setNegativeButton(AndroidResources.getString(R.string.CANCEL), (dialogInterface, which) -> AppUiUtil.onCancelClicked(dialogInterface, which)).setOnDismissListener(dialog2 -> onRenameDismissed(_activity, dialogId, dialog2)).create();
        // The key and editor listeners need the created dialog in order to dismiss it, so they are
        // built after create().
        View.OnKeyListener keyListener = (v, keyCode, event) -> onRenameKey(_activity, dialogId, entry, _validator, dialog, v, keyCode, event);

        TextView.OnEditorActionListener editorActionListener = (v, actionId, event) -> onRenameEditorAction(_activity, dialogId, entry, _validator, dialog, v, actionId, event);

        entry.setOnKeyListener(keyListener);
        entry.setOnEditorActionListener(editorActionListener);
        dialog.setOnShowListener(AppUiUtil::onRenameShown);
        dialog.getWindow().setSoftInputMode(5);
        return new InputValidator.DialogWithInput(dialog, entry);
    }

    /**
     * Does nothing; an AlertDialog button closes the dialog by itself, which then fires the
     * dismiss listener.
     */
    public static void onCancelClicked(DialogInterface dialogInterface, int which) {
    }

    /**
     * Has the shape of a DialogInterface.OnClickListener and forwards to commitRename; the dialog
     * and button id are not used.
     */
    public static void onRenameConfirmed(Activity _activity, int dialogId, EditText entry, InputValidator validator, DialogInterface _dialog, int id) {
        AppUiUtil.commitRename(_activity, dialogId, entry, validator);
    }

    /**
     * Only an Enter key-down in the entry field commits and dismisses, and returning true consumes
     * that event; all other keys return false and reach the field normally. An
     * IllegalArgumentException from dismiss is logged rather than thrown.
     */
    public static boolean onRenameKey(Activity _activity, int dialogId, EditText entry, InputValidator _validator, AlertDialog dialog, View v, int keyCode, KeyEvent keyEvent) {
        if (v.getId() == R.id.entry_edit && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            AppUiUtil.commitRename(_activity, dialogId, entry, _validator);
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                CommonUtils2.logMessage("Dialog dismiss error: " + e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Commits and dismisses only for IME Done; the result stays false for every action, so the
     * editor action is never reported as consumed.
     */
    public static boolean onRenameEditorAction(Activity _activity, int dialogId, EditText entry, InputValidator _validator, AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        boolean rv = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            AppUiUtil.commitRename(_activity, dialogId, entry, _validator);
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                CommonUtils2.logMessage("Dialog dismiss error: " + e.getMessage());
            }
        }
        return rv;
    }

    /**
     * The cursor is disabled on the dialog's view tree before the activity drops the dialog by id;
     * a null dialog or one without a window goes straight to removeDialog.
     */
    public static void onRenameDismissed(Activity _activity, int dialogId, DialogInterface _dialog) {
        final AlertDialog dlg = _dialog != null ? (AlertDialog) _dialog : null;
        final Window rename = dlg != null ? dlg.getWindow() : null;
        if (rename != null) {
            BaseUIUtil.disableEditTextCursor(rename.getDecorView());
        }
        _activity.removeDialog(dialogId);
    }

    /**
     * Checks for a null dialog and a null window before restoring focus in the decor view.
     */
    public static void onRenameShown(final DialogInterface _dialog) {
        final AlertDialog shown = _dialog != null ? (AlertDialog) _dialog : null;
        if (shown != null && shown.getWindow() != null) {
            BaseUIUtil.restoreEditFocus(shown.getWindow().getDecorView());
        }
    }

    /**
     * Only the validator's validate result decides the outcome: on true the keyboard tied to the
     * field's window token is hidden, on false nothing else happens here.
     */
    public static void commitRename(Activity _activity, int dialogId, EditText _editText, InputValidator _validator) {
        if (_validator.validate(_editText.getText().toString())) {
            hideKeyboardFromBinder(_activity, _editText.getWindowToken());
        }
    }

    /**
     * Uses the standard page rename layout and the localized OK label.
     */
    public static InputValidator.DialogWithInput showRenameDialog(Activity activity, int dialogId, String _title, String _hint, String _imeActionLabel, InputValidator _validator) {
        return AppUiUtil.createRenameDialog(R.layout.page_rename_dialog, activity, dialogId, _title, _hint, _imeActionLabel, AndroidResources.getString(R.string.OK), _validator);
    }


    /**
     * The extra is added only when both key and value are non-null; a null intent from
     * createIntentForActivity is returned as it is.
     */
    public static Intent createIntentWithExtra(Context context, Class<? extends Activity> _clazz, String _key, String _value) {
        Intent intent = BaseUIUtil.createIntentForActivity(context, _clazz);
        if (intent != null) {
            if (_key != null && _value != null) {
                intent.putExtra(_key, _value);
            }
        }
        return intent;
    }

    /**
     * Notifies each fragment directly attached to this manager that implements
     * AccountSelectionListener; child fragments nested inside them are not visited.
     */
    public static void notifyAccountSelected(FragmentManager _fm, AllocationAccount _account) {
        for (Fragment fragment : _fm.getFragments()) {
            if (fragment instanceof AccountSelectionListener) {
                ((AccountSelectionListener) fragment).accountSelected(_account);
            }
        }
    }

    /**
     * Longest side of the application's display in pixels, whatever the current orientation; for
     * example, 1080 by 2340 gives 2340.
     */
    public static int maxScreenSide() {
        DisplayMetrics dm = AppUiUtil.getDisplayMetrics();
        return Math.max(dm.heightPixels, dm.widthPixels);
    }

    /**
     * When another session logged out, login is started, and a StartupActivity is then kept alive
     * once the app is initialized while any other activity still finishes. Without that other
     * logout, the activity always finishes after logging.
     */
    public static void finishForced(Activity _this) {
        if (AutoLogoutMgr.isOtherLogout()) {
            AutoLogoutMgr.startLogin(_this);
            if (TwsApp.isInitialized() && _this instanceof StartupActivity) {
                return;
            }
        }
        BaseUIUtil.logClassMessage("Finish activity forced: logout=" + AutoLogoutMgr.isOtherLogout() + " corrStart=" + TwsApp.isInitialized(), _this);
        _this.finish();
    }

    /**
     * Metrics come from the application instance, not from an activity.
     */
    public static DisplayMetrics getDisplayMetrics() {
        return BaseUIUtil.getDisplayMetricsForContext(TwsApp.getInstance());
    }

    /**
     * Replaces the bar's behavior with a new one whose drag callback always allows dragging,
     * discarding any state held by the previous behavior. The bar's layout params must be
     * CoordinatorLayout params, or the cast fails.
     */
    public static void enableAppBarDrag(AppBarLayout appBarLayout) {
        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout _appBarLayout) {
                return true;
            }
        });
        layoutParams.setBehavior(behavior);
    }

    /**
     * Same as enableAppBarDrag, except that the callback refuses every drag.
     */
    public static void disableAppBarDrag(AppBarLayout appBarLayout) {
        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout _appBarLayout) {
                return false;
            }
        });
        layoutParams.setBehavior(behavior);
    }

    /**
     * returns given text if privacy mode is off
     * otherwise returns masked text
     */
    public static CharSequence maskText(Activity _activity, CharSequence _text) {
        return PrivacyModeUtil.isPrivacyModeActive(_activity) ? PrivacyDisplayMode.HIDE.getFormattedText(_text) : _text;
    }

    /**
     * The simulate flag only logs an error and does not change the result; the result is true only
     * when a session is active and CollapseManager's tryCollapse returns true for this activity.
     */
    public static boolean isCollapseAllBlocked(Activity activity) {
        if (BaseUIUtil.s_simulateCollapseAll) CommonUtils2.logErrorMessage("not allowed to show - s_simulateCollapseAll on " + activity);
        return BaseUIUtil.isSessionActive() && CollapseManager.getInstance().tryCollapse(activity);
    }

    /**
     * Inflates the full logo layout in place of the stub and returns its root; the logo view with
     * id largeLogo must have FrameLayout params for the cast below.
     */
    public static View inflateLogo(ViewStub viewStub) {
        viewStub.setLayoutResource(R.layout.welcome_fragment_logo_full_graph);
        View view = viewStub.inflate();
        View logo = view.findViewById(R.id.largeLogo);
        //align logo to the start
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logo.getLayoutParams();
        lp.gravity = Gravity.START;
        // Setting the same params object again makes the view pick up the new gravity on the next
        // layout.
        logo.setLayoutParams(logo.getLayoutParams());
        return view;
    }

    public static void openCloseAllPositions(BaseActivity baseActivity) {
        CloseAllPositionsActivity.startActivity(baseActivity);
    }

    public static void openCloseCurrencies(BaseActivity baseActivity, String currency) {
        CloseCurrenciesActivity.startActivity(baseActivity, currency);
    }

    public static void openConverter(BaseActivity baseActivity) {
        ConverterActivity.startActivity(baseActivity, null);
    }

    public static void convertCurrency(BaseActivity baseActivity) {
        // Delegates to the bottom sheet, which either converts directly or shows a dialog, using
        // the activity's support fragment manager.
        ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(baseActivity.getSupportFragmentManager(), baseActivity, "clspcsh");
    }

    /**
     * The orientation is applied inside a global layout listener on the toolbar, so it is set
     * after layout and again on every later layout pass, because the listener is never removed.
     */
    public static void lockOrientation(final BaseActivity activity, final int orientation) {
        activity.getTwsToolbar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.setRequestedOrientation(orientation);
            }
        });
    }

    /**
     * Added only when close-all is enabled. The entry is disabled when the current account's
     * allocation details report a restriction; a null account or null details leave it enabled.
     * The icon is set as the summary resource only when withIcon is true.
     */
    public static void addCloseAllPositionsConfig(final BaseActivity activity, List<PageConfigContext<? extends Object>> configs, boolean withIcon) {
        if (Control.getInstance().getAllowedFeatures().isCloseAllEnabled()) {
            AllocationAccount account = Control.getInstance().getAccount();
            AllocationProperties properties = account != null ? account.getAllocationDetails() : null;
            boolean disabled = properties != null && properties.hasRestriction();
            PageConfigContext closeAllPositions = new PageConfigContext(AndroidResources.getString(R.string.CLOSE_POSITIONS), PageConfigContext.PageConfigType.ACTION, () -> openCloseAllPositions(activity), null, disabled, "CloseAllPositions");
            if (withIcon) closeAllPositions.setSummaryResId(R.drawable.ic_cd4_close_position);
            configs.add(closeAllPositions);
        }
    }

    /**
     * Shown only when FX conversion is allowed; opens the close-currencies screen for the given
     * base currency.
     */
    public static void addCloseCashConfig(final BaseActivity activity, List<PageConfigContext<? extends Object>> configs, String baseCurrency) {
        if (Control.getInstance().getAllowedFeatures().isFxConversion()) {
            configs.add(new PageConfigContext(AndroidResources.getString(R.string.CLOSE_CASH_POSITIONS), PageConfigContext.PageConfigType.ACTION, () -> openCloseCurrencies(activity, baseCurrency), null, "CloseCashPositions"));
        }
    }

    /**
     * Gated by FX conversion; opens the converter with a null argument.
     */
    public static void addConvertCurrencyConfig(final BaseActivity activity, List<PageConfigContext<? extends Object>> configs) {
        if (Control.getInstance().getAllowedFeatures().isFxConversion()) {
            configs.add(new PageConfigContext(AndroidResources.getString(R.string.CONVERT_CURRENCY), PageConfigContext.PageConfigType.ACTION, () -> openConverter(activity), null, "Convert currency"));
        }
    }

    /**
     * Unlike addConvertCurrencyConfig, this entry goes through the bottom sheet and always carries
     * an icon.
     */
    public static void addConvertConfig(final BaseActivity activity, List<PageConfigContext<? extends Object>> configs) {
        if (Control.getInstance().getAllowedFeatures().isFxConversion()) {
            PageConfigContext convert = new PageConfigContext(AndroidResources.getString(R.string.CONVERT), PageConfigContext.PageConfigType.ACTION, () -> convertCurrency(activity), null, "Convert currency");
            convert.setSummaryResId(R.drawable.ic_convert_currency_alt);
            configs.add(convert);
        }
    }

    /**
     * Nothing is added unless the privacy mode feature is allowed.
     */
    public static void addPrivacyConfig(final BaseActivity activity, List<PageConfigContext<? extends Object>> configs) {
        if (!AllowedFeatures.PRIVACY_MODE.isAllowed(true)) return;

        Runnable onSwitch = new Runnable() {
            @Override
            public void run() {
                // Order matters: the setting is flipped first, so each activity call below reads
                // the new value, and the broadcast goes out only after the activity has been
                // updated.
                PersistentSettings.instance.setPrivacyMode(!PersistentSettings.instance.isPrivacyMode());
                activity.privacyMode(PersistentSettings.instance.isPrivacyMode());
                activity.privacyModeFromConfig(PersistentSettings.instance.isPrivacyMode());
                activity.setupPrivacyMode();

                PrivacyModeTextView.sendBroadcast(activity);
            }
        };

        Runnable tooltip = new Runnable() {
            @Override
            public void run() {
                BaseUIUtil.createSimpleDialog(activity, R.string.PRIVACY_MODE_SETTING_TOOLTIP_, null).show();
            }
        };

        // The switch starts at the stored privacy value; the tooltip runnable opens a simple
        // dialog with the privacy mode tooltip text.
        configs.add(new PageConfigContext(AndroidResources.getString(R.string.PRIVACY_MODE), PageConfigContext.PageConfigType.SWITCH, onSwitch, PersistentSettings.instance.isPrivacyMode(), true, "PrivacyMode", tooltip, R.drawable.design_password_eye));
    }

    /**
     * Matches against the lowercased text, so the pattern must be written for lowercase input, and
     * only the first match gets the spans. Every span object is applied to that same range; with
     * no match the plain text is set. For example, "Apple Inc" with the pattern "inc" spans
     * positions 6 to 9.
     */
    public static void setHighlightedText(TextView intoTextView, String fullContent, Pattern highlightPattern, Object... spans) {
        int startPos = -1, endPos = -1;
        Matcher matcher = highlightPattern.matcher(fullContent.toLowerCase());
        if (matcher.find()) {
            startPos = matcher.start();
            endPos = matcher.end();
        }
        if (startPos > -1) {
            SpannableString spannable = new SpannableString(fullContent);
            for (Object span : spans) {
                spannable.setSpan(span, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            intoTextView.setText(spannable);
        } else {
            intoTextView.setText(fullContent);
        }
    }

    /**
     * A detached view cannot host a snackbar, so it is treated as missing and a long toast goes to
     * the current activity instead; with no current activity nothing is shown.
     */
    public static void showSnackOrToast(ViewGroup view, String msg) {
        if (view != null && !view.isAttachedToWindow()) view = null;
        if (view != null) {
            Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
        } else {
            Activity activity = DialogFactory.getCurrentActivity();
            if (activity != null) Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only for the ATWS app type: it stores the flag, updates the menu controller and
     * refreshes the menu icons asynchronously. For other app types nothing changes.
     */
    public static void setLegacyMenu(boolean isVisible) {
        if (AppType.currentApp() == AppType.ATWS) {
            PersistentSettings.instance.setBoolean("SHOW_LEGACY_MENU", isVisible);
            Control.getInstance().getMenuController().setMenuVisible(isVisible);
            MenuIcons.INSTANCE.invalidateAsync();
        }
    }

    /**
     * Only stores the flag; no menu refresh follows here.
     */
    public static void setNewAccountMenu(boolean enabled) {
        PersistentSettings.instance.setBoolean("NEW_ACCOUNT_MENU", enabled);
    }

    /**
     * GONE takes the view out of layout when hidden; setVisibility is called only on a change, and
     * a null view is ignored.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            int targetVisibility = visible ? View.VISIBLE : View.GONE;
            if (targetVisibility != view.getVisibility()) {
                view.setVisibility(targetVisibility);
            }
        }
    }

    /**
     * Like setVisible, but hides with INVISIBLE, so the view keeps its space.
     */
    public static void setInvisible(View view, boolean visible) {
        if (view != null) {
            int targetVisibility = visible ? View.VISIBLE : View.INVISIBLE;
            if (targetVisibility != view.getVisibility()) {
                view.setVisibility(targetVisibility);
            }
        }
    }

    /**
     * Moves the pager to another page and back without smooth scrolling while the given callbacks
     * are unregistered, so they see no page change. The detour page is the adapter's pageIndex
     * when the adapter implements PageIndexed; otherwise it is a neighbour of the current page.
     */
    public static void resetViewPager(ViewPager2 viewPager, List<ViewPager2.OnPageChangeCallback> listeners, Logger errorLogger) {
        RecyclerView.Adapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            final int pageIndex;
            if (adapter instanceof PageIndexed) {
                pageIndex = ((PageIndexed) adapter).pageIndex();
            } else {
                pageIndex = -1;
            }

            listeners.forEach(l -> viewPager.unregisterOnPageChangeCallback(l));
            int userPageIndex = viewPager.getCurrentItem();
            int countPage = viewPager.getAdapter().getItemCount();
            // Choosing the neighbour with 5 pages: current page 1 gives 2, and current page 4 (the
            // last) gives 3.
            int currPage = pageIndex == -1 ? (userPageIndex < (countPage - 1) ? userPageIndex + 1 : userPageIndex - 1) : pageIndex;

            // switch to another page and back without notifying the callbacks
            viewPager.setCurrentItem(currPage, false);
            viewPager.setCurrentItem(userPageIndex, false);
            // Callbacks are re-registered in list order once the pager is back on the user's page.
            listeners.forEach(l -> viewPager.registerOnPageChangeCallback(l));
        } else {
            // Without an adapter, the pager is left untouched and its callbacks stay registered.
            errorLogger.err("UIUtil.viewPager2_bug175796502 can't make trick. ViewPager2 has no adapter");
        }
    }
}
