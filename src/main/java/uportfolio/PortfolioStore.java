package uportfolio;

/**
 * Where the session's portfolios are kept between screens; set on the Control and dropped with the
 * session.
 */
public interface PortfolioStore {
}
