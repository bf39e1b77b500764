/*
 * Fetches a company logo over an SSO-authenticated request and hands it to the caller as a Bitmap.
 * The response listener reads the binary stream, decodes it to a bitmap and re-encodes it as a
 * Base64 PNG string. applySsoParameters decodes the Base64 text found in the response data back
 * into a bitmap and calls the delegate's onSuccess, or onError when decoding fails. The caller's
 * callback is wrapped in a DelegatingCallback so that cancelling the request can detach it.
 */
package app.sso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.remote.ResponseData;
import app.remote.ResponseListener;
import app.ssorequest.HttpRequestExecutorProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import utils.Callback;
import utils.CommonUtils2;

public class CompanyLogoRequest extends SsoRequest<Bitmap> {

    public CompanyLogoRequest(String url, Callback<Bitmap> bitmapCallback) {
        // The wrapper is required because SsoRequest.cancel casts the callback to
        // DelegatingCallback to clear it.
        super("CompanyLogoImageRequest", url, null, null, new DelegatingCallback<Bitmap>(
                bitmapCallback), HttpRequestExecutorProvider.RequestType.COMPANY_LOGO);
    }

    @Override
    public ResponseListener createRequest(Callback<Bitmap> callback) {

        return new SsoAuthCallback<Bitmap>("CompanyLogoMetadataSSOCallback", callback, CompanyLogoRequest.this) {
            // Encodes the received image as a Base64 PNG string
            @Override
            public String readStream(InputStream stream) {
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                String result;
                if (bmp != null) {
                    ByteArrayOutputStream bRet = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality argument for this format.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, bRet);
                    result = Base64.encodeToString(bRet.toByteArray(), Base64.DEFAULT);
                } else {
                    CommonUtils2.logErrorMessage("CompanyLogoImageSSOCallback: cannot encode bitmap image, InputStream=" + stream);
                    // An undecodable stream yields an empty string instead of null.
                    result = "";
                }

                return result;
            }

            @Override
            public boolean isBinaryResponse() {
                return true;
            }

            @Override
            public void applySsoParameters(ResponseData response) {
                // Calling super first unregisters the SSO listener whether the decoding below
                // succeeds or fails.
                super.applySsoParameters(response);
                String imageInBase64 = response.getResponseData();
                try {
                    byte[] imageBytes = Base64.decode(imageInBase64, Base64.DEFAULT);

                    Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (image != null) {
                        delegate.onSuccess(image);
                    } else {
                        delegate.onError("CompanyLogoImageSSOCallback: Service response error, bitmap is null. Service response: " + imageInBase64);
                    }
                } catch (Exception e) {
                    // Base64.decode throws IllegalArgumentException on malformed input; it is
                    // caught here and reported to the delegate through onError.
                    CommonUtils2.logErrorWithCause(e.getMessage(), e);
                    delegate.onError("CompanyLogoImageSSOCallback: Service response (" + imageInBase64 + ") processing error: " + e.getMessage());
                }
            }
        };
    }
}
