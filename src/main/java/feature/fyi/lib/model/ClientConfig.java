/*
 * Builds in-client notifications that fall back to a shared type key and priority. The short
 * constructor also sets them unread, unlabelled and unarchived, then passes everything through the
 * full constructor to the base class.
 */
package feature.fyi.lib.model;

import java.util.Date;

/**
 * Notification with a default type and priority.
 *
 */
public class ClientConfig extends FYINotification {
    // Default value for the fyi type code.
    public static KeyReference defaultType = new KeyReference( TopicKey.intern("Android_intro_fyi_type_code", "Android_intro_fyi","") );
    /**
     * Public, static and mutable, so a change here applies to every ClientConfig built afterwards
     * through the short constructor.
     */
    public static int defaultPriority = -10;



    public ClientConfig(String id, Date date, String summary, String description) {
        this(defaultPriority, defaultType, id, date, summary, description, false, null, false);
    }

    public ClientConfig(int nPriority, KeyReference type, String id, Date date, String summary, String description, boolean read, String sLabel, boolean archived)
    {
        super(nPriority, type, id, date, summary, description, read, sLabel, archived);
    }
}
