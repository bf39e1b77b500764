/*
 * Holds the compressed front and back check image bytes and hands out bitmaps decoded from them at
 * the full or half display width. Each decoded bitmap is cached until its source bytes or the
 * width change. onAttach records the display width in pixels and drops all cached bitmaps when
 * that width differs. onDetach resets the width to -1, so the getters return null until the next
 * attach. The setters replace one side's bytes and clear only that side's cache, while onDestroy
 * releases everything.
 */
package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import atws.shared.util.BaseUIUtil;

public class ImageFragment extends Fragment {

    private byte[] m_frontCompressed;
    private byte[] m_backCompressed;

    private Bitmap m_frontDecodedFullScreen;
    private Bitmap m_backDecodedFullScreen;

    private Bitmap m_frontDecodedHalfScreen;
    private Bitmap m_backDecodedHalfScreen;

    /**
     * -1 marks an unknown width, and getBitmap treats any non-positive width as not ready to
     * decode.
     */
    private int m_screenWidth = -1;

    private void clearBitmaps() {
        m_frontDecodedFullScreen = null;
        m_backDecodedFullScreen = null;
        m_frontDecodedHalfScreen = null;
        m_backDecodedHalfScreen = null;
    }

    // Decodes lazily and reuses an already decoded bitmap; returns null while the width is unknown
    private Bitmap getBitmap(byte[] srcBytes, Bitmap decoded, int viewWidth) {
        if (viewWidth > 0) {
            // This returns the cached bitmap when there is one, and null when there are no bytes;
            // otherwise it decodes a copy sampled to the requested width. Callers store the result
            // back into the matching field, so each side decodes once per width.
            return decoded != null || srcBytes == null ? decoded : BaseUIUtil.decodeSampledBitmap(srcBytes, viewWidth, 0);
        }
        return null;
    }

    public byte[] getBackCompressed() {
        return m_backCompressed;
    }

    public Bitmap getBackFullScreen() {
        m_backDecodedFullScreen = getBitmap(m_backCompressed, m_backDecodedFullScreen, m_screenWidth);
        return m_backDecodedFullScreen;
    }

    public Bitmap getBackHalfScreen() {
        // Half width uses integer division: 1081 px gives 540, and -1 gives 0, so nothing is
        // decoded while detached.
        m_backDecodedHalfScreen = getBitmap(m_backCompressed, m_backDecodedHalfScreen, m_screenWidth / 2);
        return m_backDecodedHalfScreen;
    }

    public byte[] getFrontCompressed() {
        return m_frontCompressed;
    }

    public Bitmap getFrontFullScreen() {
        m_frontDecodedFullScreen = getBitmap(m_frontCompressed, m_frontDecodedFullScreen, m_screenWidth);
        return m_frontDecodedFullScreen;
    }

    public Bitmap getFrontHalfScreen() {
        m_frontDecodedHalfScreen = getBitmap(m_frontCompressed, m_frontDecodedHalfScreen, m_screenWidth / 2);
        return m_frontDecodedHalfScreen;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Cached bitmaps are dropped only when the width actually changes, so reattaching at the
        // same width reuses them.
        if (metrics.widthPixels != m_screenWidth) {
            clearBitmaps();
            m_screenWidth = metrics.widthPixels;
        }
    }

    @Override
    public void onDestroy() {
        m_frontCompressed = null;
        m_backCompressed = null;
        clearBitmaps();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        m_screenWidth = -1;
        super.onDetach();
    }

    public void setCheckBack(byte[] data) {
        m_backCompressed = data;
        // Only the back caches are invalidated, which leaves any decoded front bitmaps usable.
        m_backDecodedFullScreen = null;
        m_backDecodedHalfScreen = null;
    }

    public void setCheckFront(byte[] data) {
        m_frontCompressed = data;
        m_frontDecodedFullScreen = null;
        m_frontDecodedHalfScreen = null;
    }
}
