/*
 * Receives the link lookup result for the advisors dialog. A failure is only logged, while a link
 * map is passed, together with this callback and its ShowListener, to a LinkTextUpdater posted
 * through BaseTwsPlatform.
 */
package atws.shared.ui;

import utils.CommonUtils2;
import atws.shared.app.BaseTwsPlatform;

import java.util.List;
import java.util.Map;

import app.links.Link;
import app.links.LinksListener;


public class LinkCallback implements LinksListener {
    
    public final ShowListener listener;

    public LinkCallback(ShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void report(String errorCode) {
        CommonUtils2.logErrorMessage("getting Investors' Marketplace link and Account Partition link failed due to " +  errorCode);
    }

    @Override
    public void onLinks(Map<String, List<Link>> links) {
        BaseTwsPlatform.post(new LinkTextUpdater(this, links));
    }
}
