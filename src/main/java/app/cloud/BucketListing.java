package app.cloud;

/**
 * Base class for the 'list' operation on the cloud bucket
 */
public abstract class BucketListing {

    /**
     * Static field, so one listener is shared by every listing.
     */
    public static Listener listener;

    // Bucket listing schema fields we are interested in
    public static final String[] XML_TAGS = new String[] {"ListBucketResult", "Contents", "Key"};

    public static void setListener(Listener l) {
        listener = l;
    }

    public interface Listener {
    }
}
