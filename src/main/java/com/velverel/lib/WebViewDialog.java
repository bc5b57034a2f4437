/*
 * Shows a URL in a full-screen translucent dialog with a JavaScript-enabled WebView and a spinner
 * while pages load. The delegate is told closeWebView on load errors, SSL errors and user close.
 * checkRedirectUrl is asked at every page start, and a true answer closes the dialog without that
 * notice. When closable, the back key and the back and close buttons step through history or
 * close. Otherwise the button bar is hidden and scrolling is swallowed. onCreate must create the
 * spinner before setUpWebView starts loading, because the client's callbacks use it.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.tornevio.clashhero.R;

public class WebViewDialog extends Dialog {

	private String requestUrl;
	private WebViewDialogDelegate delegate;
	private WebView mWebView;
	private ProgressDialog mSpinner;
	private boolean closable;

	public interface WebViewDialogDelegate {
		void closeWebView();
		boolean checkRedirectUrl(String url);
	}

	public WebViewDialog(Context context, String url, WebViewDialogDelegate delegate, boolean closable) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		requestUrl = url;
		this.delegate = delegate;
		this.closable = closable;
	}

	private class CSWebViewClient extends WebViewClient {
		private WebViewDialogDelegate clientDelegate;

		private CSWebViewClient(WebViewDialogDelegate _delegate) {
			clientDelegate = _delegate;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The dialog is dismissed on the first load error, but the WebView is not stopped or
			// destroyed as it is in onClose.
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (clientDelegate != null) {
				clientDelegate.closeWebView();
			}
			dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Checked before the page loads, so a matching redirect URL is never shown; the dialog
			// closes, with its spinner and WebView as in onClose, without calling closeWebView.
			if (clientDelegate != null && clientDelegate.checkRedirectUrl(url)) {
				mSpinner.dismiss();
				view.stopLoading();
				view.destroy();
				mWebView = null;
				dismiss();
				return;
			}

			super.onPageStarted(view, url, favicon);
			// The spinner is shown on every page start, redirects included, and is hidden in
			// onPageFinished.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mSpinner.isShowing()) {
				mSpinner.dismiss();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling refuses the page with the bad certificate, and the dialog closes as it
			// does on a load error.
			handler.cancel();
			if (clientDelegate != null) {
				clientDelegate.closeWebView();
			}
			dismiss();
		}

	}

	private void onClose() {
		// The try keeps a failing spinner or WebView teardown from stopping the dismiss and the
		// delegate notice that follow.
		try {
			mSpinner.dismiss();
			if (mWebView != null) {
				mWebView.stopLoading();
				mWebView.destroy();
				mWebView = null;
			}
		} catch (Exception e) {}
		dismiss();
		if (delegate != null) {
			delegate.closeWebView();
		}
	}

	private void onBack() {
		// After a close has cleared the WebView, back presses do nothing.
		if (mWebView == null) {
			return;
		}
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			onClose();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		// The layout must provide webview, back, close and relayout ids, all looked up below.
		setContentView(R.layout.webview_fullscreen);

		mWebView = findViewById(R.id.webview);

		Button btnBack = findViewById(R.id.back);
		Button btnClose = findViewById(R.id.close);
		mWebView.setScrollContainer(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new CSWebViewClient(delegate));
		mWebView.loadUrl(requestUrl);
		if (closable) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			});
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClose();
				}
			});
		} else {
			findViewById(R.id.relayout).setVisibility(View.GONE);
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A press is reported as a click. Only move events are consumed, so taps still
					// reach the page while scrolling is blocked.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.performClick();
					}
					// swallow scrolling, let taps through
					return event.getAction() == MotionEvent.ACTION_MOVE;
				}
			});
		}
		mWebView.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must exist before setUpWebView calls loadUrl, since onPageStarted shows it.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		setCanceledOnTouchOutside(false);
		// Turning off cancel stops back from dismissing the dialog directly. Back is still
		// delivered to the key listener, which routes it to onBack.
		setCancelable(false);
		if (closable) {
			DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						onBack();
						return true;
					}
					return false;
				}
			};
			// The spinner gets the listener too, because it sits on top and receives back presses
			// while a page loads.
			mSpinner.setOnKeyListener(keyListener);
			setOnKeyListener(keyListener);
		} else {
			mSpinner.setCancelable(false);
			setCancelable(false);
		}
		// This must come before setContentView in setUpWebView to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setUpWebView();
	}

	/**
	 * This overload handles String arguments. It expects the current content view to contain a
	 * TextView with the Facebook library's title id.
	 */
	public void setTitle(String text) {
		((TextView) findViewById(com.facebook.R.id.title)).setText(text);
	}

}
