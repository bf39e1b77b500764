package app.text;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitFlagsTest {
    @Test
    public void addIfAbsentAndRemoveIfPresentReportWhetherTheyChangedAnything() {
        BitFlags flags = new BitFlags();
        assertTrue(flags.isEmpty());

        assertTrue(flags.addIfAbsent(0b0011));
        assertFalse(flags.addIfAbsent(0b0001));
        assertTrue(flags.hasAll(0b0011));

        assertTrue(flags.removeIfPresent(0b0001));
        assertFalse(flags.hasAll(0b0001));
        assertTrue(flags.hasAll(0b0010));
        assertFalse(flags.removeIfPresent(0b0001));
    }

    @Test
    public void aPartlyPresentSetCountsAsAbsentAndIsNotRemoved() {
        BitFlags flags = new BitFlags();
        flags.add(0b0001);

        assertFalse(flags.hasAll(0b0101));
        assertFalse(flags.removeIfPresent(0b0101));
        assertTrue(flags.hasAll(0b0001));
        assertTrue(flags.addIfAbsent(0b0101));
        assertTrue(flags.hasAll(0b0101));

        flags.add(1L << 40);
        assertTrue(flags.hasAll(1L << 40));
        flags.clear();
        assertTrue(flags.isEmpty());
    }
}
