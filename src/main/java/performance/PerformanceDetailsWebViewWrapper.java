/*
 * Hosts a performance-details web app inside the web_driven_layout_container FrameLayout. The
 * constructor inflates a WebView layout, or a fallback view, and registers a local broadcast
 * receiver that re-inflates and marks the subscription subscribed when the continue action
 * arrives. Once an inflation yields a WebView, a WebAppProcessor is created for it and all loading
 * and messaging go through that processor; while inflated is false those calls do nothing.
 * loadWebViewData checks the URL and either loads it or, with the debug feature on, shows an
 * editable URL dialog that loads when dismissed. cleanup unregisters the receiver and destroys the
 * processor, and readyListener receives the web app's reported height.
 */
package performance;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.melneno.IntegerCallback;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.WebHtmlUtil;

import utils.StringUtils;

import utils.CommonUtils2;

import control.AllowedFeatures;

import melneno.WebAppType;
import melneno.WebAppUrl;

public class PerformanceDetailsWebViewWrapper implements WebDrivenHost {

	/**
	 * Only set inside inflateLayout when a WebView was inflated, so activity() returns null until
	 * then even though the constructor received one.
	 */
	public Activity activity;
	public View contentView;
	public final WebAppType webAppType;
	public final int layoutResId;
	public WebDrivenSubscription subscription;
	public WebView webView;
	public View loadingSign;
	public TextView loadingText;
	public ProgressBar loadingProgress;
	public IntegerCallback readyListener;
	public WebAppProcessor webAppProcessor;
	/**
	 * Set to true by the first inflation that yields a WebView and never reset; every processor
	 * call is guarded by it.
	 */
	public boolean inflated;
	public LocalBroadcastManager broadcastManager;
	public BroadcastReceiver receiver;

	public PerformanceDetailsWebViewWrapper(View contentView, Activity activity, final WebAppType webAppType,
			final int layoutResId) {
		this.contentView = contentView;
		this.webAppType = webAppType;
		this.layoutResId = layoutResId;
		final FrameLayout container = (FrameLayout) contentView
				.findViewById(R.id.web_driven_layout_container);
		inflated = false;
		if (activity != null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					BaseSubscription subscription = subscription();
					if (subscription != null) {
						// Re-inflates with the constructor's activity and the same container, so
						// the broadcast swaps in a fresh WebView before the subscription is
						// flagged as subscribed.
						inflateLayout(activity, container);
						subscription.setSubscribed(true);
					}
				}
			};
			broadcastManager = LocalBroadcastManager.getInstance(activity);
			// Stays registered until cleanup unregisters it; skipping cleanup leaves this receiver
			// registered with the broadcast manager.
			broadcastManager.registerReceiver(receiver, new IntentFilter("atws.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
			inflateLayout(activity, container);
		} else {
			CommonUtils2.logErrorMessage("PerformanceDetailsWebViewWrapper can't inflate layout due activity is null");
		}
	}

	/**
	 * Stores the trimmed text as the reload URL; nothing is loaded here, since loading happens on
	 * dismissal.
	 */
	public static void saveUrl(WebAppUrl webAppUrl, EditText graphInput, DialogInterface dialog, int which) {
		webAppUrl.setReloadUrl(graphInput.getText().toString().trim());
	}

	/**
	 * Dismissal follows OK as well as cancel, so after OK the edited URL loads and after
	 * cancelling the unchanged URL loads.
	 */
	private void reloadOnDismiss(WebAppUrl webAppUrl, DialogInterface dialog) {
		loadWebApp(webAppUrl);
	}

	private void showUrlDialog(WebAppUrl webAppUrl) {
		if (activity != null) {
			EditText graphInput = new EditText(activity);
			graphInput.setText(webAppUrl.getReloadUrl());
			final PerformanceDetailsWebViewWrapper This = this;
			new AlertDialog.Builder(activity)
					.setView(graphInput)
					.setTitle("WebApp URL")
					.setMessage("This URL will be loaded into WebView")
					.setPositiveButton("OK", (dlg, which) -> saveUrl(webAppUrl, graphInput, dlg, which))
					.setOnDismissListener(dialog -> This.reloadOnDismiss(webAppUrl, dialog))
					.create()
					.show();
		}
	}

	@Override
	public Activity activity() {
		return activity;
	}

	@Override
	public View contentView() {
		return contentView;
	}

	/**
	 * A fallback inflation (first is false or null) still replaces the container's contents but
	 * keeps the existing webView, processor and loading views.
	 */
	public void inflateLayout(Activity activity, ViewGroup container) {
		Pair<Boolean, View> result = WebHtmlUtil.inflateWebViewOrFallback(activity.getLayoutInflater(),
				layoutResId, null, false, true, true);
		View rootView = result.second;
		// This local shadows the field; the field is only changed through this.inflated below.
		boolean inflated = CommonUtils2.booleanOrDefault(result.first, false);
		WebView oldWebView = null;
		if (inflated) {
			oldWebView = webView;
			if (webAppProcessor != null) {
				// The old processor is destroyed before a new one is bound to the new WebView.
				webAppProcessor.destroy();
			}
			this.inflated = true;
			webView = rootView.findViewById(R.id.tws_web_view);
			loadingSign = rootView.findViewById(R.id.loading_sign);
			loadingText = rootView.findViewById(R.id.loading_text);
			loadingProgress = rootView.findViewById(R.id.loading_progress);
			this.activity = activity;
			webAppProcessor = WebAppProcessor.newInstance(this);
			webAppProcessor.configureWebView(webView);
		}
		container.removeAllViews();
		container.addView(rootView);
		// The old WebView is destroyed only after the new root is in the container and only if it
		// is a different object.
		if (oldWebView != null && oldWebView != webView) {
			oldWebView.destroy();
		}
	}

	@Override
	public Resources getResources() {
		// Null until a WebView has been inflated.
		return inflated && webView != null ? webView.getResources() : null;
	}

	public final void loadWebApp(WebAppUrl webAppUrl) {
		if (inflated) {
			webAppProcessor.loadWebViewData(webAppUrl);
		}
	}

	public void cleanup() {
		if (broadcastManager != null && receiver != null) {
			broadcastManager.unregisterReceiver(receiver);
		}
		readyListener = null;
		if (inflated) {
			webAppProcessor.destroy();
		}
	}

	public void setSubscription(WebDrivenSubscription subscription) {
		this.subscription = subscription;
	}

	public void setReadyListener(IntegerCallback callback) {
		this.readyListener = callback;
	}

	@Override
	public void loadWebViewData(WebAppUrl webAppUrl) {
		if (!inflated) {
			return;
		}
		// A null URL or an empty reload URL is logged and ignored.
		if (webAppUrl == null || !StringUtils.isNotEmpty(webAppUrl.getReloadUrl())) {
			CommonUtils2.logErrorMessage(getClass().getSimpleName() + "PerformanceDetailsWebViewWrapper.loadWebViewData failed data is null ");
			return;
		}
		// lets the URL be edited before loading when the debug feature is on
		if (AllowedFeatures.DEBUG_WEBAPP_URL.isEnabled()) {
			if (activity != null) {
				PerformanceDetailsWebViewWrapper This = this;
				// The dialog is posted to the UI thread; without an activity the URL is neither
				// shown nor loaded.
				activity.runOnUiThread(() -> This.showUrlDialog(webAppUrl));
			}
		} else {
			loadWebApp(webAppUrl);
		}
	}

	@Override
	public boolean isWebViewZoomAllowed() {
		return false;
	}

	@Override
	public ProgressBar loadingProgressBar() {
		return this.loadingProgress;
	}

	@Override
	public View loadingSign() {
		return this.loadingSign;
	}

	@Override
	public TextView loadingText() {
		return this.loadingText;
	}

	@Override
	public void onWebappReady(String url, Integer heightPx) {
		if (readyListener != null) {
			readyListener.onResult(heightPx);
		}
	}

	@Override
	public boolean pageLoaded() {
		// False until a processor exists, then whatever the processor reports.
		return webAppProcessor != null ? webAppProcessor.isReady() : false;
	}

	@Override
	public WebView renewWebView() {
		// A replacement is taken from contentView only when a WebView already existed; otherwise
		// the field stays null.
		webView = webView == null ? null : WebHtmlUtil.replaceWebView(contentView);
		if (inflated && webView != null) {
			if (webAppProcessor != null) {
				// The new WebView needs the processor's configuration again, which only happens
				// when inflated and a processor exists.
				webAppProcessor.configureWebView(webView);
			} else {
				CommonUtils2.logErrorMessage(".renewWebView can not setup webView. m_webAppProcessor is null");
			}
		}
		return webView;
	}

	@Override
	public void sendHandshakeIfNeeded() {
		// Dereferences subscription, so setSubscription must have been called first.
		subscription.startHandshake();
	}

	@Override
	public void sendHttpResponseToWebApp(String response) {
		if (inflated) {
			webAppProcessor.sendHttpResponseToWebApp(response);
		}
	}

	@Override
	public void sendToWebApp(String data) {
		if (inflated) {
			webAppProcessor.sendToWebApp(data);
		}
	}

	@Override
	public WebDrivenSubscription subscription() {
		return subscription;
	}

	@Override
	public WebAppProcessor webAppProcessor() {
		return webAppProcessor;
	}

	@Override
	public WebView webView() {
		return webView;
	}

	@Override
	public WebAppType webappType() {
		return this.webAppType;
	}
}
