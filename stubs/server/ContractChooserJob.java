// A plain stand-in for the broker's server (not the real one): the contract chooser.
package server;

import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.List;

/**
 * The contract chooser (atws.activity.selectcontract.ContractSelectActivity). A future's search
 * section names no contract (its conidEx, 20186, empty) but its choices, as contract/ContractInfo
 * reads them: the exchanges
 * (20206, ";"-separated) and the expiries of the symbol's futures (20563). Two more ES futures
 * give ES three expiries. The chooser's contracts request ("h", app/contract3/BuilderMessage,
 * as OrderDraft.sendContractsRequest fills the builder: 20178 the lookup key "conid@exchange",
 * the chosen expiry under 7534) is answered, as MassContractHandler and TypeGroupSection read
 * it: the symbol (20333) and, per future of that symbol, exchange and expiry, an item that
 * starts at 20404 with its conid (20647), type (20693), description (20650), listing exchange
 * (20663) and symbol (20685); none gives an error text (20472). A stock's card has a second
 * section, its options: its choices are the option chain's expiries (OptionsJob) on the stock's
 * exchange; the chooser's strikes come from OptionsJob ("Strikes"), and its contracts request
 * (the right under 20185, the strike under 202, as the draft fills the builder) is answered with
 * the stock's option of that expiry, right and strike. A bond's section and contracts come from
 * BondsJob.
 */
public final class ContractChooserJob {
    private ContractChooserJob() {
    }

    public static void register(BrokerServer server) {
        State state = server.getState();
        state.add(Contract.future(700000003, "ES", "CME", "USD", "E-mini S&P 500", State.expiry(6), 6010.0));
        state.add(Contract.future(700000004, "ES", "CME", "USD", "E-mini S&P 500", State.expiry(9), 6020.0));
        server.register("h", ContractChooserJob::onContracts);
    }

    /** True for a future or bond whose symbol an earlier found one of its type already lists (one section each). */
    static boolean listedBefore(List<Contract> found, Contract contract) {
        for (Contract other : found.subList(0, found.indexOf(contract))) {
            if (("FUT".equals(contract.getSecType()) || "BOND".equals(contract.getSecType()))
                    && contract.getSecType().equals(other.getSecType()) && other.getSymbol().equals(contract.getSymbol())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The search section: any other contract's number (20404) and conidEx (20186); a future's
     * choices with no number and an empty conidEx (Impact's search list reads every section's), so
     * that the chooser's requests name the group's (20481) and, once a contract is chosen, that
     * contract's.
     */
    static void putSection(Fix reply, State state, Contract contract) {
        if ("BOND".equals(contract.getSecType())) {
            BondsJob.putSection(reply, state, contract);
            return;
        }
        if (!"FUT".equals(contract.getSecType())) {
            reply.put(FixTags.PRECISION_TAG.getId(), contract.getConid())
                    .put(FixTags.EXPIRY_TAG.getId(), contract.getConid() + "@" + contract.getExchange());
            if ("STK".equals(contract.getSecType())) {
                List<String> expiries = new ArrayList<>();
                for (int months : OptionsJob.MONTHS) {
                    expiries.add(State.expiry(months));
                }
                reply.put(FixTags.SEC_TYPE.getId(), "OPT").put(FixTags.SYMBOL_TAG.getId(), "OPT")
                        .put(FixTags.EXCHANGE_TAG.getId(), contract.getExchange()).put(FixTags.PRECISION_TAG.getId(), 0)
                        .put(FixTags.FILTER_STRING_TAG.getId(), contract.getExchange())
                        .put(FixTags.SYMBOLS_TAG.getId(), String.join(";", expiries));
            }
            return;
        }
        reply.put(FixTags.PRECISION_TAG.getId(), 0).put(FixTags.EXPIRY_TAG.getId(), "");
        List<String> exchanges = new ArrayList<>();
        List<String> expiries = new ArrayList<>();
        for (Contract future : futures(state, contract.getSymbol(), null, null)) {
            if (!exchanges.contains(future.getExchange())) {
                exchanges.add(future.getExchange());
            }
            expiries.add(future.getExpiry());
        }
        reply.put(FixTags.FILTER_STRING_TAG.getId(), String.join(";", exchanges))
                .put(FixTags.SYMBOLS_TAG.getId(), String.join(";", expiries));
    }

    static void onContracts(Session session, Fix request) throws org.json.JSONException {
        String key = request.has(FixTags.EXCHANGE_CONIDEX.getId()) ? request.get(FixTags.EXCHANGE_CONIDEX.getId()) : "";
        State state = session.getServer().getState();
        Contract anchor = state.find(Integer.parseInt("0" + key.replaceAll("^(\\d*).*$", "$1")));
        String exchange = key.contains("@") ? key.substring(key.lastIndexOf('@') + 1) : null;
        String expiry = request.has(FixTags.CURRENCY.getId()) ? request.get(FixTags.CURRENCY.getId()) : null;
        List<Contract> found = anchor == null ? new ArrayList<>() : "BOND".equals(anchor.getSecType())
                ? BondsJob.bonds(state, anchor.getSymbol(), request.get(FixTags.LOCAL_SYMBOL.getId()),
                        request.has(FixTags.EXTRA.getId()) ? request.get(FixTags.EXTRA.getId()) : null)
                : "STK".equals(anchor.getSecType())
                ? options(state, anchor, expiry, request.get(FixTags.EXPIRY.getId()), request.get(FixTags.STRIKE.getId()))
                : futures(state, anchor.getSymbol(), exchange, expiry);
        Fix reply = Fix.replyTo(request);
        if (found.isEmpty()) {
            session.send(reply.put(FixTags.RESPONSE_TAG.getId(), "No contracts for " + key + " " + expiry));
            return;
        }
        reply.put(FixTags.NAME_TAG.getId(), anchor.getSymbol());
        for (Contract future : found) {
            reply.put(FixTags.PRECISION_TAG.getId(), future.getConid())
                    .put(FixTags.conIdTag.getId(), future.getConid())
                    .put(FixTags.typeTag.getId(), future.getSecType())
                    .put(FixTags.descriptionTag.getId(), "FUT".equals(future.getSecType()) ? future.getSymbol() + " " + future.getExpiry() : future.getDescription())
                    .put(FixTags.listingExchangeTag.getId(), future.getExchange())
                    .put(FixTags.symbolTag.getId(), future.getSymbol());
        }
        session.send(reply);
    }

    /**
     * The stock's option of the chain's expiry, right ("Call" or "Put") and strike: the State's own
     * if it holds one, else the chain's (OptionsJob); none for a strike or expiry off the chain.
     */
    private static List<Contract> options(State state, Contract stock, String expiry, String right, String strike) {
        List<Contract> result = new ArrayList<>();
        if (right == null || right.isEmpty() || strike == null || !strike.matches("\\d+(\\.\\d+)?")
                || !OptionsJob.strikes(stock).contains(Double.parseDouble(strike))) {
            return result;
        }
        String letter = right.substring(0, 1).toUpperCase();
        for (Contract contract : state.getContracts()) {
            if (contract.isOption() && contract.getUnderlyingConid() == stock.getConid() && contract.getExpiry().equals(expiry)
                    && contract.getRight().equals(letter) && contract.getStrike() == Double.parseDouble(strike)) {
                result.add(contract);
                return result;
            }
        }
        for (int months : OptionsJob.MONTHS) {
            if (State.expiry(months).equals(expiry)) {
                result.add(OptionsJob.option(state, stock, months, Double.parseDouble(strike), letter));
            }
        }
        return result;
    }

    /** The symbol's futures, on the exchange and with the expiry when given ("*" any expiry). */
    private static List<Contract> futures(State state, String symbol, String exchange, String expiry) {
        List<Contract> result = new ArrayList<>();
        for (Contract contract : state.getContracts()) {
            if ("FUT".equals(contract.getSecType()) && contract.getSymbol().equals(symbol)
                    && (exchange == null || exchange.equals(contract.getExchange()))
                    && (expiry == null || "*".equals(expiry) || expiry.equals(contract.getExpiry()))) {
                result.add(contract);
            }
        }
        return result;
    }
}
