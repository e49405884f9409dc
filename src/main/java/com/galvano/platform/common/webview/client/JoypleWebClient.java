/*
 * Routes every URL the WebView meets into one of three paths by scheme and host. An http or https
 * URL on a service domain, as judged by JoypleUtil.isServiceDomain, loads inside the WebView. Any
 * other http URL is handed to an external viewer through ACTION_VIEW. Every other scheme is
 * launched as an app intent, or as a store page for market links. Page start, page finish and
 * error callbacks are passed on to an optional WebEventListener, except when a page start is for
 * an outer web link.
 */
package com.galvano.platform.common.webview.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.net.URISyntaxException;

@SuppressWarnings(value = "deprecation")
public class JoypleWebClient extends WebViewClient
{
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebClient.class);
	/**
	 * Prefix that sends a URL down the store-link branch of startAppIntent instead of the
	 * intent-URI branch.
	 */
	private static final String MARKET_LINK = "market://";
	
	/**
	 * Used to launch every external intent, so it must be non-null whenever an outer web link or
	 * app link arrives.
	 */
	private Activity mActivity;
	/**
	 * May be null; every forward checks it first.
	 */
	private WebEventListener mWebEventListener;
	
	public interface WebEventListener
	{
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);
		public void onPageStarted(WebView view, String url, Bitmap favicon);
		public void onPageFinished(WebView view, String url);
	}
	
	public JoypleWebClient(Activity activity, WebEventListener listener)
	{
		super();
		this.mActivity = activity;
		this.mWebEventListener = listener;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		JoypleLogger.d(TAG + "onPageStarted");
        // WebView paused 상태 해지
        view.resumeTimers();
        
        // 웹링크와 앱링크 구분
        if (getLinkType(url) == LinkType.OUTER_WEB_LINK)
        {
        	// An outer web link that still reaches page start is halted so the WebView keeps its
        	// current page. It is then opened externally with startActivityForResult, and the
        	// listener is not told about it.
        	view.stopLoading();
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	mActivity.startActivityForResult(intent, 15019);
        } 
        else 
        {
        	// Events
        	if(mWebEventListener != null)
        	{
        		mWebEventListener.onPageStarted(view, url, favicon);
        	}
        }
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		JoypleLogger.d(TAG + "onPageFinished");
		
		// Events
		if(mWebEventListener != null)
		{
			mWebEventListener.onPageFinished(view, url);
		}
		
		// The listener hears about the finished page before the base class does.
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// The base handler runs first and the listener second; the same order is used in both
		// error overloads and the HTTP error callback.
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		// Events
		if(mWebEventListener != null)
		{
			mWebEventListener.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(view, request, error);

		// Events
		if (mWebEventListener != null) {
			mWebEventListener.onReceivedError(view, request, error);
		}
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		JoypleLogger.d(TAG + "onReceivedHttpError");
		
		super.onReceivedHttpError(view, request, errorResponse);
		
		// Events
		if(mWebEventListener != null)
		{
			mWebEventListener.onReceivedHttpError(view, request, errorResponse);
		}
	}

	/**
	 * Returning false lets the WebView load the URL itself; returning true means the URL was
	 * handed off or dropped. For example, an intent: URL falls to the APP branch and is never
	 * loaded in the view.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// 웹링크와 앱링크 구분
		LinkType linkType = getLinkType(url);
		if(linkType == LinkType.INNER_WEB_LINK)
		{
			return false;
		}
		else if(linkType == LinkType.OUTER_WEB_LINK)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mActivity.startActivity(intent);
		}
		else
		{
			startAppIntent(mActivity, url);
		}
		
		return true;
	}
	
	enum LinkType
	{
		INNER_WEB_LINK,
		OUTER_WEB_LINK,
		APP
	}
	
	/**
	 * Starts from APP and upgrades only http-prefixed URLs, so any unknown scheme is treated as an
	 * app link.
	 */
	private LinkType getLinkType(String url)
	{
		LinkType linkType = LinkType.APP;
		if(isWebLink(url))
		{	
			if(JoypleUtil.isServiceDomain(url))
			{
				linkType = LinkType.INNER_WEB_LINK;
			}
			else
			{
				linkType = LinkType.OUTER_WEB_LINK;
			}
		}
		
		return linkType;
	}
	
	private boolean isWebLink(String _url)
	{
		// The plain prefix test also matches https, but it is case-sensitive, so an uppercase
		// scheme is classed as an app link.
		return _url.startsWith("http");
	}
	
	private void startAppIntent(Activity activity, String _url)
	{
		// market://
		if(_url.startsWith(MARKET_LINK))
		{
			// Only the id query parameter is kept; the store URI is rebuilt as details?id=<id>. If
			// id is absent or empty, nothing is launched.
			final String appPackageName = Uri.parse(_url).getQueryParameter("id");
			if (appPackageName != null && !appPackageName.isEmpty())
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appPackageName)));
			}
		}
		else 
		{
			Intent intent = null;
			
			try 
			{
				// URI_INTENT_SCHEME parses an intent: URI into its action, package, extras and
				// other parts, rather than treating the text as plain data.
				intent = Intent.parseUri(_url, Intent.URI_INTENT_SCHEME);
				if (intent != null)
				{
					// The intent must match a browsable activity and may not name an exact
					// component or selector. Its URI-permission grant flags are cleared, so the
					// page cannot hand out read or write access to content URIs.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
					activity.startActivity(intent);
				}
			}
			catch (URISyntaxException e)
			{

			}
			catch (ActivityNotFoundException e)
			{
				// When no activity can handle the intent, the fallback opens the store page for
				// the intent's package; with no package, nothing is shown.
				final String appPackageName = intent.getPackage();
				if (appPackageName != null && !appPackageName.isEmpty())
				{
					activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appPackageName)));
				}
			}
		}
	}
}
