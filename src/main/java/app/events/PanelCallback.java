package app.events;

/**
 * The panel a row belongs to; a row asks it to refresh after a change.
 */
public interface PanelCallback {
    void refresh();
}
