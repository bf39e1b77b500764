package renririo;

import atws.app.R;

/**
 * The pages of the partner login carousel: a title, a description and a background image each.
 */
public enum LoginPage {
    OPEN_APP(R.string.HSBC_LOGIN, R.string.HSBC_LOGIN_HELP_OPENAPP_EXPLANATION_2_, R.drawable.login_welcome_screen),
    DOWNLOAD_APP(R.string.HSBC_LOGIN_HELP_OPENAPP_STEP_1_LABEL, R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_EXPLANATION_2_, R.drawable.impact_login_help_bg);

    public final int titleRes;
    public final int descriptionRes;
    public final int imageRes;

    LoginPage(int titleRes, int descriptionRes, int imageRes) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.imageRes = imageRes;
    }

    public static LoginPage[] getPages() {
        return values();
    }
}
