package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import atws.app.LoggedInApp;
import atws.app.UserSteps;

import com.connection.connect.ConnectionParams;
import com.connection.jauthentication.crypt.CipherAlgorithm;

import control.Control;
import control.LoginListener;

import login.AuthController;

import server.CertificateChain;
import server.SessionJob;

/**
 * The session logged in through the stand-in: it is read-write once the stand-in grants it, and
 * when the stand-in closes the connection the main screen asks the user to log in again.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void lostConnectionAsksForTheLoginAgain() throws Exception {
        m_app = LoggedInApp.start();
        // the secure connect took the stand-in's chain with its signature, and refuses it with a changed one
        CipherAlgorithm algorithm = new CipherAlgorithm(new ConnectionParams("iserver", "", 0, false, false), new utils.Logger("test"));
        algorithm.signature = CertificateChain.get().getSignature().clone();
        algorithm.signature[algorithm.signature.length - 1] ^= 1;
        assertFalse(algorithm.validateCertChain(CertificateChain.get().getCertificates()).isSuccess());
        for (int i = 0; i < 50 && Control.getInstance().getAllowedFeatures().isReadOnly(); i++) {
            UserSteps.idle();
        }
        assertEquals(0, SessionJob.accessState(m_app.server.getSessions().get(0)));
        assertTrue(!Control.getInstance().getAllowedFeatures().isReadOnly());

        // auth params that come again right after a seamless auth keep the login
        Control control = Control.getInstance();
        AuthController authController = Control.accessGetAuthController(control);
        List<Object> failures = new ArrayList<>();
        control.setAuthController((AuthController) Proxy.newProxyInstance(AuthController.class.getClassLoader(),
                new Class<?>[] {AuthController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLoginFailed")) failures.add(args[0]);
                    return null;
                }));
        control.seamlessAuth = true;
        Control.seamlessTimeout = 60000; // no time has passed since it (BaseClient.getSeamlessElapsed())
        new LoginListener(control, null).onAuthParamsUpdate("1;2", null);
        control.seamlessAuth = false;
        Control.seamlessTimeout = 0;
        control.setAuthController(authController);
        assertTrue(failures.isEmpty());

        SessionJob.closeConnections(m_app.server);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && (dialog == null || !dialog.isShowing()); i++) {
            UserSteps.idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull("no message after the lost connection", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Connection lost. Please relogin.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(!Control.getInstance().isConnected());
    }
}
