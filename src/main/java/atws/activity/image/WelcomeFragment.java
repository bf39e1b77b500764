/*
 * A welcome screen whose visible controls are chosen by a bit mask of button flags stored in its
 * argument bundle. createBundle packs the mask, and onCreateViewGuarded reads it to brand the logo
 * and name, show or hide the sign-up and trade buttons, and inflate a bottom panel of one to three
 * buttons. onViewCreatedGuarded reads the mask again and creates the entry point controller when
 * IB_KEY is set. Clicks go to the one SignupListener given to setOnWelcomeFragmentListener and are
 * dropped while it is null. The controller is resumed in onResumeGuarded and released on view
 * destruction or back press.
 */
package atws.activity.image;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.activity.login.LorvaViaEntryPointController;
import atws.app.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.LinksUtils;
import atws.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;

import app.signup.SignupListener;
import app.resources.AndroidResources;
import app.ui.AppUiUtil;

import control.Control;

import org.json.JSONException;

public class WelcomeFragment extends LorvaViaBaseFragment {
    /* @formatter:off */
    public static final int IB_KEY   = 1;
    /**
     * Each flag is a distinct power of two, so flags combine with bitwise OR. For example, SIGN_UP
     * | TRADE = 6 shows the sign-up and trade buttons and nothing else.
     */
    public static final int SIGN_UP  = 2;
    public static final int TRADE    = 4;
    public static final int CONTACT_US   = 8;
    public static final int TRY_DEMO     = 16;
    public static final int WHY_IB       = 32;

    /**
     * Stores the mask under BUTTON_FLAGS. Both readers default to 0 when the key is absent, which
     * hides every optional control.
     */
    public static Bundle createBundle(int buttonFlags) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUTTON_FLAGS, buttonFlags);
        return bundle;
    }

    private static final String BUTTON_FLAGS = "WelcomeFragment.buttonFlags";
    /**
     * Set from outside and may be null. Every click handler checks it at click time, not when the
     * view is built.
     */
    private SignupListener m_listener;
    /**
     * Non-null only while IB_KEY is set, from onViewCreatedGuarded until the view is destroyed or
     * back is pressed.
     */
    private LorvaViaEntryPointController m_lorvaViaEntryPointController;

    //  Initializes 1-3 buttons in the bottom panel, depending on "buttonFlags".
    private void initBottomButtonsPanel(ViewGroup res, ViewStub bottomButtonsPanel, int buttonFlags) {
        // The "> 0" test works because every flag is a positive int below the sign bit.
        boolean contactUsButton = (buttonFlags & CONTACT_US) > 0;
        boolean tryDemoButton = (buttonFlags & TRY_DEMO) > 0;
        boolean whyIbButton = (buttonFlags & WHY_IB) > 0;
        // Counts the bottom buttons to pick a layout. For example, flags 8 | 16 = 24 give a count
        // of 2, so the two-button layout is used.
        int visButtonsCount = 0;
        visButtonsCount += tryDemoButton ? 1 : 0;
        visButtonsCount += contactUsButton ? 1 : 0;
        visButtonsCount += whyIbButton ? 1 : 0;
        if (visButtonsCount != 0) {
            int[] buttons;
            // The count is at most 3, so the default case handles exactly three buttons.
            switch (visButtonsCount) {
                case 1: {
                    bottomButtonsPanel.setLayoutResource(R.layout.welcome_fragment_bottom_1btn);
                    buttons = new int[]{R.id.firstButton};
                    break;
                }
                case 2: {
                    bottomButtonsPanel.setLayoutResource(R.layout.welcome_fragment_bottom_2btn);
                    buttons = new int[]{R.id.firstButton, R.id.secondButton};
                    break;
                }
                default: {
                    bottomButtonsPanel.setLayoutResource(R.layout.welcome_fragment_bottom_3btn);
                    buttons = new int[]{R.id.firstButton, R.id.secondButton, R.id.thirdIbButton};
                    break;
                }
            }
            // Must run after setLayoutResource, because inflating replaces the stub with the
            // chosen layout.
            View panel = bottomButtonsPanel.inflate();

            // Slots fill in a fixed order: contact us, then try demo, then why IB. With only
            // TRY_DEMO and WHY_IB, try demo takes firstButton and why IB takes secondButton.
            int idx = 0;
            if (contactUsButton) {
                TextView tv = panel.findViewById(buttons[idx++]);
                tv.setText(R.string.CONTACT_US);
                tv.setOnClickListener(v -> {
                    if (m_listener != null) {
                        m_listener.onSignupFailed();
                    }
                });

            }
            if (tryDemoButton) {
                TextView tv = panel.findViewById(buttons[idx++]);
                // The label depends on whether the last login was a demo login.
                tv.setText(PersistentSettings.instance.isLastLoginIsDemo() ? R.string.RETURN_TO_THE_DEMO : R.string.TRY_THE_DEMO);
                tv.setOnClickListener(v -> {
                    if (m_listener != null) {
                        m_listener.onLoginSuccess();
                    }
                });
            }
            if (whyIbButton) {
                // Why IB is always filled last, so idx needs no increment here.
                TextView tv = panel.findViewById(buttons[idx]);
                tv.setText(AndroidResources.getJoinedString(R.string.WHY_INTERACTIVE_BROKERS_3, "${companyNameLocal}"));
                tv.setOnClickListener(v -> {
                    if (m_listener != null) {
                        m_listener.onPasswordRequired();
                    }
                });
            }
        } else {
            // With no bottom buttons, the stub is removed from res and the panel is never
            // inflated.
            res.removeView(bottomButtonsPanel);
        }
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) { }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        ViewGroup res = (ViewGroup) inflater.inflate(R.layout.welcome_fragment, container, false);
        boolean isWl = Control.isCustomBrand();
        Bundle args = getArguments();
        int buttonFlags = args.getInt(BUTTON_FLAGS, 0);

        View companyLogoView = AppUiUtil.inflateLogo((ViewStub) res.findViewById(R.id.companyLogoStub));
        TextView companyNameView = companyLogoView.findViewById(R.id.companyName);
        // The default brand shows a fixed name. A custom brand shows the company name from
        // Control, and a resource boolean decides whether the motto is visible.
        if (!isWl) {
            if (companyNameView != null) {
                companyNameView.setText("IBKR Mobile");
            }
        } else {
            if (companyNameView != null) {
                companyNameView.setText(Control.getInstance().getCoName());
            }
            AppUiUtil.setVisible(res.findViewById(R.id.companyMotto), getResources().getBoolean(R.bool.show_company_motto_wl));
        }

        // Logo is clickable when the IB_KEY flag is set.
        if ((buttonFlags & IB_KEY) > 0) {
            companyLogoView.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onTermsAccepted();
                }
            });
        }
        // The separator copies the motto's visibility, so this line must run after the branding
        // step above has set that visibility.
        res.findViewById(R.id.separatorRectangle).setVisibility(res.findViewById(R.id.companyMotto).getVisibility());

        initBottomButtonsPanel(res, res.findViewById(R.id.bottomButtonsPanel), buttonFlags);

        View signupButton = res.findViewById(R.id.signUpButton);
        if ((buttonFlags & SIGN_UP) > 0) {
            signupButton.setVisibility(View.VISIBLE);
            signupButton.setOnClickListener(v -> {
                // getActivityIfSafe may return null, in which case the click is ignored.
                FragmentActivity act = getActivityIfSafe();
                if (m_listener != null && act != null) {
                    // A custom brand skips the bottom sheet and reports an Unknown signup type
                    // straight to the listener.
                    if (Control.isCustomBrand()) {
                        m_listener.onSignupTypeSelected(LinksUtils.TwsSignupType.Unknown);
                    } else {
                        TwsSignupBottomSheetDialogFragment.show(act, m_listener);
                    }
                }
            });
        } else {
            signupButton.setVisibility(View.GONE);
        }
        // After recreation, the fragment manager may restore a bottom sheet shown earlier. Looking
        // it up by tag rebinds it to the current listener so its callbacks are not lost.
        Fragment fragment = getParentFragmentManager().findFragmentByTag("TwsSignupBottomSheetDialogFragment");
        if (fragment != null) {
            TwsSignupBottomSheetDialogFragment signupDialog = (TwsSignupBottomSheetDialogFragment) fragment;
            signupDialog.signupListener(m_listener);
        }

        View enterButton = res.findViewById(R.id.tradeButton);
        if ((buttonFlags & TRADE) > 0) {
            enterButton.setVisibility(View.VISIBLE);
            enterButton.setOnClickListener(v -> {
                if (m_listener != null) {
                    // The trade button reports through onSignupCancelled.
                    m_listener.onSignupCancelled();
                }
            });
        } else {
            enterButton.setVisibility(View.GONE);
        }

        TwsToolbar twsToolbarFrameLayout = res.findViewById(R.id.twsToolbar0);
        // The ellipsis icon builds the options menu only when the host is a BaseActivity. It
        // passes a null menu.
        View verticalEllipsisIconView = twsToolbarFrameLayout.findViewById(R.id.vertical_ellipsis_icon_id);
        verticalEllipsisIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = getActivity();
                if (act instanceof BaseActivity) {
                    act.onCreateOptionsMenu(null);
                }
            }
        });

        return res;
    }

    @Override
    public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        // The controller is released and its reference cleared, so onResumeGuarded and
        // onBackPressed skip it afterwards.
        if (m_lorvaViaEntryPointController != null) {
            m_lorvaViaEntryPointController.unregisterReceiver();
            m_lorvaViaEntryPointController = null;
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Forwards the resume to the controller only when IB_KEY created one.
        if (m_lorvaViaEntryPointController != null) {
            m_lorvaViaEntryPointController.onResume();
        }
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        Bundle args = getArguments();
        int buttonFlags = args.getInt(BUTTON_FLAGS, 0);
        // The controller is created here, after the view exists, because it places its fragment
        // into the lorvaViaEntryPointFragmentHolder container of that view through the child
        // fragment manager.
        if ((buttonFlags & IB_KEY) > 0) {
            m_lorvaViaEntryPointController = new LorvaViaEntryPointController(savedInstanceState, requireContext(), getChildFragmentManager(), R.id.lorvaViaEntryPointFragmentHolder);
        }
    }

    /**
     * Releases the controller early on back press. onDestroyViewGuarded then finds it null and
     * does nothing more.
     */
    public void onBackPressed() {
        if (m_lorvaViaEntryPointController != null) {
            m_lorvaViaEntryPointController.unregisterReceiver();
            m_lorvaViaEntryPointController = null;
        }
    }

    /**
     * Should be called before the view is built if a restored signup bottom sheet is to receive
     * this listener. Later calls only affect the buttons, which read the field at click time.
     */
    public void setOnWelcomeFragmentListener(SignupListener listener) {
        m_listener = listener;
    }

}
