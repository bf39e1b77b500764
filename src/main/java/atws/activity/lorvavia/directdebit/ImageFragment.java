package atws.activity.lorvavia.directdebit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Retained, viewless fragment that caches the images of checks by check id, so they survive
 * configuration changes.
 */
public class ImageFragment extends Fragment {

    private final Map<Long, CheckImage> m_checkImages = new HashMap<>();

    public void addCheckImages(CheckImage checkImage, long checkId) {
        m_checkImages.put(checkId, checkImage);
    }

    /**
     * Null when no image of that check is cached.
     */
    public CheckImage getCheckImages(long checkId) {
        return m_checkImages.get(checkId);
    }

    @Override
    public void onDestroy() {
        m_checkImages.clear();
        super.onDestroy();
    }

    /**
     * The compressed image of a check with the signature it came with; the bitmap is decoded on
     * first use and then kept.
     */
    public static class CheckImage {
        private final String m_signature;
        private final byte[] m_data;
        private Bitmap m_bitmap;

        public CheckImage(String signature, byte[] data) {
            m_signature = signature;
            m_data = data;
        }

        /**
         * Null when there is no image data or it can't be decoded.
         */
        public Bitmap getBitmap() {
            if (m_bitmap == null && m_data != null) {
                m_bitmap = BitmapFactory.decodeByteArray(m_data, 0, m_data.length);
            }
            return m_bitmap;
        }
    }
}
