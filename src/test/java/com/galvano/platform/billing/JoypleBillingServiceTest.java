/*
 * Robolectric tests for JoypleBillingService, run against StandInStore and PlatformServer. Each
 * test initializes the SDK with a new game code, so the user key, the product IDs and the receipts
 * kept per user never carry over between tests. The helpers turn callback calls into blocking
 * ones. Tests then check result codes, saved receipts and whether the store still owns a purchase,
 * idling the main looper first where consumption finishes after the callback.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.StandInStore;
import com.galvano.platform.TestSupport;
import com.galvano.platform.billing.model.AItemInfo;
import com.galvano.platform.billing.model.ARequestItem;
import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.SubscriptionInfo;
import com.galvano.platform.billing.pg.google.GooglePurchase;
import com.galvano.platform.billing.pg.google.GoogleRequestItem;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import platformserver.BillingEndpoints;
import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class JoypleBillingServiceTest {

    /**
     * The service is a process-wide singleton, so setUp stops it before each test; otherwise a
     * service left running by an earlier test would answer init at once.
     */
    private final JoypleBillingService billing = JoypleBillingService.GetInstance();
    private Activity activity;
    private String userKey;
    private String gem;
    private String vip;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        int gameCode = TestSupport.startSdk(activity);
        billing.stopService();
        StandInStore.reset();
        userKey = "user-" + gameCode;
        gem = "gem." + gameCode;
        vip = "vip." + gameCode;
        // gem is a one-time product and vip a subscription; their price strings decide the
        // currency symbols checked in the inventory test.
        StandInStore.setProductDetails(gem, "inapp", "US$ 0.99");
        StandInStore.setProductDetails(vip, "subs", "US$ 4.99");
    }

    /**
     * Passes result::set as the callback and blocks in TestSupport.await until it is called,
     * failing after ten seconds if it never is.
     */
    private static <T> JoypleResult<T> await(Consumer<IJoypleResultCallback<T>> call) throws Exception {
        AtomicReference<JoypleResult<T>> result = new AtomicReference<>();
        call.accept(result::set);
        return TestSupport.await(result);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses country code KR and this test's user key; the purchase test checks that KR is sent with
     * the payment key request.
     */
    private void init() throws Exception {
        assertTrue(this.<Void>await(cb -> billing.init(activity, "KR", userKey, cb)).isSuccess());
    }

    private JoypleResult<String> buy(boolean subscription, String productId) throws Exception {
        // Quantity 1 with fixed context and order strings; on success, the result content is the
        // payment key.
        return await(cb -> billing.buyItem(activity, subscription, productId, 1, "ctx", "order", cb));
    }

    private List<JSONObject> receipts() {
        // Receipts the server saved for this user, in the order they were saved; an empty list
        // when there are none.
        List<JSONObject> receipts = BillingEndpoints.RECEIPTS.get(userKey);
        return receipts == null ? Collections.emptyList() : receipts;
    }

    // Job 15
    @Test
    public void initStartsTheStoreModuleOnceAndStopLetsItStartAnew() throws Exception {
        init();
        assertEquals("KR", JoypleGameInfoManager.GetInstance().getBillingCountryCode());

        AtomicReference<JoypleResult<Void>> again = new AtomicReference<>();
        // The two-argument init reuses the running connection and calls back before returning, so
        // the result is already set.
        billing.init(activity, again::set);
        assertTrue("a running service answers at once", again.get().isSuccess());

        billing.stopService();
        AtomicReference<JoypleResult<Void>> restarted = new AtomicReference<>();
        // After stopService, the callback is not called before init returns, because it waits for
        // a new store connection.
        billing.init(activity, restarted::set);
        assertNull("a stopped service connects to the store anew", restarted.get());
        assertTrue(TestSupport.await(restarted).isSuccess());
        assertEquals(1, this.<List<AItemInfo>>await(cb -> billing.queryInventory(false, gem, cb)).getContent().size());
    }

    // Job 16
    @Test
    public void queryInventoryGivesTheStoreDetailsAndCachesThem() throws Exception {
        init();
        String gem2 = gem + ".big";
        StandInStore.setProductDetails(gem2, "inapp", "1,200₩");

        List<AItemInfo> one = this.<List<AItemInfo>>await(cb -> billing.queryInventory(false, gem, cb)).getContent();
        assertEquals(1, one.size());
        assertEquals("US$ 0.99", one.get(0).getPrice());
        // From "US$ 0.99" the symbol is "US$"; from "1,200₩" below, it is "₩", which comes after
        // the amount.
        assertEquals("US$", one.get(0).getCurrencySymbol());

        List<AItemInfo> two = this.<List<AItemInfo>>await(cb -> billing.queryInventory(false, new ArrayList<>(Arrays.asList(gem, gem2)), cb)).getContent();
        assertEquals(2, two.size());
        // Results come back in the order the IDs were requested, so index 1 is gem2.
        assertEquals("₩", two.get(1).getCurrencySymbol());

        // The store now prices gem at US$ 1.99, yet the next query returns the earlier details, so
        // a product already queried is served from the cache.
        StandInStore.setProductDetails(gem, "inapp", "US$ 1.99");
        AItemInfo cached = this.<List<AItemInfo>>await(cb -> billing.queryInventory(false, gem, cb)).getContent().get(0);
        assertEquals("US$ 0.99", cached.getPrice());
        assertEquals(1, this.<List<AItemInfo>>await(cb -> billing.queryInventory(true, vip, cb)).getContent().size());
    }

    // Job 17
    @Test
    public void buyItemGetsAKeyAndEndsUnpaidUnlessTheStoreReturnsAPurchase() throws Exception {
        init();
        // With no purchase set to return, the buy ends with code 1, after a payment key was
        // already requested from /pay/key; no receipt is saved.
        JoypleResult<String> unpaid = buy(false, gem);
        assertFalse(unpaid.isSuccess());
        assertEquals(1, unpaid.getErrorCode());
        assertEquals("KR", PlatformServer.lastCall("/pay/key").param("country_code"));
        assertTrue(receipts().isEmpty());

        StandInStore.setPurchaseToReturn(gem);
        JoypleResult<String> paid = buy(false, gem);
        assertTrue(paid.getErrorMessage(), paid.isSuccess());
        // On success, the content is the payment key issued by the server, which starts with PK.
        assertTrue(paid.getContent().startsWith("PK"));
        assertEquals(1, receipts().size());
        assertEquals(paid.getContent(), receipts().get(0).getString("payment_key"));
        assertEquals(gem, receipts().get(0).getString("product_id"));
        // Consumption finishes only after the main looper idles, so ownership is checked after
        // idle.
        idle();
        assertFalse("consumed", StandInStore.isOwned(gem));
    }

    // Job 18
    @Test
    public void restoresReturnWhatTheStoreAndTheServerHold() throws Exception {
        init();
        StandInStore.setPurchaseToReturn(vip);
        String subscriptionKey = buy(true, vip).getContent();
        assertFalse(buy(false, gem).isSuccess());
        // Adding an owned purchase directly in the store leaves a paid gem whose payment key was
        // taken by the failed buy; restore must find this case.
        StandInStore.addOwnedPurchase(activity, gem);

        RestoreItemInfo restored = this.<RestoreItemInfo>await(cb -> billing.restoreItems(activity, cb)).getContent();
        // restoreItems returns only the failed gem buy's key, not the subscription key, and lists
        // the owned gem as an external purchase.
        assertEquals(1, restored.getPaymentKeys().size());
        String failedKey = restored.getPaymentKeys().get(0);
        assertNotEquals(subscriptionKey, failedKey);
        assertEquals(Collections.singletonList(gem), restored.getExternalPurchases());

        // Subscriptions come back through their own calls, and both carry the key from the
        // successful subscription buy.
        RestoreItemInfo subscriptions = this.<RestoreItemInfo>await(cb -> billing.restoreSubscriptionItems(cb)).getContent();
        assertEquals(Collections.singletonList(subscriptionKey), subscriptions.getPaymentKeys());
        List<SubscriptionInfo> list = this.<List<SubscriptionInfo>>await(cb -> billing.requestSubscriptions(cb)).getContent();
        assertEquals(1, list.size());
        assertEquals(vip, list.get(0).getProductId());
        assertEquals(subscriptionKey, list.get(0).getPaymentKey());

        RestoreItemInfo history = this.<RestoreItemInfo>await(cb -> billing.restoreItemsWithHistory(cb)).getContent();
        // The history restore returns the failed key, saves the owned gem as the second receipt,
        // and then consumes the gem.
        assertEquals(Collections.singletonList(failedKey), history.getPaymentKeys());
        assertEquals(gem, receipts().get(1).getString("product_id"));
        idle();
        assertFalse("consumed", StandInStore.isOwned(gem));
    }

    // Job 19
    @Test
    public void externalPurchaseIsSavedUnderTheGivenKeyAndTheActivityCallsReachTheStore() throws Exception {
        init();
        assertFalse(buy(false, gem).isSuccess());
        StandInStore.addOwnedPurchase(activity, gem);
        String failedKey = this.<RestoreItemInfo>await(cb -> billing.restoreItems(activity, cb)).getContent().getPaymentKeys().get(0);

        JoypleResult<String> external = await(cb -> billing.buyItemWithExternalPurchase(gem, failedKey, cb));
        assertTrue(external.getErrorMessage(), external.isSuccess());
        assertEquals(failedKey, external.getContent());
        assertEquals(failedKey, receipts().get(0).getString("payment_key"));
        // Once credited, the key no longer appears in restoreItems.
        assertTrue(this.<RestoreItemInfo>await(cb -> billing.restoreItems(activity, cb)).getContent().getPaymentKeys().isEmpty());
        assertFalse("consumed", StandInStore.isOwned(gem));

        // The billing service does not take this unrelated result with no data.
        assertFalse(billing.handleActivityResult(1, Activity.RESULT_OK, null));
        StandInStore.disconnect();
        String vip2 = vip + ".2";
        StandInStore.setProductDetails(vip2, "subs", "US$ 9.99");
        // With the store disconnected, a query for an uncached product fails with -1; vip2 is new,
        // so the cache cannot answer it.
        assertEquals(-1, this.<List<AItemInfo>>await(cb -> billing.queryInventory(true, vip2, cb)).getErrorCode());
        // Pause and resume, followed by idling, restore the store connection, so the same query
        // then succeeds.
        billing.onPause();
        billing.onResume();
        idle();
        assertTrue(this.<List<AItemInfo>>await(cb -> billing.queryInventory(true, vip2, cb)).isSuccess());
    }

    @Test
    public void callsWithoutABillingUserOrServiceFail() throws Exception {
        // setUp stopped the service and no user is set: queries and external purchases fail with
        // 15, while an empty user key and the subscription request fail with -3600.
        assertEquals(15, this.<List<AItemInfo>>await(cb -> billing.queryInventory(false, gem, cb)).getErrorCode());
        assertEquals(-3600, this.<Void>await(cb -> billing.init(activity, "KR", "", cb)).getErrorCode());
        assertEquals(-3600, this.<List<SubscriptionInfo>>await(cb -> billing.requestSubscriptions(cb)).getErrorCode());
        assertEquals(15, this.<String>await(cb -> billing.buyItemWithExternalPurchase(gem, "key", cb)).getErrorCode());
    }

    @Test
    public void aBuyWhileAnotherRunsIsBusyAndAFailedBuyFreesTheFlag() throws Exception {
        init();
        AtomicReference<JoypleResult<String>> first = new AtomicReference<>();
        // The first buy is started without waiting, so the second starts while the first still
        // runs and fails with code 3.
        billing.buyItem(activity, false, gem, 1, "ctx", "order", first::set);
        JoypleResult<String> second = buy(false, gem);
        assertEquals(3, second.getErrorCode());
        // The first buy still ends on its own, unpaid, with code 1.
        assertEquals(1, TestSupport.await(first).getErrorCode());

        // An unknown product fails with 4; the next buy succeeding shows that this failure
        // released the busy state.
        assertEquals(4, buy(false, "unknown." + gem).getErrorCode());
        StandInStore.setPurchaseToReturn(gem);
        assertTrue(buy(false, gem).isSuccess());
    }

    @Test
    public void aReceiptIsAcceptedOnlyUnderAnIssuedUnusedKey() throws Exception {
        init();
        assertFalse(buy(false, gem).isSuccess());
        StandInStore.addOwnedPurchase(activity, gem);
        String failedKey = this.<RestoreItemInfo>await(cb -> billing.restoreItems(activity, cb)).getContent().getPaymentKeys().get(0);

        // A key the server never issued is refused with -106, and the purchase stays owned, which
        // lets the correct key credit it next.
        assertEquals(-106, this.<String>await(cb -> billing.buyItemWithExternalPurchase(gem, failedKey + "0", cb)).getErrorCode());
        idle();
        assertTrue("an unknown receipt is kept", StandInStore.isOwned(gem));
        assertTrue(this.<String>await(cb -> billing.buyItemWithExternalPurchase(gem, failedKey, cb)).isSuccess());

        StandInStore.addOwnedPurchase(activity, gem);
        this.<RestoreItemInfo>await(cb -> billing.restoreItems(activity, cb));
        // Reusing a key that already has a receipt is refused with -104, but the duplicate
        // purchase is consumed and no second receipt is saved.
        assertEquals(-104, this.<String>await(cb -> billing.buyItemWithExternalPurchase(gem, failedKey, cb)).getErrorCode());
        idle();
        assertFalse("a receipt already credited is consumed", StandInStore.isOwned(gem));
        assertEquals(1, receipts().size());
    }

    @Test
    public void theServerCreditsOnlyPurchasesTheStoreMadeForTheirKeysProduct() throws Exception {
        init();
        assertFalse(buy(true, vip).isSuccess());
        // The unpaid subscription buy leaves an issued vip key with no receipt, and restoreItems
        // returns it.
        String vipKey = this.<RestoreItemInfo>await(cb -> billing.restoreItems(activity, cb)).getContent().getPaymentKeys().get(0);

        ARequestItem item = new GoogleRequestItem(userKey, "subs", vip, 1, "", "");
        item.setPaymentKey(vipKey);
        String madeUp = "{\"orderId\":\"GPA.1234-5678-9012-34567\",\"productId\":\"" + vip + "\",\"purchaseToken\":\"typed-in\"}";
        // A purchase JSON written by hand, with a signature the store did not produce, is refused
        // with -107, both as a receipt and inside a history restore.
        assertEquals(-107, this.<JSONObject>await(cb -> JoypleIabAPI.requestSaveReceipt(new GooglePurchase(madeUp, "not-a-signature", item), cb)).getErrorCode());
        assertEquals(-107, this.<JSONObject>await(cb -> JoypleIabAPI.requestPurchaseHistoryRestoreNew(userKey, "[" + madeUp + "]", cb)).getErrorCode());

        StandInStore.addOwnedPurchase(activity, gem);
        // A real gem purchase offered under the vip key is also refused with -107, because the
        // product does not match the key; the gem stays owned and nothing is credited.
        assertEquals(-107, this.<String>await(cb -> billing.buyItemWithExternalPurchase(gem, vipKey, cb)).getErrorCode());
        idle();
        assertTrue(StandInStore.isOwned(gem));
        assertTrue(receipts().isEmpty());
        assertTrue(this.<List<SubscriptionInfo>>await(cb -> billing.requestSubscriptions(cb)).getContent().isEmpty());

        // The history restore here credits the owned gem as receipt 0, so the later vip buy
        // becomes receipt 1.
        this.<RestoreItemInfo>await(cb -> billing.restoreItemsWithHistory(cb));
        StandInStore.setPurchaseToReturn(vip);
        assertTrue(buy(true, vip).isSuccess());
        assertEquals(Arrays.asList(gem, vip), Arrays.asList(receipts().get(0).getString("product_id"), receipts().get(1).getString("product_id")));
    }
}
