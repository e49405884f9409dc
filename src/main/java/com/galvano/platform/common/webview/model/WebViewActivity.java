/*
 * Loads mUrl in a WebView that supports multiple windows, sending the "joyple_webview_parameter"
 * bundle as a POST body or as a GET query string. The choice depends on the
 * "joyple_webview_http_method" setting, and GET requests carry the extra headers from
 * "joyple_webview_headers".
 */
package com.galvano.platform.common.webview.model;

import android.net.Uri;
import android.os.Bundle;

import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.webview.WebViewBaseActivity;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends WebViewBaseActivity
{
	/**
	 * It must be set before startWebView, because getWebViewData adds the leading ? only when this
	 * is false.
	 */
	private Boolean mIsPostMethod = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(isFinishing()) return;
		
		super.init();

		if (mWebViewInfo != null)
		{
			mIsPostMethod = mWebViewInfo.getString("joyple_webview_http_method", "").equals(HttpMethod.POST.name());
		}

		startWebView();
	}
	
	private void startWebView()
	{
		String data = getWebViewData();
		mWebSettings.setSupportMultipleWindows(true);

		if (mIsPostMethod)
		{
			if (!data.isEmpty())
			{
				// Drops the trailing &, so a={"1"} posts a=1.
				data = data.substring(0, data.length()-1);
			}

			mWebView.postUrl(this.mUrl, data.getBytes());
		}
		else
		{
			String url = mUrl;
			if (mWebViewInfo.getBundle("joyple_webview_parameter") != null
					&& !data.isEmpty())
			{
				// For GET the data starts with ?, so a="x y" appends ?a=x%20y to mUrl, because
				// Uri.encode writes a space as %20.
				url += data.substring(0, data.length() - 1);
			}

			mWebView.loadUrl(url, getHeader());
		}
	}
	
	private String getWebViewData()
	{
		StringBuilder data = new StringBuilder();
		Bundle params = mWebViewInfo.getBundle("joyple_webview_parameter");
		if (params != null)
		{
			if (!mIsPostMethod)
			{
				data.append("?");
			}

			for (String key : params.keySet())
			{
				data.append(key);
				data.append("=");
				data.append(Uri.encode(params.getString(key)));
				data.append("&");
			}
		}

		return data.toString();
	}

	private Map<String, String> getHeader()
	{
		Map<String, String> headers = new HashMap<String, String>();
		Bundle params = mWebViewInfo.getBundle("joyple_webview_headers");
		if (params != null)
		{
			for (String key : params.keySet())
			{
				headers.put(key, params.getString(key));
			}
		}

		return headers;
	}
}
