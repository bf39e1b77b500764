package atws.activity.quotes;

import static atws.app.LoggedInApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.watchlist.sync.WatchlistManager;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.LoggedInApp;
import atws.app.R;

import server.WatchlistsJob;

/**
 * The cloud watchlists, logged in through the stand-in as a user who holds them
 * (CCP_WATCHLISTS_ALLOWED): the first setup finds the store empty and takes the login's predefined
 * page, which the watchlist page shows and the store then holds; a symbol added through the contract
 * search becomes a row of the page and of the stored page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudWatchlistsTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void firstSetupStoresPredefinedPageAndAddedSymbol() throws Exception {
        m_app = LoggedInApp.start("cloud");
        Activity main = m_app.main();
        settle(main);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Stocks", String.valueOf(tabs.getTabAt(0).getText()));
        View rows = main.findViewById(R.id.quotes_list);
        assertNotNull(LoggedInApp.findText(rows, "AAPL"));
        assertNotNull(LoggedInApp.findText(rows, "MSFT"));
        assertEquals("{\"I\":[{\"C\":\"265598@NASDAQ\"},{\"C\":\"272093@NASDAQ\"}]}",
                WatchlistsJob.stored(m_app.server, "cloud").get("Stocks"));

        // the page's Add instrument opens the contract search; the chosen FX pair becomes a row
        clickable(LoggedInApp.findText(rows, "Add instrument")).performClick();
        QueryContractActivity search = (QueryContractActivity) m_app.next().get();
        Intent searchIntent = search.getIntent();
        settle(search);
        EditText editor = search.findViewById(R.id.EditTextContractSelect);
        editor.setText("EUR");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(search);
        ((RecyclerView) search.findViewById(R.id.type_ahead_result_list)).getChildAt(0).performClick();
        m_app.returnFromSearch(main, search, searchIntent);
        assertNotNull(LoggedInApp.findText(main.findViewById(R.id.quotes_list), "EUR.USD"));
        assertEquals("{\"I\":[{\"C\":\"265598@NASDAQ\"},{\"C\":\"272093@NASDAQ\"},{\"C\":\"12087792@IDEALPRO\"}]}",
                WatchlistsJob.stored(m_app.server, "cloud").get("Stocks"));
        // the watchlist file's key in the cloud storage: its name encrypted, a letter a to p a nibble
        assertTrue(WatchlistManager.toCloudKey("watchlists").matches("[a-p]{32}"));
    }

    private static View clickable(View view) {
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }
}
