/*
 * Implements the downloader interface by passing both plain and ETag-conditional image requests
 * straight to AdBrowser, along with the caller's callback.
 */
package ixrivik;

import browser.AdBrowser;

import download.ImageCallbacks.ImageCallback;

public class ImageDownloadAgent implements IxriVik.ImageDownloader {
	@Override
	public void downloadImage(String urlToImage, final ImageCallback imageCallback) {
		AdBrowser.loadImage(null, urlToImage, imageCallback);
	}

	@Override
	public void downloadImageWithEtag(String urlToImage, String eTag, ImageCallback imageCallback) {
		AdBrowser.loadImageWithEtag(urlToImage, eTag, imageCallback);
	}
}
