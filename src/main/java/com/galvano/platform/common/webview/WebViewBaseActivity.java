/*
 * Hosts a full-screen WebView that loads a URL from the launching Intent's extras, shows an
 * optional loading dialog during the first page load, and reports results to the caller through
 * setResult before finishing. onCreate sets the content view and orientation, and init then reads
 * the extras, wires the views, web settings, custom web and chrome clients and a JavaScript
 * bridge, and installs click and key listeners. Page events arrive through mWebEventListener,
 * which toggles the loading dialog, a 5-second fallback timer and a not-found layout. Page scripts
 * call the bridge, whose calls are posted to a main-thread handler and dispatched by action type
 * in actionRun. onDestroy tears down the WebView, dialog and timer and clears all cookies.
 */
package com.galvano.platform.common.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.client.JoypleWebChromeClient;
import com.galvano.platform.common.webview.client.JoypleWebClient;
import com.galvano.platform.common.webview.iternal.JoypleWebActionData;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewBaseActivity extends FragmentActivity {
    public static String TAG = JoypleUtil.GetClassTagName(WebViewBaseActivity.class);

    /**
     * Becomes true after the first page finishes or fails, so the loading dialog and timer are
     * only shown for the initial load and not for later navigations inside the page.
     */
    private boolean mbViewOpened = false;

    private RelativeLayout mLayoutTopNavigation; // 웹뷰 상단 바
    private RelativeLayout mLayoutTop; // 버튼 상단 바
    private TextView mTxtTitle; // 웹뷰 제목

    private RelativeLayout mBtnNavigationClose; // 웹뷰 상단 바의 닫기 버튼

    private RelativeLayout mBtnBack; // 상단 바의 뒤로가기 버튼
    private RelativeLayout mBtnClose; // 상단 바의 닫기 버튼

    private View.OnClickListener mClickListener; // 버튼 클릭 리스너

    private JoypleLoadingManager.JoypleLoadingDialog mLoadingDialog;
    /**
     * Fallback timer that hides the loading dialog after 5 seconds if no finish or error callback
     * arrives first.
     */
    private Timer mTimer;

    protected String mUrl = ""; // 웹페이지 경로 셋팅
    private String mTitle; // 제목

    protected WebView mWebView; // 웹뷰
    protected WebSettings mWebSettings; // 웹뷰 셋팅

    /**
     * System UI visibility flags captured in onCreate, reapplied whenever the window regains
     * focus.
     */
    private int mUiOption;

    protected Bundle mWebViewInfo;

    private RelativeLayout mLayoutNotFound;

    boolean mbAppleLogin = false;

    boolean mbWebMarket = false;

    private View mDecorView;

    private boolean mbEnableLoadingBar;
    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted here run on the UI thread.
     */
    Handler mWebViewHandler = new Handler();

    boolean mbEnableBackBtn = true;
    boolean mbEnableExitBtn = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the main context the rest of the setup cannot proceed, so the activity closes
        // before any view is inflated.
        if(JoypleGameInfoManager.GetInstance().getMainContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();
            return;
        }

        mDecorView = getWindow().getDecorView();
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();
        JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        setContentView(JR.layout("joyple_notice_webview"));

        // API 26 always gets sensor orientation; every other level uses the orientation configured
        // in the game info manager.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(JoypleGameInfoManager.GetInstance().getWebviewOrientation().getAndroidScreenValue());
        }


    }

    /**
     * Reads the extras and builds the views; it must run after onCreate has set the content view,
     * because initViewSetting looks up views that exist only in that layout.
     */
    protected void init() {

        mbEnableLoadingBar = true;

        Intent intent = getIntent();
        mWebViewInfo = intent.getExtras();

        if (mWebViewInfo != null) {
            mUrl = mWebViewInfo.getString("joyple_webview_url", "");
            mTitle = mWebViewInfo.getString("joyple_webview_title", "");
            // The loading bar is on when there are no extras, but once extras exist it defaults to
            // off. For example, extras that hold only a URL give mbEnableLoadingBar == false.
            mbEnableLoadingBar = mWebViewInfo.getBoolean("joyple_webview_enable_loading_bar", false);
            mbAppleLogin = mWebViewInfo.getBoolean("joyple_webview_apple_login", false);
            JoypleLogger.d(TAG + "isAppleLogin : " + mbAppleLogin);
            mbWebMarket = mWebViewInfo.getBoolean("is_web_market", false);
            mbEnableBackBtn = mWebViewInfo.getBoolean("joyple_webview_enable_back_buttion", true);
            mbEnableExitBtn = mWebViewInfo.getBoolean("joyple_webview_enable_exit_buttion", true);
        }

        initViewSetting();
        initListener();
    }

    private void initViewSetting() {

        mLayoutTopNavigation = findViewById(JR.id("joyple_webview_topbar_navigation_layout"));
        mLayoutTop = findViewById(JR.id("joyple_webview_topbar_layout"));
        mLayoutNotFound = findViewById(JR.id("joyple_webview_not_found"));

        mTxtTitle = findViewById(JR.id("joyple_webview_topbar_navigation_title"));
        mBtnNavigationClose = findViewById(JR.id("joyple_webview_topbar_navigation_close_btn"));

        mBtnBack = findViewById(JR.id("webview_back_iv"));
        mBtnClose = findViewById(JR.id("webview_close_iv"));

        mWebView = findViewById(JR.id("joyple_webview_content"));
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mLayoutTop.setVisibility(View.GONE);
        mBtnBack.setVisibility(View.GONE);
        mBtnClose.setVisibility(View.GONE);


        // With no title the navigation bar is hidden. If the loading bar is off, the button bar
        // appears at once; otherwise hideProgress shows it when loading ends.
        if (TextUtils.isEmpty(mTitle)) {
            mLayoutTopNavigation.setVisibility(View.GONE);
            if (mbEnableLoadingBar == false) {
                mLayoutTop.setVisibility(View.VISIBLE);
            }
        } else {
            mLayoutTopNavigation.setVisibility(View.VISIBLE);
            mTxtTitle.setText(mTitle);
        }

        if (mbEnableExitBtn) {
            mBtnClose.setVisibility(View.VISIBLE);
        }

        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);                    //자바스크립트 사용가능하게.
        mWebSettings.setSupportZoom(false);                         //확대 축소 가능한 돋보기 기능 안씀.
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);//윈도우창으로 띄우는 스크립트 가능하게 해줌.
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP subresources on an HTTPS page are blocked.
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mWebView.setWebViewClient(new JoypleWebClient(this, mWebEventListener));
        mWebView.setWebChromeClient(new JoypleWebChromeClient(this,mWebView));
        // Page scripts reach JoypleAndroidBridge under the global name JoypleData; its methods are
        // the only inbound path into actionRun.
        mWebView.addJavascriptInterface(new JoypleAndroidBridge(), "JoypleData");

        // A URL that fails parsing, such as one without a protocol, never gets loaded into view:
        // the WebView is hidden and the not-found layout is shown instead.
        if (isValidURL(mUrl) == false) {
            Log.d(TAG, "url empty or not valid!!");

            if (mWebView != null) mWebView.setVisibility(View.GONE);
            if (mLayoutNotFound != null) mLayoutNotFound.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {

        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The back button walks WebView history, while either close button stops loading
                // and closes the whole activity.
                if (view.getId() == mBtnBack.getId()) {
                    mWebView.goBack();
                } else if (view.getId() == mBtnClose.getId() || view.getId() == mBtnNavigationClose.getId()) {
                    if (mWebView != null) {
                        mWebView.stopLoading();
                    }
                    doWebviewClose();
                }
            }
        };

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled, so a press and release produce one close rather
                // than two; returning false for the press lets it pass through.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                // The hardware back key closes the activity outright instead of navigating WebView
                // history, unlike the on-screen back button.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mWebView != null) {
                        mWebView.stopLoading();
                    }
                    doWebviewClose();
                    return true;
                }

                return false;
            }
        });

        mBtnClose.setOnClickListener(mClickListener);
        mBtnBack.setOnClickListener(mClickListener);
        mBtnNavigationClose.setOnClickListener(mClickListener);
    }

    private boolean isValidURL(String url) {
        URL u = null;

        try {
            // The URL constructor rejects unknown or missing protocols, and toURI additionally
            // rejects characters that RFC 2396 does not allow; either failure returns false.
            u = new URL(url);
            u.toURI();
        } catch (MalformedURLException e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        }

        return true;
    }

    // 5초동안 로딩창만 보이기
    private void startTimeTask() {

        // The timer only matters when the loading dialog can appear, and a second start while a
        // timer exists is ignored.
        if(!mbEnableLoadingBar) {
            return;
        }

        if (mTimer != null) {
            return;
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, which is why hideProgress posts its view
                // change through runOnUiThread.
                hideProgress();
            }
        };

        mTimer = new Timer();
        mTimer.schedule(timerTask, 5000);
    }

    // 타이머 멈춤
    private void stopTimeTask() {
        if (mTimer != null) {
            JoypleLogger.d(TAG + "stopTimeTask");
            mTimer.cancel();
        }
    }

    protected JoypleWebClient.WebEventListener mWebEventListener = new JoypleWebClient.WebEventListener() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            JoypleLogger.d(TAG + "setWebViewClient onPageStarted() ");

            Log.d("onPageStarted URL : ", url);

            // Only the first page load shows the dialog; redirects and later navigations start
            // with mbViewOpened already true once a finish or error has been seen.
            if (mbViewOpened == false) {
                showProgress();
                startTimeTask();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            JoypleLogger.d(TAG + "setWebViewClient onPageFinished(), url : " + url);

            if (mbViewOpened == false) {
                hideProgress();
                stopTimeTask();
                mbViewOpened = true;
            }

            if(mWebView == null) {
                return;
            }

            // Back button visibility is recomputed after every page, shown only when there is
            // history and the back button has not been disabled by extras or a webview_button
            // action.
            mBtnBack.setVisibility(View.GONE);
            if (mWebView.canGoBack() && mbEnableBackBtn) {
                mBtnBack.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            JoypleLogger.d(TAG + "onReceivedError, errorCode : %d, errorMsg : %s, url : %s", errorCode, description, failingUrl);

            // 오류창 보이면서 로딩창 숨기기
            if (mbViewOpened == false) {
                hideProgress();
                hideProgressWithWebMarket();
                stopTimeTask();
                mbViewOpened = true;
            }

            // Errors for subresources or other pages only end the loading state; the not-found
            // layout replaces the WebView only when the main URL itself fails.
            if (!mUrl.equals(failingUrl)) {
                return;
            }

            if (mWebView != null) mWebView.setVisibility(View.GONE);
            if (mLayoutNotFound != null) mLayoutNotFound.setVisibility(View.VISIBLE);
            if (mLayoutTop != null) mLayoutTop.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // This overload only logs, and only on API 23 and above where the error accessors are
            // used; the visible error handling is in the four-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                JoypleLogger.d(TAG + "onReceivedError2, errorCode : " + error.getErrorCode() + ", msg : " + error.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            JoypleLogger.d(TAG + "setWebViewClient onReceivedHttpError");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            // 오류창 보이면서 로딩창 숨기기
            if (mbViewOpened == false) {
                hideProgress();
                hideProgressWithWebMarket();
                stopTimeTask();
                mbViewOpened = true;
            }

            // 애플 로그인이 아니고 메인 URL의 오류일 때만 처리
            if (mbAppleLogin || !mUrl.equals(request.getUrl().toString())) {
                return;
            }

            JoypleLogger.d(TAG + "Webview Http Error : %d, url : %s", errorResponse.getStatusCode(), request.getUrl().toString());

            // Only status 404 and 500 swap in the not-found layout; other HTTP error codes leave
            // the page visible.
            if (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == 500) {
                if (mWebView != null) mWebView.setVisibility(View.GONE);
                if (mLayoutNotFound != null) mLayoutNotFound.setVisibility(View.VISIBLE);
                if (mLayoutTop != null) mLayoutTop.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * Shared exit path for buttons, the back key, bridge actions and activity results: clears the
     * WebView cache, including disk files, then finishes.
     */
    private void doWebviewClose() {
        if (mWebView != null) {
            mWebView.clearCache(true);
        }

        finish();
    }



    private void showProgress() {

        if (!mbEnableLoadingBar) {
            return;
        }

        // A new dialog is created only when none is showing, and never while the activity is
        // finishing, because showing a dialog on a finishing activity can fail with a window
        // error.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            if (!isFinishing()) { // Activity가 보여질때만 실행
                mLoadingDialog = JoypleLoadingManager.GetInstance().createJoypleLoadingDialog(this, false);
                mLoadingDialog.show();
            }
        }
    }

    // 웹 마켓
    public void showProgressWithWebMarket() {
        // Same as showProgress but gated by the web-market flag instead of the loading-bar flag,
        // so a page can drive it independently.
        if (!mbWebMarket) {
            return;
        }
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            if (!isFinishing()) { // Activity가 보여질때만 실행
                mLoadingDialog = JoypleLoadingManager.GetInstance().createJoypleLoadingDialog(this, false);
                mLoadingDialog.show();
            }
        }
    }


    private void hideProgress() {
        JoypleLogger.d(TAG + "hideProgress");
        // Both the dialog and the loading-bar flag are required; with the flag off, dismissal is
        // left to hideProgressWithWebMarket.
        if (mLoadingDialog == null || !mbEnableLoadingBar) {
            return;
        }

        // When there is no title, the button bar stays hidden during loading and appears once
        // loading ends.
        if (TextUtils.isEmpty(mTitle)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        mLayoutTop.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Dismiss failures are logged and swallowed so a callback that arrives during teardown
        // cannot crash the activity.
        try {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {
            JoypleLogger.d(TAG + "dismiss error : " + e);
        }
    }

    private void hideProgressWithWebMarket() {
        JoypleLogger.d(TAG + "WebMarket hideProgress");
        // Gated by mbWebMarket, so a webview_loading_close action from the page has no effect
        // outside web-market mode.
        if (mLoadingDialog == null || !mbWebMarket) {
            return;
        }

        if (TextUtils.isEmpty(mTitle)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        mLayoutTop.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        try {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {
            JoypleLogger.d(TAG + "dismiss error : " + e);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus == true) {
            // Focus can return after dialogs or other windows, so the hidden navigation state
            // saved in mUiOption is reapplied each time.
            JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The shared helper gets first chance at the result; only results it does not consume are
        // checked against request code 15019, which closes the WebView.
        if( ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, intent) == false ) {
            JoypleLogger.d(TAG + "requestCode : " + requestCode);

            if (requestCode == 15019) {
                doWebviewClose();
            }
        }
    }


    /*******************************************************************************************************************
     웹뷰에서 콜 받는 부분
     *******************************************************************************************************************/

    private void actionRun(JoypleWebActionData joypleWebActionData) {
        // Bridge calls arrive on a WebView background thread, so the whole action is posted to the
        // main-thread handler before touching views or finishing.
        mWebViewHandler.post(new Runnable() {
            @Override
            public void run() {
                if (joypleWebActionData.getActionType() == null) {
                    return;
                }

                switch (joypleWebActionData.getActionType()) {
                    case webview_close: {
                        doWebviewClose();
                    }
                    break;

                    case webview_loading_close: {
                        hideProgressWithWebMarket();
                    }
                    break;

                    case webview_button: {

                        // Missing keys default to 1, so a webview_button action without "back" or
                        // "close" leaves that button enabled.
                        mbEnableBackBtn = joypleWebActionData.getParam().optInt("back", 1) == 1;
                        mbEnableExitBtn = joypleWebActionData.getParam().optInt("close", 1) == 1;

                        if (mbEnableBackBtn) {
                            // Even when enabled, back is shown only if history exists; otherwise
                            // onPageFinished shows it after the next navigation adds history.
                            if (mWebView.canGoBack()) {
                                mBtnBack.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mBtnBack.setVisibility(View.GONE);
                        }

                        if (mbEnableExitBtn) {
                            mBtnClose.setVisibility(View.VISIBLE);
                        } else {
                            mBtnClose.setVisibility(View.GONE);
                        }
                    }
                    break;

                    case change_auth_type: {

                        // A missing auth_type gives -1 and any negative value is ignored, so only
                        // non-negative indexes change the stored login type.
                        int eAuthIdx = joypleWebActionData.getParam().optInt("auth_type", -1);
                        if (eAuthIdx >= 0) {
                            AuthType authType = AuthType.valueOf(eAuthIdx);
                            JoypleSharedPreferenceManager.setLoginType(JoypleGameInfoManager.GetInstance().getMainContext(), authType);
                        }
                    }
                    break;

                    case pg_complete: {
                        String paymentKey = joypleWebActionData.getParam().optString("payment_key");
                        Intent intent = new Intent();
                        intent.putExtra("success", true);
                        intent.putExtra("payment_key", paymentKey);
                        // Payment success and failure both use result code 1 and differ in the
                        // boolean "success" extra, so the caller must read that extra rather than
                        // the code.
                        setResult(1, intent);
                        doWebviewClose();
                    }
                    break;

                    case pg_fail: {
                        int errorCode = joypleWebActionData.getParam().optInt("error_code");
                        String errorMsg = joypleWebActionData.getParam().optString("error_type");

                        Intent intent = new Intent();
                        intent.putExtra("success", false);
                        intent.putExtra("error_code", errorCode);
                        intent.putExtra("error_type", errorMsg);
                        setResult(1, intent);
                        doWebviewClose();
                    }
                    break;

                    case cellPhone_verify:
                    case paycoUser_verify:
                    case paycoUser_withdraw:
                    case paycoUser_exchage_credit:{

                        // These four actions share one result shape from getResultIntent, and
                        // close the WebView only when the action data asks for it.
                        Intent intent = getResultIntent(joypleWebActionData);
                        setResult(1, intent);

                        if(joypleWebActionData.isCloseWebView()) {
                            doWebviewClose();
                        }
                    }
                        break;
                }
            }
        });
    }

    private Intent getResultIntent(JoypleWebActionData joypleWebActionData) {
        Intent intent = new Intent();
        intent.putExtra("success", joypleWebActionData.isSuccess());

        // Error extras are added only on failure, so a successful result carries just "success".
        if(joypleWebActionData.isSuccess() == false) {
            intent.putExtra("error_code", joypleWebActionData.getErrorCode());
            intent.putExtra("error_type", joypleWebActionData.getErrorMsg());
        }
        return intent;

    }

    /*******************************************************************************************************************
     클라에서 콜 주는 부분
     *******************************************************************************************************************/
    public class JoypleAndroidBridge {

        @JavascriptInterface
        public void joypleResponse(String response) {
            Log.d(TAG, "Android Bridge : " + response);
            WebViewBaseActivity.this.actionRun(new JoypleWebActionData(response));
        }

        // Made For Apple
        @JavascriptInterface
        public void setMessage(String appleTokenValue) {

            mWebViewHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null value closes the activity with no result set, leaving whatever result
                    // the activity already had.
                    if (appleTokenValue == null) {
                        // 실패했을때
                        doWebviewClose();
                    } else {
                        // 성공했을때
                        String[] appleTokenList = appleTokenValue.split(":");
                        // The token must split on ':' into exactly two non-empty parts. For
                        // example "a:b" sets the APPLE result, while "a:b:c" or ":b" sets nothing;
                        // the activity closes in every case.
                        if (appleTokenList.length == 2 && TextUtils.isEmpty(appleTokenList[0]) == false
                                && TextUtils.isEmpty(appleTokenList[1]) == false) {
                            Intent intent = new Intent();
                            intent.putExtra("Token", appleTokenValue);
                            setResult(AuthType.APPLE.getLoginType(), intent);
                        }
                        doWebviewClose();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            // pauseTimers and resumeTimers act on all WebViews in the process, not only this one,
            // so they are paired with onPause and onResume here.
            mWebView.resumeTimers();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.pauseTimers();
        }
    }

    @Override
    protected void onDestroy() {
        JoypleLogger.d(TAG + " destroyWebView");

        if (mWebView != null) {
            // Timers may still be paused from onPause; resuming them before destroy keeps other
            // WebViews in the process from staying paused.
            mWebView.resumeTimers();
            mWebView.removeAllViews();
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.destroyDrawingCache();
            mWebView.destroy();
            mWebView = null;
        }

        // The dialog is dismissed here so it does not outlive the activity window.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            JoypleLogger.d(TAG + "Dialog destroy");
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        stopTimeTask();

        // Cookies for every site are cleared on exit. Below API 21 this goes through
        // CookieSyncManager; newer levels use the asynchronous removeAllCookies followed by flush
        // to persist the change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        } else {
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d("onReceiveValue", value.toString());
                }
            });
            CookieManager.getInstance().flush();
        }
        super.onDestroy();
    }
}
