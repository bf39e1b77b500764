package atws.activity.lorvavia.debitcard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import atws.app.R;

import app.resources.AndroidResources;

/**
 * Retained fragment without a view that keeps the card images, so they are drawn once and
 * survive activity recreation.
 */
public class BitmapFragment extends Fragment {
    private Bitmap m_cardEnabled;
    private Bitmap m_cardDisabled;

    public Bitmap getCardEnabled() {
        if (m_cardEnabled == null) {
            Drawable card = AndroidResources.getDrawable(R.drawable.ic_debit_card);
            m_cardEnabled = Bitmap.createBitmap(card.getIntrinsicWidth(), card.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(m_cardEnabled);
            card.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            card.draw(canvas);
        }
        return m_cardEnabled;
    }

    /**
     * The enabled image in grey scale.
     */
    public Bitmap getCardDisabled() {
        if (m_cardDisabled == null) {
            Bitmap enabled = getCardEnabled();
            m_cardDisabled = Bitmap.createBitmap(enabled.getWidth(), enabled.getHeight(), Bitmap.Config.ARGB_8888);
            ColorMatrix greyScale = new ColorMatrix();
            greyScale.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(greyScale));
            new Canvas(m_cardDisabled).drawBitmap(enabled, 0, 0, paint);
        }
        return m_cardDisabled;
    }
}
