// A plain stand-in for the broker's server (not the real one): the contract search.
package server;

import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.List;

/**
 * The contract search ("f", contract/ContractMessage: 7338 the pattern, 7077 what it is matched
 * against), as PromptResponseHandler and ContractResultList read the reply: 20685 the pattern, then
 * per contract a group that starts at 20273 (the company line) with the card's symbol (7539),
 * exchange (7623), conid and symbol, and one section per security type (6070, the section's type
 * in 20565). A pattern "SYMBOL:conid" (the search by a chosen card's anchor) answers that contract.
 * A pattern that matches nothing gets the pattern alone: the app shows its own no-result message.
 * Each section names its contract's conidEx (20186), which the chosen section looks its record up
 * by. The contract details ("Details", contracts/DetailsMessage: 7094 the conidEx), as
 * ContractDetailsHandler reads them: the symbol (20685), company name (20646), description (20687),
 * listing exchange (20663) and type; an unknown contract gets no symbol, and its error text (20687).
 */
public final class ContractsJob {
    private ContractsJob() {
    }

    public static void register(BrokerServer server) {
        server.register("f", ContractsJob::onSearch);
        server.register("Details", ContractsJob::onDetails);
    }

    static void onSearch(Session session, Fix request) {
        String pattern = request.has(FixTags.SEARCH_PATTERN.getId()) ? request.get(FixTags.SEARCH_PATTERN.getId()) : "";
        State state = session.getServer().getState();
        List<Contract> found = new ArrayList<>();
        int colon = pattern.indexOf(':');
        if (colon > 0) {
            Contract contract = state.find(QuotesJob.conid(pattern.substring(colon + 1)));
            if (contract != null) {
                found.add(contract);
            }
        } else {
            found.addAll(state.search(pattern));
        }
        Fix reply = Fix.replyTo(request).put(FixTags.symbolTag.getId(), pattern);
        for (Contract contract : found) {
            if (ContractChooserJob.listedBefore(found, contract)) {
                continue;
            }
            reply.put(FixTags.LEGACY_VALUE.getId(), contract.getDescription())
                    .put(FixTags.TRADING_CLASS.getId(), contract.getLocalSymbol())
                    .put(FixTags.TRADING_CLASS_2.getId(), contract.getExchange())
                    .put(FixTags.CONID.getId(), contract.getConid())
                    .put(FixTags.SYMBOL.getId(), contract.getSymbol())
                    .put(FixTags.ROUND.getId(), contract.getConid())
                    .put(FixTags.SEC_TYPE.getId(), contract.getSecType())
                    .put(FixTags.SYMBOL_TAG.getId(), contract.getSecType())
                    .put(FixTags.EXCHANGE_TAG.getId(), contract.getExchange());
            ContractChooserJob.putSection(reply, state, contract);
            OptionsJob.optionsSection(reply, contract);
        }
        session.send(reply);
    }

    static void onDetails(Session session, Fix request) {
        String conidEx = request.has(FixTags.CONIDEX.getId()) ? request.get(FixTags.CONIDEX.getId()) : "";
        Contract contract = session.getServer().getState().find(QuotesJob.conid(conidEx));
        Fix reply = Fix.replyTo(request);
        if (contract == null) {
            session.send(reply.put(FixTags.successFlag.getId(), 0).put(FixTags.textTag.getId(), "No contract " + conidEx));
            return;
        }
        session.send(reply.put(FixTags.successFlag.getId(), 0).put(FixTags.CONIDEX.getId(), contract.getConid() + "@" + contract.getExchange())
                .put(FixTags.symbolTag.getId(), contract.getSymbol())
                .put(FixTags.companyNameTag.getId(), contract.getDescription())
                .put(FixTags.textTag.getId(), contract.getDescription())
                .put(FixTags.listingExchangeTag.getId(), contract.getExchange())
                .put(FixTags.SEC_TYPE.getId(), contract.getSecType()));
    }
}
