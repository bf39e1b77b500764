// A plain stand-in for the broker's server (not the real one): the portfolio's cash rows.
package server;

import app.text.tags.FixTags;

/**
 * The cash rows of the portfolio of the user {@link #USER} (LoginJob grants it CONVERSION and
 * COMBO_SUPPORTED, without which such a row takes no tap): to a
 * portfolio subscription ("U", "UF") of that user, after PortfolioJob's answer, a second "U" of the
 * request's id carries a position group per currency balance of the account (its cash in its base
 * currency, each FX position's quantity), as Impact's portfolio reads a cash row: a key with a
 * combo part (20600 TRADING_CODE "EUR;;CASH;", Position.isCombo, a placeholder form), the currency in 55 and
 * 20562, the balance in the account's base currency in 20371 (ImpactMarketValueColumn).
 */
public final class CashRowsJob {
    /** The user whose portfolio gets its cash rows. */
    public static final String USER = "currencies";

    private CashRowsJob() {
    }

    public static void register(BrokerServer server) {
        for (String type : new String[] {"U", "UF"}) {
            server.register(type, CashRowsJob::onPortfolio);
        }
    }

    static void onPortfolio(Session session, Fix request) {
        if (!USER.equals(session.getUser()) || "1".equals(request.get(FixTags.UNSUBSCRIBE_FLAG.getId()))) {
            return;
        }
        State state = session.getServer().getState();
        Account account = state.account(session.getAccount());
        // the account's partition again (as PortfolioJob sends it), which has the rows rebuilt
        Fix reply = request.reply().put(FixTags.ACCOUNT.getId(), account.getId())
                .put(FixTags.PARTITION_TAG_DESC.getId(), 1)
                .put(FixTags.PARTITION_ID.getId(), 1)
                .put(FixTags.SUB_TYPE_ID.getId(), 1)
                .put(FixTags.LABEL.getId(), account.getId());
        row(reply, account, account.getBaseCurrency(), account.getCash());
        for (Positions.Position position : Positions.of(state).list(account.getId())) {
            if (position.contract.isFx()) {
                String currency = position.contract.getSymbol();
                row(reply, account, currency, Positions.of(state).toBase(account, position.quantity, currency));
            }
        }
        session.send(reply);
    }

    private static void row(Fix reply, Account account, String currency, double baseValue) {
        reply.put(FixTags.POSITION_TAG_DESC.getId(), account.getId())
                .put(FixTags.TRADING_CODE.getId(), currency + ";;CASH;")
                .put(FixTags.SYMBOL.getId(), currency)
                .put(FixTags.SUSPENDED.getId(), currency)
                .put(FixTags.OWNER.getId(), PortfolioJob.money(baseValue));
    }
}
