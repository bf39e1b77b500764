/*
 * Turns the launching intent into the data for a challenge controller and adds a theme picker and
 * an overflow menu. A view intent is read as a deep link whose query parameter carries URL-safe
 * base64 JSON, from which a seamless auth URL is extracted. An explicit intent carries that URL,
 * or the challenge details, as extras. The overloaded createController picks one builder setup, in
 * order of precedence, and passes it to the controller. The theme dialog writes the chosen index
 * to persistent settings and recreates the activity, so getThemeId is evaluated again.
 */
package atws.activity.lorvavia.challenge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.log.Uploader;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.ThemeUtils;

import challenge.ChallengeDataBuilder;

import control.AllowedFeatures;

import app.resources.AndroidResources;

import seamless.SeamlessAuthParser;

import utils.CommonUtils2;

import app.settings.AppSettingsLogic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LorvaViaChallengeActivity extends LorvaViaActivity<LorvaViaChallengeController> {

    private static final String PAYLOAD_QUERY_PARAM = "S";


    /**
     * Returns null and logs the uri in four cases: the uri is null, the query parameter is absent,
     * the payload is not valid base64, or the JSON does not parse. If the JSON parses but holds no
     * URL, the extractor's result is returned as is and nothing is logged.
     */
    private String getSeamlessAuthUrlFromDeepLink(Uri uri) {
        if (uri != null) {
            String payloadBase64 = uri.getQueryParameter(PAYLOAD_QUERY_PARAM);
            if (payloadBase64 != null) {
                byte[] base64Decoded;
                try {
                    // URL_SAFE decoding expects '-' and '_' in place of '+' and '/'. Android's
                    // Base64 throws IllegalArgumentException on bad input, which is mapped to null
                    // so that the failure is logged below.
                    base64Decoded = Base64.decode(payloadBase64.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE);
                } catch (IllegalArgumentException e) {
                    base64Decoded = null;
                }
                JSONObject payloadJson = base64Decoded == null ? null
                        : SeamlessAuthParser.parseJson(new String(base64Decoded, StandardCharsets.UTF_8));
                if (payloadJson != null) {
                    return SeamlessAuthParser.extractAuthUrl(payloadJson);
                }
            }
        }
        LOG.err("Failed to extract seamlessAuthUrl from DeepLink. Uri=" + uri);
        return null;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        final List<PageConfigContext<?>> list = new ArrayList<>();
        final LorvaViaChallengeController controller = controller();
        if (controller != null) {
            list.add(new PageConfigContext<>(AndroidResources.getString(R.string.LORVAVIA_HELP), PageConfigContext.PageConfigType.ACTION, controller::showHelp,
                    null, null));
        }
        // 133 is the theme selection dialog, see onCreateDialog
        list.add(new PageConfigContext<>(AndroidResources.getString(R.string.THEME), PageConfigContext.PageConfigType.ACTION, () -> showDialog(133),
                null, null));
        list.add(new PageConfigContext<>(AndroidResources.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION,
                () -> Uploader.showUserReport(this, false, Uploader.LogType.USER), null, "UploadDiagnostics"));
        return list;
    }

    @Override
    public int getThemeId() {
        // Impact builds keep the inherited theme. Other builds pick the dark or light
        // transparent-title style from the current dark-mode state.
        return AllowedFeatures.isImpact() ? super.getThemeId()
                : (ThemeUtils.isDarkMode(this) ? R.style.LorvaViaThemeDarkTransparentTitle : R.style.LorvaViaThemeLightTransparentTitle);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (id == 133) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // From API 28 (P) a third "system default" option is offered. The option's position is
            // the value stored in settings, so Light is 0, Dark is 1 and System default is 2.
            final String[] themesArr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new String[]{AndroidResources.getString(R.string.LIGHT_THEME),
                    AndroidResources.getString(R.string.DARK_THEME), AndroidResources.getString(R.string.SYSTEM_DEFAULT_THEME)} :
                    new String[]{AndroidResources.getString(R.string.LIGHT_THEME), AndroidResources.getString(R.string.DARK_THEME)};
            builder.setTitle(R.string.THEME)
                    .setSingleChoiceItems(themesArr, Integer.valueOf(TwsPersistentSettings.instance.getTheme()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int item) {
                            // The tapped index is stored as its decimal string; choosing Dark
                            // stores "1". The preference is applied before the dialog is
                            // dismissed, and recreate() then rebuilds the activity under the new
                            // style.
                            final String val = Integer.toString(item);
                            TwsPersistentSettings.instance.setTheme(val);
                            AppSettingsLogic.applyThemePreference(LorvaViaChallengeActivity.this);
                            dialog.dismiss();
                            recreate();
                        }
                    });
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public LorvaViaChallengeController createController(Bundle bundle, LorvaViaActivity controllerHost, int controllerId) {
        // Precedence: a seamless auth URL, taken from the deep link or from an extra, wins.
        // Otherwise a non-blank challenge extra is used. Otherwise the builder only carries the
        // contact-us PIN flag.
        String seamlessAuthUrl = null;
        Intent intent = getIntent();
        // ACTION_VIEW marks a deep link, whose data uri holds the encoded payload. Any other
        // action reads the URL directly from an extra.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = getIntent().getData();
            LOG.debug(getClass().getSimpleName() + ".createController(...) - Implicit intent"
                    + " - uri=" + uri);
            seamlessAuthUrl = getSeamlessAuthUrlFromDeepLink(uri);
        } else {
            seamlessAuthUrl = intent.getStringExtra("atws.auth.seamless.auth_url");
            LOG.debug(getClass().getSimpleName() + ".createController(...) - Explicit intent"
                    + " - seamlessAuthUrl=" + seamlessAuthUrl);
        }

        ChallengeDataBuilder challengeDataBuilder;
        if (CommonUtils2.isNotBlank(seamlessAuthUrl)) {
            // If the notification time extra is missing, the current wall-clock time is used
            // instead.
            final long notificationTime = intent.getLongExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());
            challengeDataBuilder = new ChallengeDataBuilder(null)
                    .seamlessAuthUrl(seamlessAuthUrl)
                    .notificationTime(notificationTime);
        } else {
            String challenge = intent.getStringExtra("atws.auth.challenge");
            if (CommonUtils2.isNotBlank(challenge)) {
                // The verifier and the read-only and multiple-second-factor flags only matter
                // alongside a challenge. The boolean extras default to false when they are absent.
                challengeDataBuilder = new ChallengeDataBuilder(challenge)
                        .verifier(intent.getStringExtra("atws.auth.verifier"))
                        .readOnlyLoginAllowed(intent.getBooleanExtra("atws.form.login.ro", false))
                        .multipleSecondFactor(intent.getBooleanExtra("atws.auth.multiplesecondfactor", false));
            } else {
                challengeDataBuilder = new ChallengeDataBuilder(null)
                        .contactUsPin(intent.getBooleanExtra("atws.auth.contact.us.pin", false));
            }
        }

        return createController(bundle, controllerHost, controllerId, challengeDataBuilder);
    }

    /**
     * Builds the controller from a builder that is already filled in. The intent-reading overload
     * above ends here.
     */
    public LorvaViaChallengeController createController(Bundle bundle, LorvaViaActivity controllerHost, int controllerId, ChallengeDataBuilder challengeDataBuilder) {
        return new LorvaViaChallengeController(bundle, controllerHost, controllerId, challengeDataBuilder);
    }

    @Override
    public int customTitleLayoutId() {
        // Title layout with no title text, no FYI, a back button and an overflow (three-dot) menu.
        return R.layout.window_title_notitle_nofyi_back_3dot;
    }
}
