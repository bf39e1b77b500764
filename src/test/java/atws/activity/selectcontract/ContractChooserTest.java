package atws.activity.selectcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import atws.activity.main.RootContainerActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;

import server.State;

/**
 * The contract chooser, logged in through the stand-in: the contract search's future (ES, three
 * expiries on CME) opens ContractSelectActivity, which offers the expiries and lists the stand-in's
 * contract of the first; choosing another expiry asks the stand-in for its contracts, and its one
 * contract is taken: the chooser closes, and the search closes with that contract. A stock's
 * Options section opens it with the option chain's expiries, the right and the stand-in's strikes;
 * choosing Put takes the put of that expiry and strike. An issuer's bonds (IBM) open it with the
 * issuers and the first one's bonds; Apply filters and a currency take the one bond of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractChooserTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void futureExpiryOptionRightAndBondFilterChosenListTheirContracts() throws Exception {
        m_app = LoggedInApp.start();
        RootContainerActivity main = (RootContainerActivity) m_app.main();
        settle(main);
        main.findViewById(R.id.add_contract_button).performClick();
        ActivityController<? extends Activity> searchController = m_app.next();
        QueryContractActivity search = (QueryContractActivity) searchController.get();
        settle(search);
        EditText editor = search.findViewById(R.id.EditTextContractSelect);
        editor.setText("ES");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(search);
        RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        settle(search);
        Activity chooser = m_app.next().get();
        assertTrue(chooser instanceof ContractSelectActivity);
        settleLong(chooser);
        // the expiry row offers the stand-in's three ES expiries; the first one's contract is listed
        Spinner expiries = spinnerWith(chooser.getWindow().getDecorView(), State.expiry(9));
        assertNotNull(expiries);
        assertEquals(3, expiries.getAdapter().getCount());
        assertNotNull(LoggedInApp.findText(chooser.getWindow().getDecorView(), "ES " + State.expiry(3)));
        // choosing the second expiry asks the stand-in for its contracts; its one contract is taken
        // at once (its details asked for by its own conid) and the chooser closes with it
        expiries.setSelection(1);
        settleLong(chooser);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        Shadows.shadowOf(search).receiveResult(chooser.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        searchController.pause().resume();
        settleLong(search);
        // the search closes with the chosen contract
        assertTrue(search.isFinishing());
        assertEquals("700000003@CME", Shadows.shadowOf(search).getResultIntent().getStringExtra("atws.activity.conidExchange"));
        searchController.pause().stop().destroy();

        // a new search for a stock
        m_app.backToMain();
        settle(main);
        main.findViewById(R.id.add_contract_button).performClick();
        searchController = m_app.next();
        search = (QueryContractActivity) searchController.get();
        settle(search);
        editor = search.findViewById(R.id.EditTextContractSelect);
        editor.setText("AAPL");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(search);
        // the stock's card expands into its sections; its Options section opens the chooser
        list = search.findViewById(R.id.type_ahead_result_list);
        list.getChildAt(0).findViewById(R.id.expand_chevron).performClick();
        settle(search);
        View options = LoggedInApp.findText(list, "Options");
        ((View) options.getParent()).findViewById(R.id.clickable_container).performClick();
        settle(search);
        chooser = m_app.next().get();
        assertTrue(chooser instanceof ContractSelectActivity);
        settleLong(chooser);
        // the option chain's four expiries, the Call right and the middle strike of the stand-in's
        // strikes: the list shows that option
        assertEquals(4, spinnerWith(chooser.getWindow().getDecorView(), State.expiry(1)).getAdapter().getCount());
        assertNotNull(LoggedInApp.findText(chooser.getWindow().getDecorView(), "AAPL " + State.expiry(1) + " 190.0 C"));
        // choosing Put asks the stand-in for the put of that expiry and strike, which is taken at once
        spinnerWith(chooser.getWindow().getDecorView(), "Put").setSelection(1);
        settleLong(chooser);
        settleLong(chooser);
        assertTrue(chooser.isFinishing());
        Shadows.shadowOf(search).receiveResult(chooser.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        searchController.pause().resume();
        settleLong(search);
        assertTrue(search.isFinishing());
        server.Contract put = m_app.server.getState().find(Integer.parseInt(Shadows.shadowOf(search).getResultIntent()
                .getStringExtra("atws.activity.conidExchange").split("@")[0]));
        assertEquals("AAPL " + State.expiry(1) + " 190.0 P", put.getDescription());
        searchController.pause().stop().destroy();

        // a search for an issuer's symbol: its bonds' section opens the chooser with the issuers
        // and lists the first one's bonds; Apply filters and the currency EUR take its EUR bond
        m_app.backToMain();
        settle(main);
        main.findViewById(R.id.add_contract_button).performClick();
        searchController = m_app.next();
        search = (QueryContractActivity) searchController.get();
        settle(search);
        editor = search.findViewById(R.id.EditTextContractSelect);
        editor.setText("IBM");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(search);
        ((RecyclerView) search.findViewById(R.id.type_ahead_result_list)).getChildAt(0).performClick();
        settle(search);
        chooser = m_app.next().get();
        settleLong(chooser);
        View screen = chooser.getWindow().getDecorView();
        assertEquals(2, spinnerWith(screen, "IBM CREDIT LLC").getAdapter().getCount());
        assertNotNull(LoggedInApp.findText(screen, "IBM 4.15 05/15/39"));
        assertNotNull(LoggedInApp.findText(screen, "IBM 1.25 01/29/27"));
        ((CompoundButton) ((View) LoggedInApp.findText(screen, "Apply filters").getParent()).findViewById(R.id.on_off)).setChecked(true);
        settleLong(chooser);
        spinnerWith(screen, "EUR").setSelection(2);
        settleLong(chooser);
        assertTrue(chooser.isFinishing());
        Shadows.shadowOf(search).receiveResult(chooser.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        searchController.pause().resume();
        settleLong(search);
        assertTrue(search.isFinishing());
        assertEquals("800000102", Shadows.shadowOf(search).getResultIntent().getStringExtra("atws.activity.conidExchange"));
    }

    private static Spinner spinnerWith(View view, String value) {
        if (view instanceof Spinner && view.isShown()) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                if (value.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                    return spinner;
                }
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinnerWith(((android.view.ViewGroup) view).getChildAt(i), value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void settleLong(Activity activity) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            settle(activity);
            LoggedInApp.pause();
        }
    }

    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
            LoggedInApp.frames(activity);
        }
    }
}
