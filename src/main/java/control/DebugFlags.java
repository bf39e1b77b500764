package control;

import java.util.ArrayList;
import java.util.List;

/**
 * Market data fields that a screen asks for in addition when the user turns debug keys on.
 */
public class DebugFlags {
    /** No field of the code is named as a debug key yet; the list stays empty until one is. */
    public static final List<Integer> DEBUG_KEYS = new ArrayList<>();
}
