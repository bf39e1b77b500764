// A plain stand-in for the broker's server (not the real one): the lens web apps' descriptors.
package server;

/**
 * The Impact lens web app ("impact_dashboard", RestWebAppType.IMPACT_LENS: the lens settings and
 * the popular lists, ImpLensSubscription, and the lens links tws://idb/..., which MobileTool opens
 * only while the web app has a descriptor): its entry in the "webapps" descriptor file that the
 * login's download hands out (LoginJob.onDownload, read by RestWebAppDescriptor.loadDescriptors),
 * a page under the stand-in's own address without the single sign-on ("sso" false); likewise the
 * Fin lens web app ("financial_lens", RestWebAppType.FIN_LENS: its settings, SolvaLixUrlLogic).
 */
public final class LensJob {
    private LensJob() {
    }

    static String descriptor(Session session, String body) throws org.json.JSONException {
        if (body == null) {
            return null;
        }
        org.json.JSONObject root = new org.json.JSONObject(body);
        root.getJSONArray("webapps").put(new org.json.JSONObject().put("type", "impact_dashboard")
                .put("url", "http://" + session.getServer().getAddress().getHostAddress() + ":" + session.getServer().getPort() + "/impact_dashboard/").put("sso", false));
        root.getJSONArray("webapps").put(new org.json.JSONObject().put("type", "financial_lens")
                .put("url", "http://" + session.getServer().getAddress().getHostAddress() + ":" + session.getServer().getPort() + "/financial_lens/").put("sso", false));
        root.getJSONArray("webapps").put(new org.json.JSONObject().put("type", "trading_view")
                .put("url", "http://" + session.getServer().getAddress().getHostAddress() + ":" + session.getServer().getPort() + "/trading_view/").put("sso", false));
        return root.toString();
    }
}
