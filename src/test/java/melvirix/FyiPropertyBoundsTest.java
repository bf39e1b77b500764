package melvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import common.Logger;
import common.LoggerHolder;

public class FyiPropertyBoundsTest {
    @Test
    public void parsesOneTwoOrThreeBoundsAndFallsBackToUnset() {
        final List<String> errors = new ArrayList<>();
        LoggerHolder.setInstance(new LoggerHolder(new Logger() {
            public void log(String msg) { }
            public void err(String msg) { errors.add(msg); }
            public void warning(String msg) { }
            public void debug(String msg) { }
            public void logException(Exception ex) { }
        }));

        FyiPropertyBounds single = FyiPropertyBounds.parse("3");
        assertEquals(3, single.min, 0);
        assertEquals(3, single.max, 0);
        assertEquals(0, single.step, 0);

        FyiPropertyBounds stepped = FyiPropertyBounds.parse("1|5|0.5");
        assertEquals(1, stepped.min, 0);
        assertEquals(5, stepped.max, 0);
        assertEquals(0.5, stepped.step, 0);

        // a malformed step leaves min and max; a malformed max leaves nothing
        assertEquals(0, FyiPropertyBounds.parse("1|5|x").step, 0);
        assertSame(FyiPropertyBounds.UNSET_BOUNDS, FyiPropertyBounds.parse("1|x"));
        assertEquals(2, errors.size());
    }
}
