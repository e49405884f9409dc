/*
 * Shows a web page by POSTing form-encoded parameters from the "parmas" bundle of mWebViewInfo to
 * mUrl, using wide viewport layout. onCreate stops early if the base class has already started
 * finishing.
 */
package com.galvano.platform.common.webview.model;

import android.os.Bundle;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.webview.WebViewBaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MarketWebViewActivity extends WebViewBaseActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(isFinishing()) return;
		
		super.init();
		startWebView();
	}
	
	private void startWebView()
	{
		JoypleLogger.d(WebViewActivity.TAG + "webMarket post Data : " + getWebViewData());
		
		showProgressWithWebMarket();
		
		mWebSettings.setUseWideViewPort(true);		
		mWebView.postUrl(mUrl, getWebViewData().getBytes());
	}
	
	private String getWebViewData()
	{
		String returnString = "";
		try 
		{
			Bundle data = mWebViewInfo.getBundle("parmas");
			if(data != null)
			{
				StringBuilder sb = new StringBuilder();
				for(String key : data.keySet())
				{
					// Each value is URL-encoded as UTF-8 and pairs follow the Bundle's key order.
					// For example, a="x y" and b="1" give a=x+y&b=1& before the trailing & is cut.
					sb.append(key).append("=").append(URLEncoder.encode(data.getString(key),"UTF-8")).append("&");
				}
				
				// 마지막 "&" 제거
				if(sb.length() > 0)
				{
					returnString = sb.substring(0, sb.length()-1);
				}
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		return returnString;
	}
}
