package polling;

import app.remote.CqeServiceResponse;

import utils.Callback;

/**
 * The state of one request that is answered later (e.g. the explanation of an order warning): it
 * waits until the answer or the failure comes, keeps the answer, and tells its owner each time
 * the state changes.
 */
public class PollingState implements Callback<CqeServiceResponse> {
    public final Runnable m_onUpdate;
    public boolean m_waiting = true;
    public CqeServiceResponse m_result;
    public String m_error;

    public PollingState(Runnable onUpdate) {
        m_onUpdate = onUpdate;
    }

    @Override
    public void onSuccess(CqeServiceResponse result) {
        m_result = result;
        m_error = null;
        m_waiting = false;
        m_onUpdate.run();
    }

    @Override
    public void onError(String error) {
        m_result = null;
        m_error = error;
        m_waiting = false;
        m_onUpdate.run();
    }

    /** @return true until the answer or the failure has come. */
    public boolean isWaiting() {
        return m_waiting;
    }

    /** @return the answer; null while waiting or after a failure. */
    public CqeServiceResponse getResult() {
        return m_result;
    }

}
