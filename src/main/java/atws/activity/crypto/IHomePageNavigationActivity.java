/*
 * Navigation contract for activities that host the crypto dialogs: switch to the home page, switch
 * back, or scroll to a section whose action is a JSON payload.
 */
package atws.activity.crypto;

public interface IHomePageNavigationActivity {
    void switchFragmentToHomePage();

    void switchFragmentBack();

    void scrollToHomePageSection(HomepageSection section);

    enum HomepageSection {
        /**
         * Each section carries a fixed JSON action string, returned unchanged by action().
         */
        CryptoWatchlist("{\"action\":\"scroll_to_widget\",\"data\":{\"widget\":\"cryptoWatchlist\"}}");

        private final String m_action;

        HomepageSection(String action) {
            m_action = action;
        }

        public String action() {
            return m_action;
        }
    }
}
