package atws.activity.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.PageFlipper;

import app.subscriptions.ImageSubscription;
import app.ui.AppUiUtil;

import java.util.List;

/**
 * Base of the screens that page through the images of one image type (about, intro pages) in the
 * swipe_ads flipper.
 */
public abstract class BaseAdImageActivity<T extends ImageSubscription<?>> extends BaseActivity<T> implements PageFlipper.PageFlipListener {
    private static final String PAGE_NUMBER = "atws.activity.image.aboutPageNumber";

    protected PageFlipper m_swiper;
    private T m_subscription;

    public abstract T createSubscription();

    /**
     * Shows the current page among the pages; a screen without a page indicator keeps this default.
     */
    public void updatePageIndicator() {
    }

    @Override
    public T getSubscription() {
        if (m_subscription == null) {
            T subscription = locateSubscription();
            m_subscription = subscription != null ? subscription : createSubscription();
        }
        return m_subscription;
    }

    /**
     * Locates the images' subscription, or makes it, before the screen builds its views.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getSubscription();
    }

    public void setupSwiper() {
        m_swiper = new PageFlipper(this, R.id.swipe_ads, this);
    }

    /**
     * Rebuilds the pages from the images of the subscription's type and shows the given page (the
     * last one when there are fewer).
     */
    public void populateImages(int pageIndex) {
        m_swiper.removeAllPages();
        Rect size = getImageSize(AppUiUtil.getDisplayMetrics());
        List<byte[]> images = getSubscription().getImageType().images();
        for (byte[] bytes : images) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(calcScaleType(size.width(), size.height(), bitmap.getWidth(), bitmap.getHeight()));
                imageView.setImageBitmap(bitmap);
                m_swiper.addPage(imageView);
            }
        }
        if (m_swiper.getPageCount() > 0) {
            m_swiper.showPage(Math.min(pageIndex, m_swiper.getPageCount() - 1), true);
        }
    }

    /**
     * The area the images are shown in: the whole screen.
     */
    public Rect getImageSize(DisplayMetrics metrics) {
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * An image larger than the area (width x height) is fitted into it; a smaller one is centred
     * at its own size (size1 x size2).
     */
    public ImageView.ScaleType calcScaleType(int width, int height, int size1, int size2) {
        return size1 > width || size2 > height ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER;
    }

    public int getCurrentPageIndex() {
        return m_swiper.getDisplayedIndex();
    }

    public int getPageCount() {
        return m_swiper.getPageCount();
    }

    /**
     * New images of the type arrived: the pages are rebuilt at the current page.
     */
    public void onImagesUpdated() {
        populateImages(getCurrentPageIndex());
        onImagesUpdatedInt();
    }

    public void onImagesUpdatedInt() {
        updatePageIndicator();
    }

    public void onAfterSwiperChange() {
        updatePageIndicator();
    }

    /**
     * Sent before the flipper changes page.
     */
    @Override
    public void onNextPage() {
    }

    /**
     * Sent after the flipper changed page.
     */
    @Override
    public void onPreviousPage() {
        onAfterSwiperChange();
    }

    @Override
    public void onAnimationEnd() {
        updatePageIndicator();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        if (m_swiper != null) {
            outState.putInt(PAGE_NUMBER, getCurrentPageIndex());
        }
    }
}
