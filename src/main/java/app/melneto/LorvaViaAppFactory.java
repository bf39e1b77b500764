package app.melneto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import AlvoVik.SecondFactorType;

import app.session.auth.SessionIdActivator;
import app.validation.ErrorTextFactory;

import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;

import lorvavia.check.LorvaViaCheckModel;

import directdebit.DirectDebitModel;
import lorvavia.model.EnableUserModel;
import lorvavia.model.ModelCache;
import lorvavia.model.RecoveryModel;
import lorvavia.model.UserRecoveryModel;

import utils.CommonUtils2;

/**
 * The models of the LorvaVia screens of this app, one per kind and transaction, and the intents
 * that open those screens.
 */
public class LorvaViaAppFactory extends ModelCache {

    private static LorvaViaAppFactory s_instance;

    public LorvaViaCheckModel checkModel;
    public DirectDebitModel directDebitModel;
    public SessionIdActivator sessionIdActivator;

    public LorvaViaAppFactory(Resources resources) {
        super(resources);
    }

    public static synchronized LorvaViaAppFactory getInstance(Resources resources) {
        if (s_instance == null) {
            s_instance = new LorvaViaAppFactory(resources);
        }
        return s_instance;
    }

    /**
     * The key app's own screen: the challenge screen, where the key answers a challenge (the
     * login's landing screen opens through LorvaViaNavigation.startLandingActivity).
     */
    public static Intent createDefaultIntent(Context context) {
        return new Intent(context, LorvaViaChallengeActivity.class);
    }

    /**
     * The screen that generates a response code for a challenge entered by the user.
     */
    public static Intent createGenerateCodeIntent(Activity activity) {
        return new Intent(activity, LorvaViaChallengeActivity.class);
    }

    public static void startLorvaViaActivity(Context context) {
        Intent intent = createDefaultIntent(context);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public LorvaViaCheckModel getCheckModel(String sessionId) {
        LorvaViaCheckModel model = findIfMatching(checkModel, sessionId);
        if (model != null) {
            return model;
        }
        checkModel = new LorvaViaCheckModel(this, sessionId);
        return checkModel;
    }

    public DirectDebitModel getDirectDebitModel(String sessionId) {
        DirectDebitModel model = findIfMatching(directDebitModel, sessionId);
        if (model != null) {
            return model;
        }
        directDebitModel = new DirectDebitModel(this, sessionId);
        return directDebitModel;
    }

    public SessionIdActivator getSessionIdActivator(String sessionId) {
        SessionIdActivator model = findIfMatching(sessionIdActivator, sessionId);
        if (model != null) {
            return model;
        }
        sessionIdActivator = new SessionIdActivator(this, sessionId);
        return sessionIdActivator;
    }

    @Override
    public EnableUserModel createUnlockModel(ModelCache app, String taskId) {
        return new UnlockModel(app, taskId);
    }

    @Override
    public RecoveryModel createRecoveryModel(ModelCache app, String taskId) {
        return new RecoveryModel(app, taskId);
    }

    @Override
    public UserRecoveryModel createUserRecoveryModel(ModelCache app, String taskId) {
        return new UserRecoveryModel(app, taskId);
    }

    @Override
    public ErrorTextFactory createResourceModel(Resources app) {
        return new LorvaViaPolicy(app);
    }

    /**
     * Enables the user; the image of a bingo challenge is loaded before the result is passed on.
     */
    public static class UnlockModel extends EnableUserModel {

        public UnlockModel(ModelCache modelCache, String accountKey) {
            super(modelCache, accountKey);
        }

        @Override
        public SecondFactorResult createSecondFactorResult(SecondFactorType challengeResponse, String challenge, String loginImageUrl) {
            return new SecondFactorResult(challengeResponse, challenge, loadImage(loginImageUrl), loginImageUrl);
        }

        /**
         * Runs on the action's thread; null when there is no image or it can't be loaded.
         */
        private static Bitmap loadImage(String url) {
            if (CommonUtils2.isEmptyText(url)) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                CommonUtils2.logErrorMessage("LorvaViaAppFactory.loadImage failed: " + e.getMessage());
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
