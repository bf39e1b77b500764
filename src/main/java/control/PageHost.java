/*
 * Page host operations: reset, refresh, active check, page model access and attaching a host.
 */
package control;

import atws.activity.base.AsyncActivityHost;
import app.requests.NotifyProcessor;

public interface PageHost {
    void reset();

    NotifyProcessor getPageModel();

    void refresh();

    boolean isActive();

    void attach(AsyncActivityHost host);
}
