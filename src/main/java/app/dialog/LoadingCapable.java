package app.dialog;

import app.remote.CqeServiceResponse;

/**
 * A dialog that can show a loading view until its content arrives.
 */
public interface LoadingCapable {
    void initLoading();

    void stopProgress();

    void setLoadingTask(CqeServiceResponse loadingTask);
}
