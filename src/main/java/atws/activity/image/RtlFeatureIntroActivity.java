/*
 * Shows a two-step introduction to right-to-left language support. Step one offers two buttons,
 * "try it" or "use English". Picking one stores the choice and calls updateUi, which switches to
 * step two: a language-change instruction, a settings image, and one confirm button. That button
 * either continues the launch through BaseStartupActivity.continueAppLaunch or switches to English
 * and restarts the app. Back from step two returns to step one, and the step and choice survive
 * activity recreation through the saved-state bundle.
 */
package atws.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.login.LoginState;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.util.BaseUIUtil;

import control.Control;

public class RtlFeatureIntroActivity extends BaseActivity {
    private static final String BUNDLE_RTL_OPTION_SELECTED = "BUNDLE_RTL_OPTION_SELECTED";
    private static final String BUNDLE_RTL_OPTION = "BUNDLE_RTL_OPTION";

    /**
     * When true the screen shows step two. m_rtlOption is only read while this flag is true.
     */
    private boolean m_rtlOptionSelected;
    // value should match RTL_OPTION_TRY_IT, RTL_OPTION_USE_ENGLISH
    private int m_rtlOption;
    /**
     * Stored in the saved-state bundle as the m_rtlOption value.
     */
    private static final int RTL_OPTION_TRY_IT = 0;
    private static final int RTL_OPTION_USE_ENGLISH = 1;

    private TextView m_gotIt;
    private TextView m_introMessage;
    private View m_languageChangeInstruction;
    private ImageView m_rtlIntroImage;
    private View m_tryRtlLanguage;
    private View m_useEnglish;

    /**
     * Started without flags. The caller (the startup screen) is not finished here.
     */
    public static void startNewFeatureActivity(final Context ctx) {
        Intent intent = new Intent(ctx, RtlFeatureIntroActivity.class);
        ctx.startActivity(intent);
    }

    private void updateUi() {
        BaseUIUtil.setVisible(m_tryRtlLanguage, !m_rtlOptionSelected);
        BaseUIUtil.setVisible(m_useEnglish, !m_rtlOptionSelected);
        BaseUIUtil.setVisible(m_gotIt, m_rtlOptionSelected);
        // INVISIBLE rather than GONE keeps these views' space in the layout, so the other views do
        // not shift when the step changes.
        m_introMessage.setVisibility(m_rtlOptionSelected ? View.INVISIBLE : View.VISIBLE);
        m_languageChangeInstruction.setVisibility(m_rtlOptionSelected ? View.VISIBLE : View.INVISIBLE);
        // Custom brands get their own settings image on step two.
        final int settingsImageId = Control.isCustomBrand() ? R.drawable.rtl_intro_settings_white_labeled : R.drawable.rtl_intro_settings;
        m_rtlIntroImage.setImageResource(m_rtlOptionSelected ? settingsImageId : R.drawable.rtl_intro_new_design);
        if (m_rtlOptionSelected) {
            m_gotIt.setText(m_rtlOption == RTL_OPTION_TRY_IT ? R.string.DONE : R.string.OK);
            // The listener is replaced on every call, so it always matches the current choice:
            // DONE continues the launch, and OK switches the language.
            m_gotIt.setOnClickListener(m_rtlOption == RTL_OPTION_TRY_IT ? view -> BaseStartupActivity.continueAppLaunch(RtlFeatureIntroActivity.this)
                    : view -> {
                LoginState.switchToEnglish(RtlFeatureIntroActivity.this);
                Toast.makeText(RtlFeatureIntroActivity.this, R.string.APP_RESTART_WARNING, Toast.LENGTH_LONG).show();
                // The restart is posted 2000 ms later, so the toast is shown before the process
                // restarts.
                BaseTwsPlatform.postDelayed(() -> CrashHandler.restartApp(true), 2000);
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back from step two only goes back to step one. Back from step one reports the service
        // state with true.
        if (m_rtlOptionSelected) {
            m_rtlOptionSelected = false;
            updateUi();
        } else {
            service().updateState(true);
        }
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        setFullscreen();

        setWindowBackground(R.drawable.login_welcome_screen);
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);

        setContentView(R.layout.rtl_feature_intro_activity);

        // Restored before updateUi runs at the end of creation, so a recreated screen reopens on
        // the same step and choice.
        if (savedInstanceState != null) {
            m_rtlOptionSelected = savedInstanceState.getBoolean(BUNDLE_RTL_OPTION_SELECTED);
            m_rtlOption = savedInstanceState.getInt(BUNDLE_RTL_OPTION);
        }

        m_tryRtlLanguage = findViewById(R.id.try_rtl_language);
        m_tryRtlLanguage.setOnClickListener(view -> {
            // Each choice button sets the option before the selected flag, then redraws into step
            // two.
            m_rtlOption = RTL_OPTION_TRY_IT;
            m_rtlOptionSelected = true;
            updateUi();
        });
        m_useEnglish = findViewById(R.id.use_english);
        m_useEnglish.setOnClickListener(view -> {
            m_rtlOption = RTL_OPTION_USE_ENGLISH;
            m_rtlOptionSelected = true;
            updateUi();
        });
        m_gotIt = (TextView) findViewById(R.id.got_it);
        m_introMessage = (TextView) findViewById(R.id.intro_message);
        m_languageChangeInstruction = findViewById(R.id.change_language_instruction);
        m_rtlIntroImage = (ImageView) findViewById(R.id.rtl_intro_image);

        // All views must be looked up before this call, because updateUi touches every one of
        // them.
        updateUi();
    }

    @Override
    public void onSaveInstanceStateGuarded(final Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Saves both fields read back in onCreateGuarded.
        outState.putBoolean(BUNDLE_RTL_OPTION_SELECTED, m_rtlOptionSelected);
        outState.putInt(BUNDLE_RTL_OPTION, m_rtlOption);
    }

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
    }

    @Override
    public int getThemeId() {
        // Uses the login theme.
        return R.style.Theme_IBKR_Login;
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
