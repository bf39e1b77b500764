package login;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The upgrade types a login reply may carry: "n" (upgrade, reminded daily), "f" (forced upgrade)
 * and "sn" (silent upgrade).
 */
public final class UpgradeTypes {
    public static final Set<String> types = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("n", "f", "sn")));

    private UpgradeTypes() {
    }
}
