/*
 * Runs in-app billing for the game: it sets up a market-specific IIabService, looks up item
 * details, runs purchases, restores past purchases and reports subscriptions. The live service
 * sits in an atomic reference that init sets and stopService clears. Every public call reads that
 * reference and stops early if it is missing. The operations init, restoreItems,
 * restoreItemsWithHistory and buyItem are serialized by a busy flag, so a second one fails fast
 * while one is running. Results chain through nested callbacks across the service, the
 * JoypleIabAPI server calls and local pay-info storage. Purchases are consumed once the server has
 * registered their receipts.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.internal.LocalPayInfo;
import com.galvano.platform.billing.model.AItemInfo;
import com.galvano.platform.billing.model.APurchase;
import com.galvano.platform.billing.model.ARequestItem;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.SubscriptionInfo;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.log.collection.LogInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through GetInstance. Its cached item details, busy flag and
 * restore counter are shared by all callers.
 */
public class JoypleBillingService {
    /**
     * Used as a prefix for every debug log line in this class, joined directly to the message
     * text.
     */
    private final static String TAG = JoypleUtil.GetClassTagName(JoypleBillingService.class);

    /* Holder */
    private static final class JoypleBillingImplHolder{
        /**
         * Built when the holder class is first loaded, which the JVM does lazily and only once, so
         * GetInstance needs no locking.
         */
        static final JoypleBillingService INSTANCE = new JoypleBillingService();
    }

    /**
     * Returns the same instance on every call. Reaching the holder's field is what triggers its
     * one-time creation.
     */
    public static JoypleBillingService GetInstance(){
        return JoypleBillingImplHolder.INSTANCE;
    }

    // The helper object
    private final AtomicReference<IIabService> mBillingServiceRef = new AtomicReference<>();

    // Available product detail list
    private final HashMap<String, AItemInfo> mAvailableItems = new HashMap<String, AItemInfo>();

    // Lock for the async operation flag
    private final Object mAsyncInProgressLock = new Object();
    /**
     * Read and written only while holding mAsyncInProgressLock, in flagStartAsync and
     * flagEndAsync. Each path that sets it must reach flagEndAsync once, or every later serialized
     * operation fails with error 3.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Stores the name of the running operation. It is used only to build the busy-error message
     * and the log lines, and is reset to empty when the operation ends.
     */
    private String mAsyncOperation = "";

    // External purchase blocking queue
    private LinkedBlockingQueue<String> mExternalPurchaseBlockingQueue;

    // Restore index
    private int mRestoreIndex = 1;

    // 국가 코드와 유저 키 설정 후 초기화
    public void init(final Activity activity, String countryCode, String userKey, final IJoypleResultCallback<Void> callback) {
        // Both values are stored globally before delegating. The user key stored here is the one
        // the two-argument init checks next.
        JoypleGameInfoManager.GetInstance().setBillingCountryCode(countryCode);
        JoypleGameInfoManager.GetInstance().setBillingUserInfo(userKey);
        init(activity, callback);
    }

    // 결제 초기화
    public void init(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // A billing user key must already be set. Without it, init reports -3600 at once and sends
        // an error log, and no service is created.
        if (ObjectUtils.isEmpty(JoypleGameInfoManager.GetInstance().getBillingUser())) {
            JoypleResult<Void> errorResult = JoypleResult.GetFailResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
            callback.onResult(errorResult);
            JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13010, errorResult);
            return;
        }

        // A service already exists, so init reports success again without taking the busy flag or
        // contacting the market.
        if(mBillingServiceRef.get() != null) {
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        // Takes the busy flag for the whole async setup. Every failure branch below releases it
        // before calling back.
        JoypleResult<Void> flagResult = flagStartAsync("init");
        if(!flagResult.isSuccess()) {
            callback.onResult(JoypleResult.GetFailResult(flagResult.getErrorCode(), flagResult.getErrorMessage()));
            return;
        }

        // The market info may be null content when the current market needs none, and it is passed
        // on unchanged to CreateIabServe.
        requestPaymentMarketInfo(new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if(!result.isSuccess()) {
                    flagEndAsync();
                    callback.onResult(JoypleResult.GetFailResult(result));
                    JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13030, result);
                    return;
                }
                
                // Builds the market-specific service from the market info. A failure here releases
                // the flag and forwards the error without sending a log.
                JoypleResult<IIabService> createResult = BillingUtils.CreateIabServe(activity, result.getContent());
                if(!createResult.isSuccess()) {
                    flagEndAsync();
                    callback.onResult(JoypleResult.GetFailResult(createResult));
                    return;
                }

                final IIabService iabServiceTemp = createResult.getContent();
                // The reference is set before startup finishes, so handleActivityResult, onResume
                // and onPause already reach the service during start.
                mBillingServiceRef.set(iabServiceTemp);
                iabServiceTemp.startIabService(new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        // The flag is released before the outcome is checked, so another operation
                        // can start even when startup fails.
                        flagEndAsync();

                        if(!result.isSuccess()) {
                            // A failed start clears the reference, so the next init call builds a
                            // fresh service instead of short-circuiting to success.
                            mBillingServiceRef.set(null);
                            JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, 13020, result);
                        }
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public  void stopService() {
        // getAndSet swaps the reference out atomically, so when stop is called from two threads
        // only one of them gets the service and stops it.
        IIabService iabService = mBillingServiceRef.getAndSet(null);
        if(iabService != null) {
            iabService.stopIabService();
        }
    }

// 결제 복원 관련 - start
    // 결제 복원을 위해 해당 유저가 구매한 모든 Item을 조회합니다.
    public void restoreItems(final Activity activity, final IJoypleResultCallback<RestoreItemInfo> callback) {
        // Runs on the billing thread rather than the caller's thread. The busy check and all the
        // work start there.
        JoypleThreadManager.GetInstance().execute(JoypleThreadManager.EThreadType.BILLING, new Runnable() {
            @Override
            public void run() {
                // The flag covers only the market-side restore; it is released before the server
                // request that follows.
                JoypleResult<Void> flagResult = flagStartAsync("restoreItems");
                if(!flagResult.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(flagResult.getErrorCode(), flagResult.getErrorMessage()));
                    return;
                }

                restoreItemWithPG(activity, new IJoypleResultCallback<RestoreItemInfo>() {
                    @Override
                    public void onResult(final JoypleResult<RestoreItemInfo> restoreItemWithPGResult) {
                        // The PG restore always calls back with success, so this path always goes
                        // on to ask the server for failed-payment restores.
                        flagEndAsync();

                        // Merges the server's payment keys into the RestoreItemInfo from the
                        // market restore, which carries the external purchases.
                        JoypleIabAPI.requestPaymentFailRestore(JoypleGameInfoManager.GetInstance().getBillingUser(), new IJoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> requestPayResult) {
                                if(!requestPayResult.isSuccess()) {
                                    // Error -109 counts as success: the caller still gets the
                                    // market restore result, just without server payment keys.
                                    if(requestPayResult.getErrorCode() == -109) {
                                        callback.onResult(JoypleResult.GetSuccessResult(restoreItemWithPGResult.getContent()));
                                    } else {
                                        callback.onResult(JoypleResult.GetFailResult(requestPayResult.getErrorCode(), requestPayResult.getErrorMessage()));
                                        JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13120, requestPayResult);
                                    }
                                    return;
                                }
                                JoypleLogger.d(TAG + "restoreItems onSuccess!");
                                // optString yields an empty string when the key is absent.
                                // GetPaymentKeys then parses whatever string it receives.
                                String paymentKeyString = requestPayResult.getContent().optString("payment_key");

                                RestoreItemInfo restoreItemInfo = restoreItemWithPGResult.getContent();
                                // Fills in the same object the market restore returned, so its
                                // external purchase list is kept next to the keys.
                                restoreItemInfo.setPaymentKeys(BillingUtils.GetPaymentKeys(paymentKeyString));
                                callback.onResult(JoypleResult.GetSuccessResult(restoreItemInfo));
                            }
                        });
                    }
                });
            }
        });
    }

    // 결제 복원을 위해 Market에서 조회되는 모든 Item을 조회를 합니다.
    public void restoreItemsWithHistory(final IJoypleResultCallback<RestoreItemInfo> callback) {
        IIabService iabService = mBillingServiceRef.get();
        // Checked before taking the flag, so a missing service fails without ever marking an
        // operation busy.
        JoypleResult<Void> result = BillingUtils.CheckDefaultBilling(iabService);
        if (!result.isSuccess()) {
            callback.onResult(JoypleResult.GetFailResult(result));
            return;
        }

        // The flag stays held through the history query and the blocking server restore, and is
        // released in each branch that ends the operation.
        JoypleResult<Void> flagResult = flagStartAsync("restoreItemsWithHistory");
        if(!flagResult.isSuccess()) {
            callback.onResult(JoypleResult.GetFailResult(flagResult.getErrorCode(), flagResult.getErrorMessage()));
            return;
        }

        // Fetches the market's purchase history. It is then sent to the server, which decides
        // which entries to restore and consume.
        iabService.requestPurchaseHistory(new IJoypleResultCallback<List<APurchase>>() {
            @Override
            public void onResult(JoypleResult<List<APurchase>> result) {
                if (!result.isSuccess()) {
                    flagEndAsync();
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                // 구매 내역이 없으므로 소비할 Item이 없음
                if (result.getContent().size() == 0) {
                    // An empty history returns an empty RestoreItemInfo without contacting the
                    // server.
                    flagEndAsync();
                    callback.onResult(JoypleResult.GetSuccessResult(new RestoreItemInfo()));
                    return;
                }

                // This call blocks on latches inside requestPurchaseHistoryNew and
                // requestPurchaseHistoryLegacy. It runs on whatever thread delivers the history
                // callback.
                requestPurchaseHistoryRestore(result.getContent(), new IJoypleResultCallback<List<String>>() {
                    @Override
                    public void onResult(JoypleResult<List<String>> result) {
                        // Released before the result is checked, so success and failure both free
                        // the busy flag.
                        flagEndAsync();

                        if (!result.isSuccess()) {
                            callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                            return;
                        }

                        RestoreItemInfo restoreItemInfo = new RestoreItemInfo();
                        restoreItemInfo.setPaymentKeys(result.getContent());
                        callback.onResult(JoypleResult.GetSuccessResult(restoreItemInfo));
                    }
                });
            }
        });
    }

    // 정기 결제 아이템 복원
    public void restoreSubscriptionItems(final IJoypleResultCallback<RestoreItemInfo> callback) {
        // Unlike the other restores, this path needs no service and takes no busy flag. It only
        // calls the server with the billing user key.
        JoypleIabAPI.requestSubscriptionItemsRestore(
                JoypleGameInfoManager.GetInstance().getBillingUser(),
                new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> requestPayResult) {
                if(!requestPayResult.isSuccess()) {
                    // Error -109 is handled as success with an empty RestoreItemInfo. Any other
                    // error is forwarded and logged as 13120.
                    if(requestPayResult.getErrorCode() == -109) {
                        callback.onResult(JoypleResult.GetSuccessResult(new RestoreItemInfo()));
                    } else {
                        callback.onResult(JoypleResult.GetFailResult(requestPayResult.getErrorCode(), requestPayResult.getErrorMessage()));
                        JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13120, requestPayResult);
                    }
                    return;
                }

                JoypleLogger.d(TAG + "restoreItems onSuccess!");
                String paymentKeyString = requestPayResult.getContent().optString("payment_key");
                RestoreItemInfo restoreItemInfo = new RestoreItemInfo();
                restoreItemInfo.setPaymentKeys(BillingUtils.GetPaymentKeys(paymentKeyString));
                callback.onResult(JoypleResult.GetSuccessResult(restoreItemInfo));
            }
        });
    }
// 결제 복원 관련 - end

    // productId에 해당하는 Item 정보를 받아옵니다.
    public void queryInventory(boolean isSubscription, String productId, final IJoypleResultCallback<List<AItemInfo>> callback) {
        // Wraps a single id in a new mutable list, which the list overload is allowed to shrink.
        List<String> productIdList = new ArrayList<String>();
        productIdList.add(productId);
        queryInventory(isSubscription, productIdList, callback);
    }

    // productIdList에 해당하는 Item정보를 받아옵니다.
    public void queryInventory(boolean isSubscription, List<String> productIdList, final IJoypleResultCallback<List<AItemInfo>> callback) {
        // The cache lookup comes after this check, so even fully cached ids fail when no service
        // exists.
        IIabService iabService = mBillingServiceRef.get();
        JoypleResult<Void> result =BillingUtils.CheckDefaultBilling(iabService);
        if(!result.isSuccess()) {
            callback.onResult(JoypleResult.GetFailResult(result));
            return;
        }

        // Collects cached details first; freshly fetched ones are added after them, so the result
        // does not follow the input order.
        final List<AItemInfo> availableItems = new ArrayList<AItemInfo>();

        // Get Available Items
        for (int i = productIdList.size() - 1; i >= 0; i--) {
            // The loop runs from the end so that removing index i does not shift ids it has yet to
            // visit. For [A,B,C] with B cached, it checks C, then B (added and removed), then A,
            // leaving [A,C] to fetch. The caller's list is changed in place.
            String productId = productIdList.get(i);
            AItemInfo itemInfo = mAvailableItems.get(productId);
            if (itemInfo != null) {
                availableItems.add(itemInfo);
                // Removed ids are not fetched again. Only ids without cached details go to the
                // service.
                productIdList.remove(i);
            }
        }

        // all buffer
        if(productIdList.size() == 0) {
            // Every requested id was cached, so no market call is made.
            callback.onResult(JoypleResult.GetSuccessResult(availableItems));
            return;
        }

        // mAvailableItems is updated inside this callback. Items fetched here are served from the
        // cache on later queries.
        iabService.requestItemDetails(isSubscription, productIdList, new IJoypleResultCallback<List<AItemInfo>>() {
            @Override
            public void onResult(JoypleResult<List<AItemInfo>> result) {
                // A failed fetch still counts as success when some ids came from the cache: the
                // caller gets the cached items, and the ids that failed are simply left out.
                if (result.isSuccess() || availableItems.size() != 0) {
                    // 성공했거나 이미 캐시에 데이터가 있다면 응답 전달
                    JoypleLogger.d(TAG + "success Query Inventory");

                    // The content may be null on the failure-with-cache path, so it is checked
                    // before use.
                    if (result.getContent() != null) {
                        for (AItemInfo itemInfo : result.getContent()) {
                            // Details are keyed by product id, so a later fetch of the same id
                            // replaces the earlier entry.
                            mAvailableItems.put(itemInfo.getProductId(), itemInfo);
                        }
                        availableItems.addAll(result.getContent());
                    }

                    callback.onResult(JoypleResult.GetSuccessResult(availableItems));
                } else {
                    JoypleLogger.d(TAG + "failed Query Inventory");
                    // Passes the service's failure on unchanged, only when nothing was cached.
                    callback.onResult(result);
                }
            }
        });
    }

    // 결제 실행
    public void buyItem(final Activity activity, final boolean isSubscription, String productId, int quantity, String userContext, String orderName, final IJoypleResultCallback<String> callback){
        // Captured once and used for the whole purchase chain, even if stopService clears the
        // reference partway through.
        final IIabService iabService = mBillingServiceRef.get();

        JoypleResult<Void> result = BillingUtils.CheckDefaultBilling(iabService);
        if (!result.isSuccess()) {
            callback.onResult(JoypleResult.GetFailResult(result));
            return;
        }

        // Held until the purchase chain ends. Each terminal branch below calls flagEndAsync
        // exactly once.
        JoypleResult<Void> flagResult = flagStartAsync("buyItem");
        if(!flagResult.isSuccess()) {
            callback.onResult(JoypleResult.GetFailResult(flagResult));
            return;
        }

        // 1. productId에 해당하는 Item Detail을 조회한다.
        queryInventory(isSubscription, productId, new IJoypleResultCallback<List<AItemInfo>>() {
            @Override
            public void onResult(JoypleResult<List<AItemInfo>> result) {
                if (!result.isSuccess()) {
                    flagEndAsync();
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                // The item type string is chosen from the isSubscription flag and passed to
                // createRequestItem.
                String itemType = isSubscription ? "subs" : "inapp";
                // productId and quantity are not declared final. They can be read inside this
                // anonymous class because they are effectively final.
                final ARequestItem requestItem = iabService.createRequestItem(JoypleGameInfoManager.GetInstance().getBillingUser(), itemType, productId, quantity, userContext, orderName);

                // 2. 조회된 Item 정보를 설정한다.
                if (result.getContent().size() > 0) {
                    // Only the first detail is used. When the lookup returned nothing, the request
                    // item is built without PG item info.
                    requestItem.setPGItemInfo(result.getContent().get(0));
                }

                // 3. 결제 정보를 모두 전달하여 결제정보를 생성한다.
                ARequestItem.InAppItemResult createRequestItemResult = requestItem.getCreateResult();
                // getCreateResult reports whether the request item was built validly. A failure
                // ends the chain with its response code and message, and sends log 13070.
                if (!createRequestItemResult.isSuccess()) {
                    flagEndAsync();
                    callback.onResult(JoypleResult.GetFailResult(createRequestItemResult.getResponse(), createRequestItemResult.getMessage()));
                    JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13070,
                            createRequestItemResult.getResponse(), createRequestItemResult.getMessage());
                    return;
                }

                // PG_JOYPLE purchases skip the server pay-key request and receipt registration,
                // and call buyItem with null pay-key data.
                if(requestItem.getMarket() == Market.PG_JOYPLE) {
                    JoypleLogger.d(TAG + "launchPurchaseFlow!!!");
                    iabService.buyItem(activity, requestItem, null, new IJoypleResultCallback<APurchase>() {
                        @Override
                        public void onResult(JoypleResult<APurchase> purchaseResult) {
                            // The flag is released when the market flow returns, whether it
                            // succeeded or not.
                            flagEndAsync();

                            if(!purchaseResult.isSuccess()) {
                                callback.onResult(JoypleResult.GetFailResult(purchaseResult.getErrorCode(), purchaseResult.getErrorMessage()));
                                return;
                            }

                            APurchase purchase = purchaseResult.getContent();
                            callback.onResult(JoypleResult.GetSuccessResult(purchase.getPaymentKey()));
                        }
                    });
                    return;
                }

                // Sends an info log of the request before asking for a pay key. Type 1 is logged
                // here and type 2 with the response after.
                JoypleLogManager.GetInstance().sendInfoLog(LogInfo.LogSubType.JOYPLE, 1 /* 요청 로그 */, requestItem.toString());

                // 4. RequestPayment를 통해 결제 키를 발급받는다.
                JoypleIabAPI.requestPaymentIabToken(requestItem, new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // No pay key means the market purchase flow is never launched.
                        if (!result.isSuccess()) {
                            flagEndAsync();
                            callback.onResult(JoypleResult.GetFailResult(result));
                            return;
                        }

                        // Logs the raw pay-key response together with the request for tracing.
                        String logResult = "/pay/key Response : " + result.getContent().toString() + "\n" + requestItem;
                        JoypleLogManager.GetInstance().sendInfoLog(LogInfo.LogSubType.JOYPLE, 2 /* 응답 로그 */, logResult);

                        JoypleLogger.d(TAG + "launchPurchaseFlow!!!");

                        // 결제 진행
                        iabService.buyItem(activity, requestItem, result.getContent(), new IJoypleResultCallback<APurchase>() {
                            @Override
                            public void onResult(JoypleResult<APurchase> purchaseResult) {
                                // The flag is not released on success here. It stays held until
                                // the receipt registration below calls back.
                                if (!purchaseResult.isSuccess()) {
                                    flagEndAsync();
                                    callback.onResult(JoypleResult.GetFailResult(purchaseResult.getErrorCode(), purchaseResult.getErrorMessage()));
                                    return;
                                }

                                // The purchase is final because the nested receipt callback reads
                                // it.
                                final APurchase purchase = purchaseResult.getContent();
                                // 6. 영수증을 등록한다.
                                JoypleIabAPI.requestSaveReceipt(purchase, new IJoypleResultCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JoypleResult<JSONObject> result) {
                                        // The whole buy operation ends here, so the flag is
                                        // released before any branch runs.
                                        flagEndAsync();

                                        if (!result.isSuccess()) {
                                            // 정기 결제가 아니고 소비 대상 에러코드인 경우 소비 처리
                                            if(!purchase.isSubScription() && BillingUtils.IsConsume(result.getErrorCode())) {
                                                // 7. Item Consume 처리
                                                consumePurchaseItem(purchase);
                                            }

                                            // Even when the failed receipt's purchase was
                                            // consumed, the caller still gets the failure code.
                                            callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                                            return;
                                        }

                                        // Only subscriptions store their orderId under the payment
                                        // key. restoreItemsAsync compares it later to spot renewed
                                        // orders.
                                        if(purchase.isSubScription()) {
                                            // 정기 결제 정보 저장 OrderId, paymentKey
                                            BillingUtils.SaveLocalPayInfo(activity, purchase.getPaymentKey(), purchase.getOrderId());
                                        }

                                        // 7. Item Consume 처리
                                        consumePurchaseItem(purchase);

                                        // 8. 결제 결과 반환
                                        callback.onResult(JoypleResult.GetSuccessResult(purchase.getPaymentKey()));
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Not serialized by the busy flag. External purchases are serialized by the single-slot queue
     * instead.
     */
    public void buyItemWithExternalPurchase(final String productId, String internalPaymentKey, final IJoypleResultCallback<String> callback) {
        // 큐 대기로 인한 메인 스레드 Block을 피하기 위해 별도 스레드에서 처리
        JoypleThreadManager.GetInstance().execute(JoypleThreadManager.EThreadType.BILLING, new Runnable() {
            @Override
            public void run() {
                IIabService iabService = mBillingServiceRef.get();
                JoypleResult<Void> result = BillingUtils.CheckDefaultBilling(iabService);
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }

                // The queue is created lazily without a lock. Its capacity of 1 means a second
                // external purchase waits in put until the first one's callback polls.
                if (mExternalPurchaseBlockingQueue == null) {
                    mExternalPurchaseBlockingQueue = new LinkedBlockingQueue<>(1);
                }

                try {
                    // Blocks the billing thread while another external purchase is outstanding. If
                    // interrupted, the call fails with -500.
                    mExternalPurchaseBlockingQueue.put(productId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                    return;
                }

                iabService.buyItemWithExternalPayment(productId, JoypleGameInfoManager.GetInstance().getBillingUser(), internalPaymentKey, new IJoypleResultCallback<APurchase>() {
                    @Override
                    public void onResult(JoypleResult<APurchase> externalPurchaseResult) {
                        // Frees the single slot before the result is checked, so the next queued
                        // purchase can go ahead even when this one failed.
                        mExternalPurchaseBlockingQueue.poll();

                        if (!externalPurchaseResult.isSuccess()) {
                            callback.onResult(JoypleResult.GetFailResult(externalPurchaseResult));
                            return;
                        }

                        APurchase purchase = externalPurchaseResult.getContent();
                        callback.onResult(JoypleResult.GetSuccessResult(purchase.getPaymentKey()));
                    }
                });
            }
        });
    }

// 정기 결제 관련 - start
    // 정기 결제 정보 조회
    public void requestSubscriptions(final IJoypleResultCallback<List<SubscriptionInfo>> callback) {
        String userKey = JoypleGameInfoManager.GetInstance().getBillingUser();
        // Checks the same user-key rule as init, but needs no initialized service.
        if(ObjectUtils.isEmpty(userKey)){
            callback.onResult(JoypleResult.GetFailResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY"));
            return;
        }

        // The caller's callback is handed straight to the server API, which delivers the
        // subscription list.
        JoypleIabAPI.requestSubscriptions(userKey, callback);
    }
// 정기 결제 관련 - end

    // 마켓에 따른 마켓정보를 조회합니다.
    private void requestPaymentMarketInfo(final IJoypleResultCallback<JSONObject> callback) {
        // Markets that need no market info skip the request and report success with null content.
        if(! JoypleGameInfoManager.GetInstance().getMarket().isRequiredMarketInfo()) {
            callback.onResult(JoypleResult.GetSuccessResult(null));
            return;
        }

        JoypleIabAPI.requestPaymentMarketInfo(callback);
    }

    // PG 결제를 통해 복원 진행
    private void restoreItemWithPG(final Activity activity, final IJoypleResultCallback<RestoreItemInfo> callback) {
        // Fails early with the check's result when no service is available.
        IIabService iabService = mBillingServiceRef.get();
        JoypleResult<Void> result = BillingUtils.CheckDefaultBilling(iabService);
        if (!result.isSuccess()) {
            callback.onResult(JoypleResult.GetFailResult(result));
            return;
        }

        // Asks the service for its current purchases. Failures are logged but do not stop the
        // restore.
        iabService.requestPurchase(new IJoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> queryInventoryResult) {  // PG구매내역
                // A failed query is only logged as 13130. The content passed on may then be null,
                // which restoreItemsAsync treats as nothing to restore.
                if (!queryInventoryResult.isSuccess()) {
                    JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, 13130, queryInventoryResult);
                }
                // Kept so the completion callback can attach external purchases from the same
                // inventory.
                final IabInventory requestInventory = queryInventoryResult.getContent();

                restoreItemsAsync(activity, queryInventoryResult.getContent(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> restoreResult) {    // 복원 결과
                        if (!restoreResult.isSuccess()) {
                            JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13110, restoreResult.getErrorCode(), restoreResult.getErrorMessage());
                        }

                        RestoreItemInfo restoreItemInfo = new RestoreItemInfo();
                        // External purchases are attached only when an inventory was returned.
                        // Otherwise the caller gets an empty RestoreItemInfo.
                        if (requestInventory != null) {
                            restoreItemInfo.setExternalPurchase(requestInventory.getExternalPurchases());
                        }
                        callback.onResult(JoypleResult.GetSuccessResult(restoreItemInfo));
                    }
                });
            }
        });
    }

    /**
     * Walks each pending purchase and calls back once, after the last one is handled, counted
     * through mRestoreIndex.
     */
    private void restoreItemsAsync(final Activity activity, final IabInventory inventory, final IJoypleResultCallback<Void> callback) {
        // Null or empty inventory completes at once with success.
        if (inventory == null || inventory.getPurchases() == null || inventory.getPurchases().size() == 0) {
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        try {
            // The counter is 1-based. Completion fires when it equals the purchase count, just
            // before the increment. With 3 purchases, the third one handled sees 3 and calls back.
            mRestoreIndex = 1;
            for (final APurchase purchase : inventory.getPurchases()) {

                // 승인된 정기 결제는 로컬에 저장된 정보와 비교
                if (purchase.isSubScription() && purchase.isAcknowledged()) {
                    // 클라이언트 orderId와 마켓 orderId 확인
                    LocalPayInfo localPayInfo = BillingUtils.GetLocalPayInfo(activity, purchase.getPaymentKey());

                    // A stored pay info means this acknowledged subscription was registered
                    // before, so no receipt is sent and it is only counted here.
                    if (localPayInfo != null) {
                        // orderId가 다르면 로컬 정보를 갱신
                        if (!localPayInfo.getOrderId().equals(purchase.getOrderId())) {
                            // 구독 정보 확인
                            BillingUtils.SaveLocalPayInfo(activity, purchase.getPaymentKey(), purchase.getOrderId());
                            // A different orderId from the market means the subscription moved to
                            // a new order. The local record is updated and a subscription check is
                            // sent, and its result is ignored.
                            JoypleIabAPI.requestPaySubscriptionCheck(purchase.getToken(), null);
                        }
                        // Checked synchronously here. Purchases on the receipt path count up in
                        // their callbacks, so completion depends on how the two paths interleave.
                        if (mRestoreIndex == inventory.getPurchases().size()) {
                            callback.onResult(JoypleResult.GetSuccessResult());
                        }

                        // The increment comes after the completion check, the same as on the
                        // receipt path, so the comparison uses this purchase's 1-based position.
                        mRestoreIndex++;
                        continue;
                    }
                }

                // receipt check & SaveLocalPayInfo(subscription)
                JoypleIabAPI.requestSaveReceipt(purchase, new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // Consumption follows the same rule as buyItem: either a successful
                        // receipt or an error code that IsConsume accepts.
                        boolean isConsume = false;
                        // 성공했거나 소비 대상 에러코드인 경우 consume 처리
                        if (result.isSuccess() || BillingUtils.IsConsume(result.getErrorCode())) {
                            isConsume = true;
                        }

                        if (isConsume) {
                            JoypleLogger.d(TAG + "finished consume, errorCode : " + result.getErrorCode());
                            // The consume request is fire-and-forget. Its result is not awaited
                            // before the counter moves on.
                            consumePurchaseItem(purchase);

                            // Subscriptions store their orderId under the payment key, so on the
                            // next restore they take the stored-info path above.
                            if (purchase.isSubScription()) {
                                BillingUtils.SaveLocalPayInfo(activity, purchase.getPaymentKey(), purchase.getOrderId());

                                // -419 응답 시 구독 확인 요청
                                if (result.getErrorCode() == -419) {
                                    JoypleIabAPI.requestPaySubscriptionCheck(purchase.getToken(), null); // 결과 확인할 필요 없음
                                }
                            }
                        }

                        // Runs for every receipt result, whether consumed or not, so each purchase
                        // counts toward completion exactly once.
                        if (mRestoreIndex == inventory.getPurchases().size()) {
                            callback.onResult(JoypleResult.GetSuccessResult());
                        }

                        mRestoreIndex++;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while walking the list still reports success, so the PG restore goes on
            // to build its result.
            callback.onResult(JoypleResult.GetSuccessResult());
        }
    }

    /**
     * Splits the history by payment key and sends each group to a different server restore. Both
     * helpers block the current thread until their server call returns.
     */
    private void requestPurchaseHistoryRestore(List<APurchase> purchases, IJoypleResultCallback<List<String>> callback) {
        List<APurchase> purchaseLegacy = new ArrayList<>();
        List<APurchase> purchaseNew = new ArrayList<>();

        for (APurchase purchase : purchases) {
            // An empty payment key marks a purchase for the new restore call. Any other key sends
            // it to the legacy call.
            if (purchase.getPaymentKey().isEmpty()) {
                purchaseNew.add(purchase);
            } else {
                purchaseLegacy.add(purchase);
            }
        }

        // The legacy call's outcome is not checked. Its consumptions happen inside the call, and
        // the flow goes on regardless.
        if (purchaseLegacy.size() > 0) {
            requestPurchaseHistoryLegacy(purchaseLegacy);
        }

        if (purchaseNew.size() > 0) {
            // Only a failure from the new-style restore stops the flow. It is reported before the
            // failed-payment restore is requested.
            JoypleResult<Void> result = requestPurchaseHistoryNew(purchaseNew);
            if (!result.isSuccess()) {
                callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                return;
            }
        }

        // The final result comes only from the server's failed-payment restore. Its payment keys
        // become the list returned to restoreItemsWithHistory.
        JoypleIabAPI.requestPaymentFailRestore(JoypleGameInfoManager.GetInstance().getBillingUser(), new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> requestPayResult) {
                if(!requestPayResult.isSuccess()) {
                    if(requestPayResult.getErrorCode() == -109) {
                        callback.onResult(JoypleResult.GetSuccessResult(new ArrayList<String>()));
                    } else {
                        callback.onResult(JoypleResult.GetFailResult(requestPayResult.getErrorCode(), requestPayResult.getErrorMessage()));
                        JoypleLogManager.GetInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13120, requestPayResult);
                    }
                    return;
                }

                JoypleLogger.d(TAG + "restoreItems onSuccess!");
                String paymentKeyString = requestPayResult.getContent().optString("payment_key");
                callback.onResult(JoypleResult.GetSuccessResult(BillingUtils.GetPaymentKeys(paymentKeyString)));
            }
        });
    }

    /**
     * Sends the purchases' original JSON to the new restore API and consumes those the server
     * reports as restored. It returns a status built inside the callback once the latch is
     * released.
     */
    private JoypleResult<Void> requestPurchaseHistoryNew(List<APurchase> requestPurchaseList) {
        final JoypleResult.Builder joypleResultBuilder = new JoypleResult.Builder<>();
        JSONArray jsonArray = new JSONArray();
        for (APurchase purchase : requestPurchaseList) {
            try {
                jsonArray.put(purchase.getOriginalJson());
            } catch (JSONException e) {}
        }
        JoypleLogger.d(TAG + "purchaseNewArr json : " + jsonArray.toString());

        // A one-count latch turns the async server call into a blocking return for the caller.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        JoypleIabAPI.requestPurchaseHistoryRestoreNew(JoypleGameInfoManager.GetInstance().getBillingUser(), jsonArray.toString(), new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    if(result.getErrorCode() == -109) {
                        // -109 is recorded with the same status as success, but no purchases are
                        // consumed.
                        joypleResultBuilder.status(1);
                    } else {
                        joypleResultBuilder.status(0);
                        joypleResultBuilder.error(result.getErrorCode(), result.getErrorMessage());
                    }
                    countDownLatch.countDown();
                    return;
                }

                JoypleLogger.d(TAG + "history restoreItems onSuccess!");

                // Takes the non-empty "receipt" strings from the "restores" array, skipping
                // missing entries and empty receipts.
                JSONArray receiptDataArray = result.getContent().optJSONArray("restores");
                List<String> receiptArray = new ArrayList<>();
                if (receiptDataArray != null) {
                    for (int i = 0; i < receiptDataArray.length(); i++) {
                        JSONObject jsonObject = receiptDataArray.optJSONObject(i);
                        if (jsonObject != null) {
                            String receipt = jsonObject.optString("receipt");
                            if (!TextUtils.isEmpty(receipt)) {
                                receiptArray.add(receipt);
                            }
                        }
                    }
                }

                // Each receipt is matched to a purchase by token, stopping at the first match.
                // With receipts [t1] and tokens t1 and t2, only the t1 purchase is consumed.
                List<APurchase> consumePurchase = new ArrayList<>();
                for (String receipt : receiptArray) {
                    for (APurchase purchase : requestPurchaseList) {
                        if (receipt.equals(purchase.getToken())){
                            consumePurchase.add(purchase);
                            break;
                        }
                    }
                }
                // Only purchases whose tokens came back as receipts are consumed. The others stay
                // unconsumed in the market.
                consumePurchaseItemWithList(consumePurchase);

                joypleResultBuilder.status(1);
                countDownLatch.countDown();
            }
        });

        try {
            // If the wait is interrupted, the method returns whatever the builder holds at that
            // moment.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return joypleResultBuilder.build();
    }

    /**
     * Sends legacy purchases (those with a payment key) to the old restore API and consumes them
     * when the call succeeds or fails with -109.
     */
    private void requestPurchaseHistoryLegacy(List<APurchase> requestPurchaseList) {
        final JoypleResult.Builder<List<String>>  joypleResultBuilder = new JoypleResult.Builder<>();
        // The builder starts as a success with an empty key list, and the success path replaces
        // that list with the parsed payment keys.
        joypleResultBuilder.status(1);
        joypleResultBuilder.content(new ArrayList<String>());

        JSONArray jsonArray = new JSONArray();
        for (APurchase purchase : requestPurchaseList) {
            try {
                jsonArray.put(purchase.getOriginalJson());
            } catch (JSONException e) {}
        }
        JoypleLogger.d(TAG + "purchaseLegacyArr json : " + jsonArray.toString());

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        JoypleIabAPI.requestPurchaseHistoryRestore(JoypleGameInfoManager.GetInstance().getBillingUser(), jsonArray.toString(), new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    if(result.getErrorCode() == -109) {
                        // -109 still consumes the whole batch. Other errors consume nothing.
                        consumePurchaseItemWithList(requestPurchaseList);
                    }
                    countDownLatch.countDown();
                    return;
                }

                consumePurchaseItemWithList(requestPurchaseList);

                // The keys are parsed from the single "payment_key" string, the same way as in the
                // other restore paths.
                String paymentKeyString = result.getContent().optString("payment_key");
                joypleResultBuilder.content(BillingUtils.GetPaymentKeys(paymentKeyString));

                countDownLatch.countDown();
            }
        });

        try {
            // Waits for the server callback before returning.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        joypleResultBuilder.build();
    }

    /**
     * Fire-and-forget consume. It does nothing when no service is set, and the consume result is
     * ignored.
     */
    private void consumePurchaseItem(final APurchase purchase) {
        IIabService iabService = mBillingServiceRef.get();
        if (iabService == null) {
            return;
        }

        // The empty callback means consume failures are not reported or retried here.
        iabService.consume(purchase, new IJoypleResultCallback<Void>(){
            @Override
            public void onResult(JoypleResult<Void> result) {
            }
        });
    }

    /**
     * Consumes each purchase in turn without waiting; a null list is ignored.
     */
    private void consumePurchaseItemWithList(List<APurchase> purchases) {
        if (purchases == null) {
            return;
        }

        for (APurchase item : purchases) {
            consumePurchaseItem(item);
        }
    }

    /**
     * The check and the set happen under one lock, so two threads cannot both start an operation.
     */
    private JoypleResult<Void> flagStartAsync(String operation) {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                // Error code 3 carries both the requested and the running operation names, for
                // diagnosis.
                return JoypleResult.GetFailResult(3,
                        "Can't start async operation (" +
                                operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            JoypleLogger.d(TAG + "Starting async operation: " + operation);

            return JoypleResult.GetSuccessResult();
        }
    }

    /**
     * Clears the flag unconditionally. Calling it when no operation is running just resets the
     * state again.
     */
    private void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            JoypleLogger.d(TAG + "Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    /**
     * Returns false when no service exists, so the host can treat the result as not handled by
     * billing.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        IIabService iabService = mBillingServiceRef.get();

        if (iabService == null) {
            return false;
        }
        return iabService.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Forwarded only while a service exists. Before init or after stopService this does nothing.
     */
    public void onResume() {
        IIabService iabService = mBillingServiceRef.get();
        if (iabService != null) {
            iabService.onResume();
        }
    }

    /**
     * Same as onResume: forwarded only to a live service.
     */
    public void onPause() {
        IIabService iabService = mBillingServiceRef.get();
        if (iabService != null) {
            iabService.onPause();
        }
    }
}
