/*
 * Rebuilds the advisors dialog message once the link lookup returns, turning the Investors'
 * Marketplace and Account Partition names into HTML anchors where a link was found. It reads the
 * TextView and the arguments from the ShowListener behind the callback, formats the same message
 * resource that InteractiveAdvisorsDialog.create used, and makes the links tappable.
 */
package atws.shared.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.LinksManager;

import app.ids.StringIds;

import java.util.List;
import java.util.Map;

import app.links.Link;
import app.links.ServerRequestCommand;

import app.resources.AndroidResources;

public class LinkTextUpdater implements Runnable {
    
    public final LinkCallback callback;
    public final Map<String, List<Link>> links;

    public LinkTextUpdater(LinkCallback callback, Map<String, List<Link>> links) {
        this.callback = callback;
        this.links = links;
    }

    @Override
    public void run() {
        // With a null map nothing changes, and the plain message set at creation stays.
        if (links != null) {
            String investorMarketplaceName = AndroidResources.getString(StringIds.investors_marketplace);
            String accountPartition = AndroidResources.getString(StringIds.account_partition);
            // Index 0 is looked up as the marketplace link and index 1 as the account partition
            // link, so the list needs at least two entries.
            List<String> linkTypes = ServerRequestCommand.disabledFeatures;

            Link investorMarketplaceLink = LinksManager.findLink(linkTypes.get(0), links);
            String investorMarketplaceText = investorMarketplaceName;
            // A missing link leaves the plain name in place of an anchor.
            if (investorMarketplaceLink != null) {
                String investorMarketplaceUrl = investorMarketplaceLink.getResolvedUrl();
                String na = AndroidResources.getString(StringIds.investors_marketplace);
                investorMarketplaceText = "<a href=\"" + investorMarketplaceUrl + "\">" + na + "</a>";
            }

            Link accountPartitionLink = LinksManager.findLink(linkTypes.get(1), links);
            String accountPartitionText = accountPartition;
            if (accountPartitionLink != null) {
                String accountPartitionUrl = accountPartitionLink.getResolvedUrl();
                String nd = AndroidResources.getString(StringIds.account_partition);
                accountPartitionText = "<a href=\"" + accountPartitionUrl + "\">" + nd + "</a>";
            }

            TextView textView = callback.listener.textView;
            textView.setClickable(true);

            final Bundle bundle = callback.listener.bundle;
            // The argument order matches create, so only the two names change.
            String messageText = AndroidResources.getFormattedString(
                    StringIds.interactive_advisors_message,
                    bundle.getString("INTERACTIVE_ADVISORS_TITLE"),
                    "<br/><br/>",
                    accountPartitionText,
                    investorMarketplaceText);

            textView.setText(BaseUIUtil.fromHtml(messageText), TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the anchors would render but would not respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
