package atws.impact.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.currency.AvailableCurrenciesDataManager;
import app.currency.CurrencyPair;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import server.Book;
import server.CashRowsJob;
import server.Contract;
import server.Positions;

/**
 * Impact (its JVM's app.type), the stand-in's user with cash rows: a cash row of the portfolio
 * opens the conversion sheet of its currency (no close of the base currency's cash), whose Convert
 * opens Impact's currency converter (a conversion through its preview to its post-trade page), and
 * its close multiple currencies the close currencies screen (a close through its preview and submit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ImpactConverterTest {
    private LoggedInApp m_app;

    @BeforeClass
    public static void impactBuild() {
        System.setProperty("app.type", "IMPACT");
    }

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void portfolioCashRowOpensTheConversionSheetAndConverter() throws Exception {
        m_app = LoggedInApp.start(CashRowsJob.USER);
        // the account holds euros (a filled EUR.USD trade of the stand-in's book)
        Contract pair = m_app.server.getState().search("EUR.USD").get(0);
        Positions.of(m_app.server.getState()).fill("U1000001", pair.getConid(), 1000, m_app.server.getState().last(pair.getConid()));
        Activity main = m_app.main();
        // the bottom bar's Portfolio: its page lists the account's cash rows beside its positions
        m_app.tap(main.getString(R.string.PORTFOLIO));
        FragmentActivity portfolio = (FragmentActivity) m_app.next().get();
        RecyclerView rows = portfolio.findViewById(R.id.portfolio_list);
        for (int i = 0; i < 50 && LoggedInApp.findText(rows, "Total") == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(portfolio);
        }
        // the base currency's cash row: its sheet closes no balance (the account's cash position,
        // which the code does not close); the euros' row: 1,000 EUR, its close and its conversion,
        // which opens the converter screen
        ImpactConversionOptionsBottomSheetDialog usd = tapCashRow(portfolio, rows, "USD");
        assertFalse(usd.getView().findViewById(R.id.close_current_balance).isEnabled());
        usd.dismiss();
        LoggedInApp.frames(portfolio);
        ImpactConversionOptionsBottomSheetDialog eur = tapCashRow(portfolio, rows, "EUR");
        assertEquals("1,000", ((TextView) eur.getView().findViewById(R.id.currency_available_amount)).getText().toString());
        assertTrue(eur.getView().findViewById(R.id.close_current_balance).isEnabled());
        eur.getView().findViewById(R.id.convert_balance).performClick();
        Activity converter = m_app.next().get();
        assertEquals(ImpactCurrencyConverterActivity.class, converter.getClass());
        LoggedInApp.frames(converter);
        // the currencies to convert the euros to: the account's base currency
        assertNotNull(LoggedInApp.findText(converter.getWindow().getDecorView(), "USD"));
        // the user picks USD, types 100 euros (the code's keyboard writes the field), previews the
        // conversion (the stand-in's order preview) and converts: the stand-in books the market
        // order selling 100 EUR.USD, and the converter shows its post-trade page
        m_app.tap("USD");
        // a preview with the amount field emptied previews nothing (0) and leaves the converter open
        ((TextView) converter.findViewById(R.id.from_input)).setText("");
        converter.findViewById(R.id.preview_conversion).performClick();
        sheet(converter, ImpactConverterPreviewBottomSheetDialog.class).dismiss();
        LoggedInApp.frames(converter);
        ((TextView) converter.findViewById(R.id.from_input)).setText("100");
        converter.findViewById(R.id.preview_conversion).performClick();
        DialogFragment preview = sheet(converter, ImpactConverterPreviewBottomSheetDialog.class);
        View convert = preview.getView().findViewById(R.id.convert);
        for (int i = 0; i < 50 && !convert.isShown(); i++) {
            UserSteps.idle();
        }
        assertEquals("100", ((TextView) preview.getView().findViewById(R.id.from_balance)).getText().toString());
        convert.performClick();
        View description = null;
        for (int i = 0; i < 50 && (description = converter.findViewById(R.id.description)) == null; i++) {
            UserSteps.idle();
        }
        assertTrue(((TextView) description).getText().toString().contains("100 EUR"));
        Book.Order order = Book.of(m_app.server).orders().get(0);
        assertEquals("EUR S 100.0 Filled", order.symbol + " " + order.side + " " + order.size + " " + order.status);
        converter.finish();

        // the sheet's close multiple currencies: the close currencies screen lists the euros
        eur = tapCashRow(portfolio, rows, "EUR");
        eur.getView().findViewById(R.id.close_multiple_currencies).performClick();
        Activity close = m_app.next().get();
        assertEquals(ImpactCloseCurrenciesActivity.class, close.getClass());
        View list = close.findViewById(R.id.recycler);
        for (int i = 0; i < 50 && LoggedInApp.findText(list, "EUR") == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(close);
        }
        assertNotNull(LoggedInApp.findText(list, "EUR"));
        // the user ticks the euros, continues, confirms the warning, and submits the previewed
        // close: the stand-in closes the euros at the quote, and the screen closes with its note
        m_app.tap("EUR");
        close.findViewById(R.id.converter_btn).performClick();
        DialogFragment closeSheet = sheet(close, ImpactCloseCurrencyBottomSheetFragment.class);
        closeSheet.getView().findViewById(R.id.continue_button).performClick();
        View submit = closeSheet.getView().findViewById(R.id.submit_button);
        for (int i = 0; i < 50 && !submit.isShown(); i++) {
            UserSteps.idle();
        }
        // the user backs out of the previewed close (Back): the sheet goes, the euros stay unclosed
        closeSheet.requireDialog().onBackPressed();
        LoggedInApp.settle(close);
        assertNotNull(Positions.of(m_app.server.getState()).find("U1000001", pair.getConid()));
        assertFalse(close.isFinishing());
        // then continues again and submits
        close.findViewById(R.id.converter_btn).performClick();
        closeSheet = sheet(close, ImpactCloseCurrencyBottomSheetFragment.class);
        closeSheet.getView().findViewById(R.id.continue_button).performClick();
        submit = closeSheet.getView().findViewById(R.id.submit_button);
        for (int i = 0; i < 50 && !submit.isShown(); i++) {
            UserSteps.idle();
        }
        submit.performClick();
        for (int i = 0; i < 50 && !close.isFinishing(); i++) {
            UserSteps.idle();
        }
        assertEquals("Closed EUR", Shadows.shadowOf(close).getResultIntent().getStringExtra("order_submit_extra"));
        assertNull(Positions.of(m_app.server.getState()).find("U1000001", pair.getConid()));

        // two asks at once for the pairs of GBP, one of them with the pairs of CHF, held already:
        // each gets GBP's pairs, and only the one that named CHF gets CHF's pairs as well
        m_app.server.getState().add(Contract.fx(12345601, "GBP", "USD", "British Pound", 1.27));
        m_app.server.getState().add(Contract.fx(12345602, "CHF", "JPY", "Swiss Franc", 170.0));
        Map<String, String> got = new ConcurrentHashMap<>();
        AvailableCurrenciesDataManager.INSTANCE.requestPairs("CHF", pairsTo(got, "CHF"));
        for (int i = 0; i < 50 && !got.containsKey("CHF"); i++) {
            UserSteps.idle();
        }
        AvailableCurrenciesDataManager.INSTANCE.requestPairsFor(new ArrayList<>(List.of("CHF", "GBP")), pairsTo(got, "CHF,GBP"));
        AvailableCurrenciesDataManager.INSTANCE.requestPairsFor(new ArrayList<>(List.of("GBP")), pairsTo(got, "GBP"));
        for (int i = 0; i < 50 && got.size() < 3; i++) {
            UserSteps.idle();
        }
        assertEquals("GBP.USD,CHF.JPY", got.get("CHF,GBP"));
        assertEquals("GBP.USD", got.get("GBP"));
    }

    /** Keeps the symbols of the pairs that the ask is answered with under its name. */
    private static AvailableCurrenciesDataManager.PairsCallback pairsTo(Map<String, String> got, String name) {
        return new AvailableCurrenciesDataManager.PairsCallback() {
            @Override
            public void onSuccess(List<CurrencyPair> pairs) {
                got.put(name, pairs.stream().map(pair -> pair.symbol).collect(Collectors.joining(",")));
            }

            @Override
            public void onError(String error) {
                got.put(name, error);
            }
        };
    }

    /** The bottom sheet of this class that the screen (or its page) shows, once it is drawn. */
    private static DialogFragment sheet(Activity screen, Class<? extends DialogFragment> type) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            LoggedInApp.frames(screen);
            for (Fragment page : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                for (Fragment f : type.isInstance(page) ? java.util.List.of(page) : page.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(f) && f.getView() != null) {
                        return (DialogFragment) f;
                    }
                }
            }
            UserSteps.idle();
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + screen);
    }

    /** Taps the cash rows in turn until one opens the conversion sheet of the currency. */
    private static ImpactConversionOptionsBottomSheetDialog tapCashRow(FragmentActivity portfolio, RecyclerView rows, String currency) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (LoggedInApp.findText(row, "Total") == null) {
                continue;
            }
            row.performClick();
            LoggedInApp.frames(portfolio);
            for (Fragment page : portfolio.getSupportFragmentManager().getFragments()) {
                for (Fragment child : page.getChildFragmentManager().getFragments()) {
                    for (Fragment sheet : child.getChildFragmentManager().getFragments()) {
                        if (sheet instanceof ImpactConversionOptionsBottomSheetDialog) {
                            ImpactConversionOptionsBottomSheetDialog found = (ImpactConversionOptionsBottomSheetDialog) sheet;
                            if (LoggedInApp.findText(found.getView(), "Total (" + currency + ")") != null) {
                                return found;
                            }
                            found.dismiss();
                            LoggedInApp.frames(portfolio);
                        }
                    }
                }
            }
        }
        throw new AssertionError("no cash row of " + currency);
    }

}
