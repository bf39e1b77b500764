/*
 * Provides shared behaviour for a family of screens: per-screen title, overflow-menu visibility
 * and soft-keyboard mode applied on resume, input filters for PIN, password and username fields,
 * error display on TextInputLayout fields, and HTML text whose {0} placeholder is filled with a
 * theme color. Subclasses override hooks such as getTitleText, getSoftInputMode, needOverflowMenu
 * and getLinkColorAttr, and onResumeGuarded reads them each time the screen comes to front. A
 * title resource id travels from createBundle through the fragment arguments into m_titleTextResId
 * in onCreateGuarded. A pending window-focus listener is shared by onResumeGuarded, FocusListener
 * and onPauseGuarded, and an optional PIN controller has its state saved and restored with the
 * fragment.
 */
package atws.activity.lorvavia;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.login.BaseLoginActLogic;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.LorvaViaPinEnterController;
import atws.shared.ui.ListTagHandler;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import filters.AlphaNumericInputFilter;

import java.util.List;

import app.locale.LocalizedStrings;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import app.validation.ErrorText;

/**
 * Base class for the screens of the IB Key application
 */
public abstract class LorvaViaBaseFragment extends BaseFragment {

    /**
     * Bundle key under which createBundle stores the title resource id and onCreateGuarded reads
     * it back.
     */
    private static final String TITLE = "LorvaViaBaseFragment.title";

    private LorvaViaPinEnterController m_pinEnterController;

    /**
     * A zero id is left out of the bundle; because Bundle.getInt returns 0 for a missing key,
     * createBundle(0) gives an empty bundle, m_titleTextResId stays 0 and onResumeGuarded sets no
     * resource title.
     */
    public static Bundle createBundle(int titleTextResId) {
        Bundle b = new Bundle();
        if (titleTextResId != 0) {
            b.putInt(TITLE, titleTextResId);
        }
        return b;
    }

    /**
     * NUMERIC when the persisted numbers-only setting is on, ALPHABETIC otherwise.
     */
    public static LorvaViaPinEnterController.PinType defaultEnterPinType() {
        return TwsPersistentSettings.instance.isAuthKeyPinNumersOnly() ? LorvaViaPinEnterController.PinType.NUMERIC : LorvaViaPinEnterController.PinType.ALPHABETIC;
    }

    /**
     * The color attribute is resolved against the given context's theme, so the same attribute can
     * give different colors for different contexts, then formatted as a hex string.
     */
    private String formatColor(Context ctx, int colorAttrId) {
        return BaseUIUtil.formatHexColor(BaseUIUtil.getThemeColor(ctx, colorAttrId));
    }

    /**
     * Returns the app specific link color used to replace the <code>{0}</code> placeholder in the UI strings.
     * The color is resolved on every call, not cached.
     */
    private String initLinkColorIfNeeded(Context ctx) {
        return formatColor(ctx, getLinkColorAttr());
    }

    /**
     * The layout must already hold an EditText. Every edit clears the field's error, so an error
     * set by setEditTextErrorState disappears as soon as the user types.
     */
    public void addClearingTextChangedListener(final TextInputLayout textInputLayout) {
        EditText editText = textInputLayout.getEditText();
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearEditTextError(textInputLayout);
            }
        });
    }

    /**
     * Error mode is switched off as well as the text being nulled, so the layout shows no error at
     * all until setError is called again.
     */
    public void clearEditTextError(
            TextInputLayout textInputLayout) {
        textInputLayout.setError(null);
        textInputLayout.setErrorEnabled(false);
    }

    public InputFilter[] createPasswordFilter() {
        return new InputFilter[]{
                new AlphaNumericInputFilter()
        };
    }

    /**
     * Until this is called, saving and restoring instance state skip PIN state; a second call
     * replaces the earlier controller.
     */
    public void createPinEnterController(View view, List<LorvaViaPinEnterController.PinInstruction> pinInstructions) {
        m_pinEnterController = new LorvaViaPinEnterController(view, pinInstructions);
    }

    public InputFilter[] createPinFilter() {
        // PIN input is limited to alphanumeric characters and to the length given by the
        // lorvavia_pin_maxLength resource.
        int maxLength = getResources().getInteger(R.integer.lorvavia_pin_maxLength);
        return new InputFilter[]{
                new AlphaNumericInputFilter(),
                new InputFilter.LengthFilter(maxLength)
        };
    }

    /**
     * These screens use no subscription: the shared null subscription is returned for every key
     * and argument list.
     */
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... subscriptionArgs) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    public InputFilter[] createUsernameFilter() {
        int maxLength = getResources().getInteger(R.integer.lorvavia_userName_maxLength);
        // Filters run in order: input is lower-cased, then restricted by AlphaNumericInputFilter2,
        // then cut to lorvavia_userName_maxLength.
        return new InputFilter[]{
                new BaseLoginActLogic.LowerCaseInputFilter(),
                new BaseLoginActLogic.UsernameCharFilter(),
                new InputFilter.LengthFilter(maxLength)
        };
    }

    /**
     * 0 means no title resource; the value comes from the arguments in onCreateGuarded.
     */
    public int getTitleTextResId() {
        return m_titleTextResId;
    }

    private int m_titleTextResId = 0;

    public int getLinkColorAttr() {
        return R.attr.colorAccent;
    }

    /**
     * onResumeGuarded handles only SOFT_INPUT_STATE_HIDDEN and SOFT_INPUT_STATE_VISIBLE; any other
     * value is logged and treated as hidden.
     */
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    }

    /**
     * A non-null text here takes precedence over the title resource in onResumeGuarded.
     */
    public CharSequence getTitleText() {
        return null;
    }

    public boolean needOverflowMenu() {
        return false;
    }

    public String keyAppName() {
        return LocalizedStrings.getBrandSubstitution("${keyApp}");
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        initLinkColorIfNeeded(context);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Without arguments the title id keeps its default of 0.
        if (getArguments() != null) {
            m_titleTextResId = getArguments().getInt(TITLE);
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        FragmentActivity activity = getActivity();
        // The overflow menu is hidden while paused; onResumeGuarded shows it again if
        // needOverflowMenu allows it. Other host activities are left alone.
        if (activity instanceof LorvaViaActivity) {
            ((LorvaViaActivity) activity).show3dot(false);
        }
        // Drops a listener still waiting from onResumeGuarded, so the keyboard cannot pop up after
        // the screen has been paused.
        if (m_windowFocusChangeListener != null) {
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(m_windowFocusChangeListener);
            m_windowFocusChangeListener = null;
        }
    }

    private ViewTreeObserver.OnWindowFocusChangeListener m_windowFocusChangeListener;

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Title text wins over the resource id; when both are absent the activity keeps its
        // current title.
        CharSequence title = getTitleText();
        if (title != null) {
            getActivity().setTitle(title);
        } else {
            int titleRes = getTitleTextResId();
            if (titleRes != 0) {
                getActivity().setTitle(titleRes);
            }
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof LorvaViaActivity) {
            ((LorvaViaActivity) activity).show3dot(needOverflowMenu());
        }

        int softInputMode = getSoftInputMode();

        switch (softInputMode) {
            // With no break, an unknown mode is logged and then falls into the hidden case below.
            default:
                CommonUtils2.logWarning("Unknown softInputMode in IB Key base Fragment: " + getSoftInputMode());
            case WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN:
                BaseUIUtil.hideKeyboard(getActivity());
                break;
            case WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE:
                // The keyboard can be shown only once the window has focus, so without focus the
                // request is deferred to FocusListener.
                if (getView().hasWindowFocus()) {
                    BaseUIUtil.showSoftKeyboard(getActivity().getCurrentFocus());
                } else {
                    // show the keyboard once the window gets focus
                    m_windowFocusChangeListener = new FocusListener();
                    getView().getViewTreeObserver().addOnWindowFocusChangeListener(m_windowFocusChangeListener);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // PIN state is saved only when a controller was created with createPinEnterController.
        if (m_pinEnterController != null) {
            m_pinEnterController.saveState(outState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (m_pinEnterController != null) {
            m_pinEnterController.restoreState(savedInstanceState);
        }
    }

    public String preprocessHtml(String html) {
        return preprocessHtml(html, getActivity());
    }

    public void preprocessHtmlAndSetText(final TextView target, int resId) {
        preprocessHtmlAndSetText(target, AndroidResources.getString(resId));
    }

    public void setEditTextErrorState(TextInputLayout textInputLayout, ErrorText errorText) {
        // A null error text means the field is valid: the error is cleared and error mode turned
        // off; any other text is shown under the field.
        String text = errorText.getText();
        if (text == null) {
            clearEditTextError(textInputLayout);
        } else {
            textInputLayout.setError(text);
        }
    }

    public String preprocessHtml(String html, Context context) {
        // Every occurrence of {0} is replaced, e.g. "<font color='{0}'>link</font>" gets the hex
        // string of the link color from the context's theme, looked up again for each call.
        return html.replace("{0}", initLinkColorIfNeeded(context));
    }

    public void preprocessHtmlAndSetText(final TextView target, String htmlText) {
        // The color comes from the TextView's own context, while list tags are handled by a tag
        // handler built from the hosting activity, so the fragment must be attached.
        target.setText(Html.fromHtml(preprocessHtml(htmlText, target.getContext()), null, ListTagHandler.createForActivity(getActivity())));

    }

    /**
     * One-shot listener: on the first focus change, gained or lost, it unregisters itself and
     * clears the shared field, so losing focus first cancels the pending keyboard instead of
     * waiting for the next gain.
     */
    public class FocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                BaseUIUtil.showSoftKeyboard(getActivity().getCurrentFocus());
            }
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            m_windowFocusChangeListener = null;
        }
    }
}
