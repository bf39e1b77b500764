package atws.shared.web;

/**
 * The base URL of the REST API that the web apps of this session talk to; the login reply sets
 * it.
 */
public class WebUrls {
    private static volatile String s_restApiBaseUrl;

    public static String getRestApiBaseUrl() {
        return s_restApiBaseUrl;
    }

    public static void setRestApiBaseUrl(String url) {
        s_restApiBaseUrl = url;
    }
}
