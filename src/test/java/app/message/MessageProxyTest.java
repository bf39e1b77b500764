package app.message;

import static org.junit.Assert.assertEquals;

import com.connection.fix.FixUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageProxyTest {

    @Test
    public void aTagWhoseTextFirstShowsInsideAnotherTagIsReadAfterItsSoh() {
        // "5=" first shows inside "35=": the field read is tag 5's own value.
        String message = "35=U" + FixUtils.SOH_STRING + "5=abc" + FixUtils.SOH_STRING + "90=12";
        assertEquals("abc", MessageProxy.getFieldValue(message, 5));
        assertEquals("U", MessageProxy.getFieldValue(message, 35));
        assertEquals("12", MessageProxy.getFieldValue(message, 90));
    }

    @Test
    public void rawDataHoldingAnSohIsSkippedByItsLengthAndTheFieldAfterItIsRead() {
        // tag 95 gives tag 96's length, 3: "a", its SOH and "b"
        String s = FixUtils.SOH_STRING;
        Map<Integer, String> fields = new HashMap<>();
        FixUtils.parseFields("35=U" + s + "95=3" + s + "96=a" + s + "b" + s + "55=IBM", fields::put);
        assertEquals("IBM", fields.get(55));
    }
}
