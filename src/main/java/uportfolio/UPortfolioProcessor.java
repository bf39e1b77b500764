package uportfolio;

import app.message.MessageProxy;
import request.RequestCallback;

/**
 * Takes the portfolio updates that the dispatcher routes by message type and hands them to their
 * portfolio. The totals-only and option-exercise types have their own subclasses, so that each
 * has its own slot in the dispatcher.
 */
public class UPortfolioProcessor extends RequestCallback {

    public final UPortfolio m_portfolio;

    public UPortfolioProcessor(UPortfolio portfolio) {
        m_portfolio = portfolio;
    }

    public static UPortfolioProcessor create(UPortfolio portfolio) {
        if (portfolio.getType() == UPortfolioType.TOTALS_ONLY) {
            return new PortfolioTotalsProcessor(portfolio);
        }
        if (portfolio.getType() == UPortfolioType.OPTION_EXERCISE) {
            return new OptionExerciseProcessor(portfolio);
        }
        return new UPortfolioProcessor(portfolio);
    }

    @Override
    public void onResponse(MessageProxy message) {
        m_portfolio.onUpdate(message);
    }

    @Override
    public void onError(String error) {
        m_portfolio.onError(error);
    }

    public static class PortfolioTotalsProcessor extends UPortfolioProcessor {
        public PortfolioTotalsProcessor(UPortfolio portfolio) {
            super(portfolio);
        }
    }

    public static class OptionExerciseProcessor extends UPortfolioProcessor {
        public OptionExerciseProcessor(UPortfolio portfolio) {
            super(portfolio);
        }
    }
}
