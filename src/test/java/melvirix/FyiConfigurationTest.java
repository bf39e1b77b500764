package melvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import feature.fyi.lib.model.TopicKey;

public class FyiConfigurationTest {
    @Test
    public void aCloneCopiesFlagsAndBoundsWhileACopyFromADescriptorSharesTheBounds() {
        TopicKey topic = TopicKey.intern("CFGT", "Config test", "cfg-key");
        assertSame(topic, TopicKey.intern("CFGT", "Other label", "other"));   // the first one wins
        assertSame(topic, TopicKey.findByKey("CFGT"));
        FyiPropertyType price = FyiPropertyType.of("CFGP", "Price");
        assertEquals("Price", FyiPropertyType.of("CFGP", "Renamed").getName());
        assertEquals(price, new FyiPropertyType("CFGP", "x"));

        FyiConfiguration config = new FyiConfiguration(topic, true, true, "sso");
        config.setEnabled(true);
        config.setCanDisable(true);
        FyiPropertyBounds bounds = new FyiPropertyBounds(1, 5, 0.5);
        config.getBounds().put(price, bounds);

        FyiConfiguration clone = config.clone();
        assertTrue(clone.getEnabled() && clone.getCanDisable() && clone.getTrusted() && clone.getMta());
        assertEquals("sso", clone.getSso());
        assertSame(topic, clone.getType());
        assertEquals(bounds, clone.getBounds().get(price));
        assertNotSame(bounds, clone.getBounds().get(price));
        clone.getBounds().put(price, new FyiPropertyBounds(2, 3));
        assertSame(bounds, config.getBounds().get(price));                  // original untouched
        // a colour bound comes into the clone with its colour
        FyiPropertyType color = FyiPropertyType.of("CFGC", "Color");
        config.getBounds().put(color, FyiPropertyBounds.parse("#FF0000"));
        assertEquals("#FF0000", config.clone().getBounds().get(color).getEncoded());

        FyiConfiguration shared = new FyiConfiguration(config, false, false, null);
        assertSame(bounds, shared.getBounds().get(price));
        assertFalse(shared.getEnabled());

        assertFalse(config.applyUpdate(null));
        // the empty configuration ignores every change
        FyiConfiguration none = FyiConfiguration.NULL_CONFIGURATION;
        none.setEnabled(true);
        none.setTrusted(true);
        none.putBounds(Collections.singletonMap(price, bounds));
        assertFalse(none.getEnabled() || none.getTrusted());
        assertTrue(none.getBounds().isEmpty());
    }
}
