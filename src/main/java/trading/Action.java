package trading;

/**
 * The trading action that a screen offers through the platform: performing it opens trading.
 */
public interface Action {
    void perform();
}
