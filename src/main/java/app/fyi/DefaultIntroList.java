/*
 * Builds the default list of seven suppressible intros in a fixed order. Only FRAC_SHARES is
 * created with neverAutoShow set, so its markDone never asks for it to be shown again.
 */
package app.fyi;

import java.util.Arrays;

/**
 * Default list of intro descriptors.
 */
public class DefaultIntroList extends IntroDescriptorList<SuppressibleIntroDescriptor> {
    public DefaultIntroList() {
        super(Arrays.asList(
                new SuppressibleIntroDescriptor("CASH_QTY"),
                new SuppressibleIntroDescriptor("CASH_QTY_BLINK"),
                new SuppressibleIntroDescriptor("FRAC_SHARES", true),
                new SuppressibleIntroDescriptor("TRADE_WORLDWIDE"),
                new SuppressibleIntroDescriptor("EVENT_TRADER"),
                new SuppressibleIntroDescriptor("RECURRING_INVESTMENTS"),
                new SuppressibleIntroDescriptor("NEWS_AND_RESEARCH")
        ));
    }
}
