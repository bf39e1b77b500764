package atws.shared.web;

import android.view.View;

/**
 * The host of a web page that may show a part of it (a video) full screen.
 */
public interface FullScreenHandler {
    /**
     * The view shown full screen over the page, or null while the page shows as usual.
     */
    View getFullScreenView();
}
