/*
 * Parses an exchanges reply and forwards it to the MarketHoursAdapter. On success the two
 * semicolon-separated exchange lists go to onExchanges; otherwise the error text goes to onError.
 */
package app.contract3;

import app.message.MessageProxy;
import app.handler.MessageListener;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import utils.StringList;
import utils.StringUtils;

public class ExchangeHandler implements MessageListener {

    public final MarketHoursAdapter handler;

    public ExchangeHandler(MarketHoursAdapter handler) {
        this.handler = handler;
    }

    @Override
    public void onMessage(MessageProxy message) {
        String e1Exch = FixTags.FIRST_EXCHANGES.readFrom2(message.getParsedMessage());
        String e2Exch = FixTags.SECOND_EXCHANGES.readFrom2(message.getParsedMessage());
        boolean isSuccess = true;

        // A message without the SUCCESS tag counts as success; only a present tag that is not true
        // takes the error path.
        if (FixTags.SUCCESS.hasIn(message.getParsedMessage())) {
            isSuccess = FixTags.SUCCESS.isTrue(message.getParsedMessage());
        }

        if (isSuccess) {
            // An empty or missing list is passed as null rather than as an empty StringList, so
            // onExchanges must accept null for either argument.
            StringList e1Exchanges = (CommonUtils2.isNotEmpty(e1Exch)) ? StringUtils.splitLegacy(e1Exch, ";") : null;
            StringList e2Exchanges = (CommonUtils2.isNotEmpty(e2Exch)) ? StringUtils.splitLegacy(e2Exch, ";") : null;

            handler.onExchanges(e1Exchanges, e2Exchanges);
        } else {
            String errMsg = FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage());
            handler.onError(errMsg);
        }
    }
}
