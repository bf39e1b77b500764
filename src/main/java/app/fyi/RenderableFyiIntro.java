/*
 * An FYINotification built from an id, publish date, title and intro text, which also carries the
 * IntroRenderer that draws its content.
 */
package app.fyi;

import feature.fyi.lib.model.FYINotification;

import java.util.Date;

public class RenderableFyiIntro extends FYINotification {
    public final IntroRenderer renderer;

    public RenderableFyiIntro(String id,
                              Date publishDate,
                              String title,
                              String intro,
                              IntroRenderer renderer) {
        super(0, null, id, publishDate, title, intro, false, null, false);
        this.renderer = renderer;
    }

    public IntroRenderer getRenderer() {
        return renderer;
    }
}
