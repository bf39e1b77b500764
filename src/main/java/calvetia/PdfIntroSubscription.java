package calvetia;

import atws.activity.pdf.PdfIntroActivity;

import app.subscriptions.ImageSubscription;

import browser.AdBrowser;

public class PdfIntroSubscription extends ImageSubscription<PdfIntroActivity> {
    public PdfIntroSubscription(SubscriptionKey key) {
        super(key);
    }

    /**
     * Identifies this subscription's images as the PDF_INTRO type.
     */
    @Override
    public AdBrowser getImageType() {
        return AdBrowser.PDF_INTRO;
    }
}
