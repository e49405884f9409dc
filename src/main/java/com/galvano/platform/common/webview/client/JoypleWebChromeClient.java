/*
 * Connects a WebView's window and file-chooser events to the host Activity. When a page opens a
 * new window, a full-size child WebView is created, added inside the main WebView and handed back
 * through the WebView's transport message. When a page asks for a file, an image picker is
 * launched through ActivityResultHelper. Both the legacy openFileChooser overloads and
 * onShowFileChooser pass the picker result to startFileUpload, which answers whichever callback
 * was supplied.
 */
package com.galvano.platform.common.webview.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleWebChromeClient extends WebChromeClient {
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebChromeClient.class);
	private Activity mActivity;
	private WebView mMainWebView;
	/**
	 * Holds only the most recently created popup; each onCreateWindow overwrites it, while closing
	 * uses the window passed to the popup's own chrome client.
	 */
	private WebView mWebViewPop;
	
	public JoypleWebChromeClient(Activity activity, WebView mainWebView) {
		mActivity = activity;
		mMainWebView = mainWebView;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// The popup enables JavaScript, window opening and DOM storage so that pages needing these
		// still work when they open in a separate window.
		mWebViewPop = new WebView(view.getContext());
		mWebViewPop.getSettings().setJavaScriptEnabled(true);
		mWebViewPop.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebViewPop.getSettings().setSupportMultipleWindows(true);
		mWebViewPop.getSettings().setDomStorageEnabled(true);
		// A separate chrome client handles window.close() from inside the popup by detaching it
		// from the main WebView and destroying it; this class's onCloseWindow is not involved.
		mWebViewPop.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				mMainWebView.removeView(window);
				window.destroy();
			}
		});
		mWebViewPop.setWebViewClient(new JoypleWebClient(mActivity, null));

		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mWebViewPop.setLayoutParams(params);
		// Because it uses MATCH_PARENT and is a child of the main WebView, the popup covers the
		// main page until it closes.
		mMainWebView.addView(mWebViewPop);

		// Hand the popup WebView back to the page that requested the new window
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(mWebViewPop);
		// The message must be sent before the new window can load anything; returning true tells
		// WebView that a window was created.
		resultMsg.sendToTarget();

		JoypleLogger.d(TAG + "onCreateWindow Test !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		return true;
	}

	@Override
	public void onCloseWindow(WebView window) {
		JoypleLogger.d(TAG + "onCloseWindow Test !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		super.onCloseWindow(window);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return super.onJsConfirm(view, url, message, result);
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType,
			String capture) {
		openFileChooser(uploadFile);
	}

	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
		openFileChooser(uploadFile);
	}

	/**
	 * Every legacy overload ends here, so acceptType and capture are ignored and the picker always
	 * filters for images.
	 */
	public void openFileChooser(final ValueCallback<Uri> fileUploadMessage) {

		// This is the same request code that onShowFileChooser uses.
		final int JOYPLE_PR_FILECHOOSER = 15003;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");

		ActivityResultHelper.startActivityForResult(mActivity, JOYPLE_PR_FILECHOOSER, Intent.createChooser(intent, "Galvano"), new ActivityResultHelper.ActivityResultListener() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				startFileUpload(resultCode, data, fileUploadMessage, null);
			}
		});
	}

	@Override
	public boolean onShowFileChooser(WebView view,
			final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		final int JOYPLE_PR_FILECHOOSER = 15003;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");

		ActivityResultHelper.startActivityForResult(mActivity, JOYPLE_PR_FILECHOOSER, Intent.createChooser(intent, "Galvano"), new ActivityResultHelper.ActivityResultListener() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				startFileUpload(resultCode, data, null, filePathCallback);
			}
		});
		// Returning true means this class now owns filePathCallback; startFileUpload answers it
		// once the picker returns.
		return true;
	}

	/**
	 * Exactly one of the two callbacks is expected to be non-null, and the legacy callback takes
	 * priority if both are given. For example, on RESULT_CANCELED the legacy callback receives
	 * null and the array callback also receives null, not an empty array.
	 */
	private void startFileUpload(int resultCode, Intent data, ValueCallback<Uri> fileUploadMessage, ValueCallback<Uri[]> fileUploadMessageWithLollipop) {
		Uri result = null;
		if (fileUploadMessage != null) {
			// 업로드하려는 파일의 uri
			if (data != null && resultCode == Activity.RESULT_OK)
				result = data.getData();
			fileUploadMessage.onReceiveValue(result);
		} else if (fileUploadMessageWithLollipop != null) {
			if (data != null && resultCode == Activity.RESULT_OK)
				result = data.getData();
			fileUploadMessageWithLollipop.onReceiveValue(result != null ? new Uri[]{result} : null);
		}
	}
}
