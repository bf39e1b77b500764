/*
 * Adapts a logo request to the ImageDownloader interface. The request is handed to the SSO
 * parameters manager, and a successful bitmap is re-encoded as PNG and reported with the content
 * type image/png.
 */
package ixrivik;

import android.graphics.Bitmap;

import download.ImageCallbacks.ImageCallback;

import app.sso.CompanyLogoRequest;

import app.navigation.AppPlatformHolder;

import java.io.ByteArrayOutputStream;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Callback;

import static utils.CommonUtils2.logErrorMessage;
import static utils.CommonUtils2.logMessage;

public class SsoLogoDownloadAgent implements IxriVik.ImageDownloader {
	@Override
	public void downloadImage(String urlToImage, final ImageCallback imageCallback) {
		final CompanyLogoRequest ssoParamsRequest = new CompanyLogoRequest(urlToImage, new Callback<Bitmap>() {
			@Override
			public void onError(String error) {
				// On error the callback is never called, so the URL stays marked as loading in
				// IxriVik.
				logErrorMessage("SSOAuthDownloadAgent: Company Logo image request failed. Reason: " + error);
			}

			@Override
			public void onSuccess(Bitmap image) {
				logMessage("SSOAuthDownloadAgent: Company Logo image request successful. Result: " + image);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 100 does not change the output.
				image.compress(Bitmap.CompressFormat.PNG, 100,
				               byteArrayOutputStream);
				// The reported ETag is the decimal string of the bitmap's hashCode, not a value
				// from a server header, so it varies with each bitmap object.
				imageCallback.onDownloaded(byteArrayOutputStream.toByteArray(), "image/png",
				                                         Integer.toString(image.hashCode()));
			}
		});
		RestWebAppSsoParamsMgr.requestSsoParams(AppPlatformHolder.getApplicationHolder().getApplication(),
		                                        RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoParamsRequest);
	}

	@Override public void downloadImageWithEtag(String urlToImage, String eTag, ImageCallback imageCallback) {}
}
