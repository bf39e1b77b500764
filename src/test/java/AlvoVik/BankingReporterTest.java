package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lorvavia.core.DebitCard;
import lorvavia.core.IbAccount;
import lorvavia.core.MerchantEntry;
import lorvavia.core.PreferenceStore;
import lorvavia.core.ReportCallback;
import lorvavia.core.SessionExchanger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BankingReporterTest {
    @Test
    public void anEmptyDisclaimerReplyClearsTheFlagAndReportingGoesOn() {
        final List<String> removed = new ArrayList<>();
        IPlatformAccessor accessor = (IPlatformAccessor) Proxy.newProxyInstance(IPlatformAccessor.class.getClassLoader(),
                new Class<?>[] {IPlatformAccessor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("hashValue")) return "1"; // the disclaimer review is pending
                    if (method.getName().equals("exists")) removed.add((String) args[0]);
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
                });
        final List<String> requests = new ArrayList<>();
        BankingReporter reporter = new BankingReporter(new AlvoVikClient(ServerEnvironment.PROD, accessor));
        reporter.serverRequests.transport = new SessionExchanger() {
            @Override
            public String exchangeData2(boolean log, String url, String request, IPlatformAccessor a) {
                requests.add(request);
                return "";
            }
        };
        PreferenceStore store = new PreferenceStore();
        store.setAccessor(accessor);

        reporter.checkScanPendingReviewed2(false, "hash", "serial", accessor, store, new ReportCallback() {
            public void onAccounts(boolean hasDebitCard, ArrayList<DebitCard> debitCards, ArrayList<MerchantEntry> history,
                    boolean dcAvailable, boolean ddAvailable, CheckScanAccount[] checkScanAccounts, boolean csAvailable,
                    IbAccount[] ibAccounts) { }
            public void onError(KeyCallbackError error) { }
        });

        assertTrue(removed.contains("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED"));
        // the disclaimer request, then the phone info one
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).startsWith("ACTION=CS_DISCLAIMER_REVIEWED"));
    }
}
