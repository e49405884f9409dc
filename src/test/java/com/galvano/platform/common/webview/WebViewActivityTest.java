/*
 * Robolectric tests for WebViewActivity and MarketWebViewActivity, configured through intent
 * extras for the URL, title, HTTP method, and parameter and header bundles. start() launches an
 * activity with those extras. The tests then read the WebView shadow for the loaded URL, headers
 * or POST body. They drive the page's "JoypleData" JavaScript bridge through js(), or call the
 * installed WebViewClient and WebChromeClient directly to check link routing and file picking.
 * Outcomes are read from the activity's finishing state, result code and result intent.
 */
package com.galvano.platform.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvano.platform.TestSupport;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.webview.model.MarketWebViewActivity;
import com.galvano.platform.common.webview.model.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.PostRecordingWebView.class)
public class WebViewActivityTest {

    /** Robolectric's WebView shadow does not record postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * The last arguments passed to WebView.postUrl; both stay null if the page was loaded by
         * GET.
         */
        String postUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postUrl = url;
            postData = data;
        }
    }

    private Activity mGame;
    private String mServer;

    @Before
    public void setUp() throws Exception {
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.startSdk(mGame);
        // The fake server's base URL acts as the service domain: links under it stay in the
        // WebView.
        mServer = PlatformServer.url();
    }

    /**
     * Copies the extras into an explicit intent and runs the activity through create, start and
     * resume before returning it.
     */
    private <T extends WebViewBaseActivity> T start(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(mGame, cls).putExtras(extras);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(JR.id("joyple_webview_content"));
    }

    /**
     * Fetches the object registered as "JoypleData" and calls joypleResponse directly, as page
     * script would. Idling afterwards runs any UI work the bridge posted before the test asserts
     * on it.
     */
    private static void js(Activity activity, String json) {
        WebViewBaseActivity.JoypleAndroidBridge bridge = (WebViewBaseActivity.JoypleAndroidBridge)
                shadowOf(webView(activity)).getJavascriptInterface("JoypleData");
        bridge.joypleResponse(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getLoadsUrlWithParametersAndHeadersAndBridgeActionsChangeTheScreen() {
        Bundle params = new Bundle();
        // The space and the ampersand must both be percent-encoded in the query: "Kim & Lee"
        // becomes Kim%20%26%20Lee, so the & is not read as a separator.
        params.putString("name", "Kim & Lee");
        Bundle headers = new Bundle();
        headers.putString("X-Game", "42");
        Bundle extras = new Bundle();
        extras.putString("joyple_webview_url", mServer + "/notice");
        extras.putString("joyple_webview_title", "Notice");
        extras.putBoolean("joyple_webview_enable_exit_buttion", true);
        extras.putBundle("joyple_webview_parameter", params);
        extras.putBundle("joyple_webview_headers", headers);
        WebViewActivity activity = start(WebViewActivity.class, extras);

        ShadowWebView web = shadowOf(webView(activity));
        assertEquals(mServer + "/notice?name=Kim%20%26%20Lee", web.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(activity).getSettings().getMixedContentMode());
        assertEquals("42", web.getLastAdditionalHttpHeaders().get("X-Game"));
        assertEquals("Notice", ((TextView) activity.findViewById(JR.id("joyple_webview_topbar_navigation_title"))).getText().toString());
        View close = activity.findViewById(JR.id("webview_close_iv"));
        assertEquals(View.VISIBLE, close.getVisibility());

        // webview_button with back 0 and close 0 hides the close icon but keeps the screen open.
        js(activity, "{\"action\":\"webview_button\",\"param\":{\"back\":0,\"close\":0}}");
        assertEquals(View.GONE, close.getVisibility());
        assertFalse(activity.isFinishing());

        // pg_fail finishes the screen with result code 1, success false, and the error code and
        // type copied from param.
        js(activity, "{\"action\":\"pg_fail\",\"param\":{\"error_code\":-3001,\"error_type\":\"CARD_DECLINED\"}}");
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadow.getResultCode());
        assertFalse(shadow.getResultIntent().getBooleanExtra("success", true));
        assertEquals(-3001, shadow.getResultIntent().getIntExtra("error_code", 0));
        assertEquals("CARD_DECLINED", shadow.getResultIntent().getStringExtra("error_type"));
    }

    @Test
    public void postSendsParametersInTheBody() {
        Bundle params = new Bundle();
        params.putString("token", "t-42");
        Bundle extras = new Bundle();
        extras.putString("joyple_webview_url", mServer + "/verify");
        extras.putString("joyple_webview_http_method", "POST");
        extras.putBundle("joyple_webview_parameter", params);
        // With POST, the parameters become the form body "token=t-42", and the URL is posted
        // unchanged rather than given a query.
        WebViewActivity activity = start(WebViewActivity.class, extras);

        PostRecordingWebView web = Shadow.extract(webView(activity));
        assertEquals(mServer + "/verify", web.postUrl);
        assertEquals("token=t-42", new String(web.postData));
    }

    @Test
    public void linksOfOtherSitesMarketAndIntentsGoOutServiceLinksStayIn() {
        Bundle extras = new Bundle();
        extras.putString("joyple_webview_url", mServer + "/event");
        WebViewActivity activity = start(WebViewActivity.class, extras);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // false lets the WebView load the link itself, since it lies under the service domain, and
        // nothing is started outside.
        assertFalse(client.shouldOverrideUrlLoading(view, mServer + "/event/2"));
        assertNull(shadow.getNextStartedActivity());

        // true means the screen handled the link itself: another site and a market link each start
        // an outside activity with the URL as data.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/page"));
        assertEquals("https://other.example/page", shadow.getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.game"));
        assertEquals("market://details?id=com.example.game", shadow.getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view,
                "intent://scan/#Intent;scheme=demo;package=com.example.scanner;component=com.example.scanner/.Hidden;end"));
        Intent app = shadow.getNextStartedActivity();
        assertEquals("demo://scan/", app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(app.getComponent());

        // A page that navigates off the service domains opens the browser; coming back closes the screen.
        client.onPageStarted(view, "https://other.example/pay", null);
        // Navigation off the service domains starts the browser for result with request code
        // 15019. Any result, here a cancel, closes the screen.
        ShadowActivity.IntentForResult out = shadow.getNextStartedActivityForResult();
        assertEquals(15019, out.requestCode);
        shadow.receiveResult(out.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserPicksAnImageAndHandsItToThePage() {
        Bundle extras = new Bundle();
        extras.putString("joyple_webview_url", mServer + "/inquiry");
        WebViewActivity activity = start(WebViewActivity.class, extras);
        WebView view = webView(activity);
        AtomicReference<Uri[]> picked = new AtomicReference<>();

        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::set, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(15003, chooser.requestCode);
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("image/*", target.getType());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        // The returned data URI reaches the page as a one-element array, and the screen stays
        // open.
        assertEquals("content://media/7", picked.get()[0].toString());
        assertFalse(activity.isFinishing());

        // A pick that comes back only as clip data hands the page no file.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::set, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent clipOnly = new Intent();
        clipOnly.setClipData(ClipData.newRawUri("", Uri.parse("content://media/8")));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, clipOnly);
        assertNull(picked.get());
    }

    @Test
    public void invalidUrlShowsNotFoundAndUnknownActionsAreIgnored() {
        Bundle extras = new Bundle();
        extras.putString("joyple_webview_url", "not a url");
        WebViewActivity activity = start(WebViewActivity.class, extras);

        // A URL that cannot be loaded shows the not-found view in place of the WebView.
        assertEquals(View.VISIBLE, activity.findViewById(JR.id("joyple_webview_not_found")).getVisibility());
        assertEquals(View.GONE, webView(activity).getVisibility());

        // An unknown action and a body that is not JSON are both ignored; neither finishes the
        // screen.
        js(activity, "{\"action\":\"no_such_action\"}");
        js(activity, "not json");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void marketPostsParamsShowsLoadingAndReturnsPaymentKey() {
        Bundle params = new Bundle();
        params.putString("product", "gem 100");
        params.putString("price", "1.99");
        Bundle extras = new Bundle();
        extras.putString("joyple_webview_url", mServer + "/market/pay");
        extras.putBoolean("is_web_market", true);
        // The market screen reads its parameters from the "parmas" extra, not
        // "joyple_webview_parameter".
        extras.putBundle("parmas", params);
        MarketWebViewActivity activity = start(MarketWebViewActivity.class, extras);

        PostRecordingWebView web = Shadow.extract(webView(activity));
        assertEquals(mServer + "/market/pay", web.postUrl);
        String body = new String(web.postData);
        // The body is form-encoded: the space becomes +, pairs are joined by &, and their order is
        // not checked.
        assertTrue(body, body.contains("product=gem+100") && body.contains("price=1.99") && body.contains("&"));

        // The loading dialog is up as soon as the market screen starts and is closed by
        // webview_loading_close.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        js(activity, "{\"action\":\"webview_loading_close\"}");
        assertFalse(loading.isShowing());

        // pg_complete finishes the screen with result code 1, success true and the payment key
        // from param.
        js(activity, "{\"action\":\"pg_complete\",\"param\":{\"payment_key\":\"pk-829\"}}");
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("success", false));
        assertEquals("pk-829", shadow.getResultIntent().getStringExtra("payment_key"));
    }
}
