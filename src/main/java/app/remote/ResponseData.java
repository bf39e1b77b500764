package app.remote;

/**
 * Body of a successful HTTP response together with the ID of the request it answers.
 */
public class ResponseData {

    public final String requestId;

    public final String responseData;

    public ResponseData(String requestId, String responseData) {
        this.requestId = requestId;
        this.responseData = responseData;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResponseData() {
        return responseData;
    }
}
