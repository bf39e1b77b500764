package atws.activity.contractdetails2;

/**
 * Notified around a section's expand or collapse. Both calls carry the target expanded state.
 */
public interface SectionStateListener {
    /**
     * @param name - name of section
     */
    void onStateChangeStarted(String name, BaseCdSectionWrapper section, boolean expanded);

    /**
     * @param name - name of section
     */
    void onStateChangeFinished(String name, BaseCdSectionWrapper section, boolean expanded);
}
