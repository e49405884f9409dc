/*
 * Sends billing requests to the platform server. Every request starts in newRequest as a POST to
 * the common server URL plus a fixed path, carrying client_secret. Most calls add their own
 * parameters and run JSONRequestRunner asynchronously with a JoypleServerResponseHandler around
 * the caller's callback. The two history-restore calls go through callOffMainThread, which runs
 * the request synchronously either on the COMMON thread or on the caller's own thread.
 * requestSaveReceipt first waits for the purchase to build its parameters, and
 * requestSubscriptions parses the reply into SubscriptionInfo objects.
 */
package com.galvano.platform.billing;

import android.os.Looper;

import com.galvano.platform.billing.model.APurchase;
import com.galvano.platform.billing.model.ARequestItem;
import com.galvano.platform.billing.model.SubscriptionInfo;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.internal.net.http.OkHttpException;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The billing calls to the platform server. Results come on the main thread, except the two
 * history-restore calls, whose callers wait on a latch: those answer on a background thread.
 */
public class JoypleIabAPI {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleIabAPI.class);

    private static final String PAYMENT_MARKET_INFO_URI = "/pay/market/info";
    private static final String PAYMENT_KEY_URI = "/pay/key";
    private static final String PAYMENT_SAVE_RECEIPT_URI = "/pay/receipt/save";
    private static final String PAYMENT_SUBSCRIPTION_CHECK_URI = "/pay/subscription/check";
    private static final String PAYMENT_FAIL_RESTORE_URI = "/pay/fail/restore";
    private static final String PAYMENT_SUBSCRIPTION_RESTORE_URI = "/pay/subscription/restore";
    private static final String PAYMENT_HISTORY_RESTORE_URI = "/pay/history/restore";
    private static final String PAYMENT_HISTORY_RESTORE_NEW_URI = "/pay/history/restore/new";
    private static final String PAYMENT_SUBSCRIPTIONS_URI = "/pay/subscriptions";

    /**
     * The market code comes from getMarketCode(true), and gcode is the game code from
     * JoypleGameInfoManager.
     */
    public static void requestPaymentMarketInfo(IJoypleResultCallback<JSONObject> callback) {
        AbstractRequest.Builder builder = newRequest(PAYMENT_MARKET_INFO_URI)
                .addParameters("market_code", JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode());

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestPaymentMarketInfo", callback));
    }

    public static void requestPaymentIabToken(ARequestItem requestItem, IJoypleResultCallback<JSONObject> callback) {
        // Every parameter except country_code comes from the request item. country_code is the
        // billing country from game info, and money_type is sent as getValue().
        AbstractRequest.Builder builder = newRequest(PAYMENT_KEY_URI)
                .addParameters("userkey", requestItem.getUserKey())
                .addParameters("market_code", requestItem.getMarket().getMarketCode(true))
                .addParameters("product_id", requestItem.getProductId())
                .addParameters("item_type", requestItem.getItemType())
                .addParameters("quantity", requestItem.getQuantity())
                .addParameters("user_context", requestItem.getUserContext())
                .addParameters("order_name", requestItem.getOrderName())
                .addParameters("money_type", requestItem.getMoneyType().getValue())
                .addParameters("country_code", JoypleGameInfoManager.GetInstance().getBillingCountryCode());

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestPaymentIabToken", callback));
    }

    public static void requestSaveReceipt(APurchase purchase, final IJoypleResultCallback<JSONObject> callback) {
        // The server is called only after the purchase has built its receipt parameters. If that
        // fails, the failure goes straight to the callback and no request is sent.
        purchase.getSaveReceiptParams(new IJoypleResultCallback<Map<String, Object>>() {
            @Override
            public void onResult(JoypleResult<Map<String, Object>> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }

                // Each entry of the purchase's map becomes a parameter, next to client_secret.
                AbstractRequest.Builder builder = newRequest(PAYMENT_SAVE_RECEIPT_URI)
                        .addParameters(result.getContent());
                new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestSaveReceipt", callback));
            }
        });
    }

    /**
     * The callback may be null: the caller does not read the answer.
     */
    public static void requestPaySubscriptionCheck(String token, final IJoypleResultCallback<JSONObject> callback) {
        // The user key is the billing user from game info, not a parameter of this method.
        AbstractRequest.Builder builder = newRequest(PAYMENT_SUBSCRIPTION_CHECK_URI)
                .addParameters("userkey", JoypleGameInfoManager.GetInstance().getBillingUser())
                .addParameters("receipt", token);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionCheck", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // With a null callback the request is still sent and the answer is dropped.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }));
    }

    public static void requestPaymentFailRestore(String userKey, IJoypleResultCallback<JSONObject> callback) {
        // Sends only the user key, next to client_secret.
        AbstractRequest.Builder builder = newRequest(PAYMENT_FAIL_RESTORE_URI)
                .addParameters("userkey", userKey);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestPaymentFailRestore", callback));
    }

    public static void requestSubscriptionItemsRestore(String userKey, IJoypleResultCallback<JSONObject> callback) {
        // Same shape as the fail-restore call, sent to the subscription-restore path.
        AbstractRequest.Builder builder = newRequest(PAYMENT_SUBSCRIPTION_RESTORE_URI)
                .addParameters("userkey", userKey);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestSubscriptionItemsRestore", callback));
    }

    public static void requestPurchaseHistoryRestore(String userKey, String purchases, IJoypleResultCallback<JSONObject> callback) {
        // purchases is sent as a single string parameter, in whatever form the caller has already
        // built.
        AbstractRequest.Builder builder = newRequest(PAYMENT_HISTORY_RESTORE_URI)
                .addParameters("userkey", userKey)
                .addParameters("purchases", purchases);

        // The answer comes on the COMMON thread or on the caller's own thread, never posted to the
        // main looper.
        callOffMainThread(builder, new JoypleServerResponseHandler(TAG + "requestPurchaseHistoryRestore", callback));
    }

    public static void requestPurchaseHistoryRestoreNew(String userKey, String purchases, IJoypleResultCallback<JSONObject> callback) {
        // Same parameters as requestPurchaseHistoryRestore, sent to the "/new" path.
        AbstractRequest.Builder builder = newRequest(PAYMENT_HISTORY_RESTORE_NEW_URI)
                .addParameters("userkey", userKey)
                .addParameters("purchases", purchases);

        callOffMainThread(builder, new JoypleServerResponseHandler(TAG + "requestPurchaseHistoryRestoreNew", callback));
    }

    public static void requestSubscriptions(String userKey, final IJoypleResultCallback<List<SubscriptionInfo>> callback) {
        AbstractRequest.Builder builder = newRequest(PAYMENT_SUBSCRIPTIONS_URI)
                .addParameters("userkey", userKey);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestSubscriptions", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // On failure the code and message pass through, retyped for the list callback.
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }

                List<SubscriptionInfo> subscriptions = new ArrayList<SubscriptionInfo>();
                // A missing "subscriptions" array gives an empty list and still counts as success.
                JSONArray subscriptionArray = result.getContent().optJSONArray("subscriptions");
                // Entries that are not JSON objects are skipped. For example, [{..}, 5, {..}]
                // yields two SubscriptionInfo objects.
                for (int i = 0; subscriptionArray != null && i < subscriptionArray.length(); i++) {
                    JSONObject subscription = subscriptionArray.optJSONObject(i);
                    if (subscription != null) {
                        subscriptions.add(new SubscriptionInfo(subscription));
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult(subscriptions));
            }
        }));
    }

    private static AbstractRequest.Builder newRequest(String path) {
        // Every billing request is a POST, with client_secret added first. For example, the common
        // server URL followed by "/pay/key".
        return new AbstractRequest.Builder(JoypleServer.getInstance().getCommonServerUrl() + path)
                .method(HttpMethod.POST)
                .addParameters("client_secret", JoypleGameInfoManager.GetInstance().getClientSecret());
    }

    /**
     * A caller on the main thread would block the main looper the answer is posted to, so the
     * request runs on the COMMON thread and answers there; a caller on another thread gets the
     * answer on its own thread.
     */
    private static void callOffMainThread(final AbstractRequest.Builder builder, final JoypleServerResponseHandler handler) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // get() runs the request on the current thread. A null reply reaches the handler
                // as a NETWORK_ERROR failure, so the callback gets a failure instead of null
                // content.
                JSONObject response = new JSONRequestRunner(builder).get();
                if (response == null) {
                    handler.onFail(new OkHttpException(JSONRequestRunner.NETWORK_ERROR, "request failed"));
                    return;
                }
                handler.onComplete(response);
            }
        };

        // Looper.myLooper() is null on a thread with no looper, which also takes the else branch
        // and runs the request inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            JoypleLogger.d(TAG + "request on the COMMON thread");
            JoypleThreadManager.GetInstance().execute(JoypleThreadManager.EThreadType.COMMON, request);
        } else {
            // The request runs inline, so the handler and the callback have run before
            // callOffMainThread returns.
            request.run();
        }
    }
}
