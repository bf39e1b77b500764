package lorvavia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import host.AppContext;
import host.AppHost;

public class TransactionIdTest {
    private final AppHost previous = AppContext.getHost();

    @After
    public void restoreHost() {
        AppContext.setHost(previous);
    }

    @Test
    public void onlyTheFirstStartCountsAndARepeatIsReportedAsAnError() {
        final List<String> logged = new ArrayList<>();
        AppContext.setHost((AppHost) Proxy.newProxyInstance(AppHost.class.getClassLoader(), new Class<?>[] {AppHost.class},
                (proxy, method, args) -> {
                    logged.add(method.getName() + ":" + args[0]);
                    return null;
                }));
        TransactionId id = new TransactionId("T-42");
        assertFalse(id.isStarted());
        assertFalse(id.startTransaction());
        assertTrue(id.isStarted());
        assertTrue(id.startTransaction());
        assertTrue(id.isStarted());
        assertEquals("TRID T-42 st:true", id.toString());
        assertEquals(2, logged.size());
        assertTrue(logged.get(0).startsWith("log:"));
        assertEquals("err:IBK:duplicate call of transaction start for id:T-42", logged.get(1));
    }
}
