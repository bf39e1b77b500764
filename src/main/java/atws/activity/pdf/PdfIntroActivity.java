/*
 * Shows an intro slideshow of images in a swiper, with a page indicator and a Done button that
 * finishes the screen. After onCreateGuarded, a runnable posted on the Done view loads the images
 * starting at the saved page or at 0 and updates the indicator. Every image update or swipe
 * schedules updateGaps() 300 ms later. updateGaps() measures the displayed image's on-screen size
 * from its matrix and places the Done button, the indicator and the previous and next touch areas
 * relative to that image. Navigation calls are forwarded to the base class's swiper.
 */
package atws.activity.pdf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import atws.activity.image.BaseAdImageActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import app.platform.SubscriptionManager;

import app.resources.AndroidResources;

import control.Control;

import app.ui.AppUiUtil;

import calvetia.PdfIntroSubscription;

import indicator.PageIndicator;

import utils.CommonUtils2;

public class PdfIntroActivity extends BaseAdImageActivity<PdfIntroSubscription> implements PageIndicator.PageListener {

    private PageIndicator m_pageIndicator;
    private View m_done;

    /**
     * The key and the created subscription both use pdfIntroKey, so a located subscription and a
     * new one share the same key.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.pdfIntroKey;
    }

    @Override
    public PdfIntroSubscription createSubscription() {
        return new PdfIntroSubscription(SubscriptionManager.pdfIntroKey);
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setDarkTheme();
        setFullscreen();

        // FLAG_FULLSCREEN hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(BaseUIUtil.createFrameLayout(this, R.layout.pdf_intro, BaseUIUtil.isTablet()));
        setupSwiper();

        m_done = findViewById(R.id.done);
        m_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Image loading is queued on the Done view's message queue instead of running inline
        // inside onCreateGuarded.
        m_done.post(new Runnable() {
            @Override
            public void run() {
                // The start page is the saved page number, or the first page on a fresh start.
                populateImages(savedInstanceState != null
                        ? savedInstanceState.getInt("atws.activity.image.aboutPageNumber")
                        : 0);
                updatePageIndicator();
                updateGapsLater();
            }
        });
        // The field is assigned after the post above; the posted runnable calls
        // updatePageIndicator only later, when the field is set.
        m_pageIndicator = new PageIndicator(this, this) {
            @Override
            public int getGap() {
                return AndroidResources.getDimensionPixels(R.dimen.pdf_intro_pages_indicator_gap);
            }

            @Override
            public int getDrawableRes(boolean isSelected) {
                return isSelected ? R.drawable.pdf_page_circle_selected : R.drawable.pdf_page_circle;
            }
        };
    }

    @Override
    public void showNextPage() {
        m_swiper.showNextPage();
    }

    @Override
    public void showPrevPage() {
        m_swiper.showPreviousPage();
    }

    @Override
    public void gotoPage(int page) {
        m_swiper.goToPage(page);
    }

    @Override
    public Rect getImageSize(DisplayMetrics metrics) {
        // The image size is the swiper's bounds; the display metrics argument is not used.
        return m_swiper.getBounds();
    }

    @Override
    public void updatePageIndicator() {
        m_pageIndicator.updateIndicator(getCurrentPageIndex(), getPageCount());
    }

    @Override
    public void onImagesUpdatedInt() {
        super.onImagesUpdatedInt();
        updateGapsLater();
    }

    @Override
    public void onAfterSwiperChange() {
        super.onAfterSwiperChange();
        updateGapsLater();
    }

    @Override
    public ImageView.ScaleType calcScaleType(final int width, final int height, int size1, int size2) {
        // FIT_CENTER is always returned, whatever the sizes; updateGaps relies on the image being
        // centered.
        return ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * Each call queues its own delayed run, so several quick swipes cause several updateGaps
     * calls.
     */
    private void updateGapsLater() {
        m_done.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateGaps();
            }
        }, 300);
    }

    /**
     * Only an ImageView child is measured; other children leave the layout unchanged.
     */
    private void updateGaps() {
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.swipe_ads);
        int currentChildIdx = viewFlipper.getDisplayedChild();
        CommonUtils2.logDebug("updateGaps() viewFlipper size = " + viewFlipper.getWidth() + "x" + viewFlipper.getHeight() + "; displayedChild=" + currentChildIdx);
        View currentChild = viewFlipper.getChildAt(currentChildIdx);
        if (currentChild != null && currentChild instanceof ImageView) {
            CommonUtils2.logDebug(" child[0] size = " + currentChild.getWidth() + "x" + currentChild.getHeight() + "; child=" + currentChild);
            final ImageView imageView = (ImageView) currentChild;
            Matrix matrix = imageView.getImageMatrix();
            CommonUtils2.logDebug("  imageMatrix=" + matrix);

            final DisplayMetrics metrics = AppUiUtil.getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            final Drawable drawable = imageView.getDrawable();
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            CommonUtils2.logDebug("   drawable[" + width + "x" + height + "]");
            // The drawable's intrinsic rectangle is mapped through the image matrix, which gives
            // its scaled on-screen size.
            RectF rect = new RectF(0, 0, width, height);
            matrix.mapRect(rect);
            CommonUtils2.logDebug("     rect transformed=" + rect);
            float scaledWidth = rect.width();
            float scaledHeight = rect.height();
            CommonUtils2.logDebug("      scaled[" + scaledWidth + "x" + scaledHeight + "]");

            // The leftover space is measured against the full display metrics, not against the
            // flipper's own size.
            int spaceWidth = (int) (screenWidth - scaledWidth);
            int spaceHeight = (int) (screenHeight - scaledHeight);
            CommonUtils2.logDebug("       exthaWidth=" + spaceWidth + "; exthaHeight=" + spaceHeight);
            // Margins change only when the image fits on both axes. For example, a 1080x1920
            // screen with a 900x1600 image gives spaces of 180 and 320, xGap = 90 + 60 = 150 and
            // yGap = 160 + 106 = 266.
            if (spaceWidth >= 0 && spaceHeight >= 0) {
                int rightOffset = spaceWidth / 2;
                int xGap = (int) (rightOffset + scaledWidth / 15f);
                int yGap = (int) (spaceHeight / 2 + scaledHeight / 15f);
                CommonUtils2.logDebug("        xGap=" + xGap + "; yGap=" + yGap);

                View done = findViewById(R.id.done);
                ViewGroup.MarginLayoutParams doneParams = (ViewGroup.MarginLayoutParams) done.getLayoutParams();
                // Done is inset from the right and bottom edges, and the indicator from the left,
                // by the image's side gap plus one fifteenth of its scaled size.
                doneParams.setMargins(0, 0, xGap, yGap);
                done.requestLayout();

                View indicator = findViewById(R.id.page_indicator);
                ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
                indicatorParams.setMargins(xGap, 0, 0, 0);
                indicator.requestLayout();

                // In the example above, each previous and next area becomes 300 px wide and 533 px
                // tall.
                final int nextPrevWidth = (int) (2f * xGap);
                final int nextPrevHeight = (int) (scaledHeight / 3f);
                CommonUtils2.logDebug("        nextPrevWidth=" + nextPrevWidth + "; nextPrevHeight=" + nextPrevHeight);
                updateNextPrevSize(R.id.prev_page, nextPrevWidth, nextPrevHeight);
                updateNextPrevSize(R.id.next_page, nextPrevWidth, nextPrevHeight);
            }
        }
    }

    /**
     * The view must have MarginLayoutParams; its size is set explicitly and a new layout pass is
     * requested.
     */
    private void updateNextPrevSize(int id, int width, int height) {
        View view = findViewById(id);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.requestLayout();
    }
}
