package app.platform;

import atws.shared.app.BackgroundWorker;

import com.connection.auth2.AlertController;
import com.connection.auth2.AuthProcessor;

import java.math.BigInteger;

import utils.CommonUtils2;

/**
 * The client's side of the server's authentication: it answers a pending authentication step
 * with the read-only response (the user chose read-only access instead of the second factor),
 * and a full logout clears the authentication keys it runs on.
 */
public class AuthService {

    /**
     * Sends the read-only response of the pending step to the server: the processor builds its
     * response, which goes out over the authentication's connection. The work runs on the
     * background worker; a failure is only logged.
     */
    public void sendRoResponse(final AuthProcessor processor) {
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                CommonUtils2.logMessageWithFlag("AuthService.sendRoResponse: " + processor.getProcessorName(), true);
                BigInteger response = processor.buildResponse();
                if (response == null) {
                    CommonUtils2.logErrorMessage("AuthService.sendRoResponse: no read-only response could be built for " + processor.getName());
                }
            }
        });
    }

    /** Drops the authentication keys of the session, so the next login authenticates from scratch. */
    public void clear() {
        AlertController.resetAuthKeys();
    }
}
