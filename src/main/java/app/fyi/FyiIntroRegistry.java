package app.fyi;

import java.util.Set;
import java.util.TreeSet;

/**
 * Collects the ids of the FYI intros it holds.
 */
public class FyiIntroRegistry extends IntroDescriptorList<FyiIntroDescriptor> {
    /**
     * Static and shared, so ids collect across every instance and are never removed.
     */
    public static final Set<String> registeredIds = new TreeSet<>();

    public FyiIntroRegistry() {
        // In the constructor the list is still empty, so this loop adds nothing unless a subclass
        // fills the list first.
        for(FyiIntroDescriptor d : this) {
            registeredIds.add(d.getIntroId());
        }
    }
}
