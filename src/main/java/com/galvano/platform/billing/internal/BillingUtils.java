/*
 * Static helpers for the billing layer. They pick and instantiate, by reflection, the in-app
 * billing backend for the configured market, check that billing is ready, parse price strings and
 * payment-key lists, and keep a SharedPreferences record pairing each payment key with its order
 * id. CreateIabServe reads the market from JoypleGameInfoManager and, in the ONESTORE case, the
 * manifest API version through getOneStoreClinetApiVersion, which also stores it in a shared
 * static field. SaveLocalPayInfo and GetLocalPayInfo read and write the same JSON array under one
 * preference key. IsSaveReceiptRetry is built on IsConsume, so changing the consume codes also
 * changes retry decisions.
 */
package com.galvano.platform.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.galvano.platform.billing.IIabService;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {
    private static final String TAG = JoypleUtil.GetClassTagName(BillingUtils.class);
    /**
     * Preference key holding a JSON array of objects with payment_key and order_id;
     * SaveLocalPayInfo and GetLocalPayInfo both use it.
     */
    private static final String LOCAL_SAVE_PAYINFO_KEY = "local_save_payinfo";

    /**
     * Class names loaded by reflection in CreateIabServe; each must name a class with the exact
     * constructor signature requested there, or creation ends in fail code 3.
     */
    private static final String BILLING_GOOGLE_PATH = "com.galvano.platform.billing.pg.google.GoogleIabService";
    private static final String BILLING_ONESTORE_V4_PATH = "com.galvano.platform.billing.pg.oneStore.v4.OneStoreIabService";
    private static final String BILLING_ONESTORE_V5_PATH = "com.galvano.platform.billing.pg.oneStore.v5.OneStoreIabService";
    private static final String BILLING_ONESTORE_V6_PATH = "com.galvano.platform.billing.pg.oneStore.v6.OneStoreIabService";
    private static final String BILLING_ONESTORE_V7_PATH = "com.galvano.platform.billing.pg.oneStore.v7.OneStoreIabService";
    private static final String BILLING_MYCARD_PATH = "com.galvano.platform.billing.pg.mycard.MyCardIabService";
    private static final String BILLING_ALIPAY_PATH = "com.galvano.platform.billing.pg.alipay.AlipayIabService";
    private static final String BILLING_AMAZON_PATH = "com.galvano.platform.billing.pg.amazon.AmazonIabService";
    private static final String BILLING_GALVANO_PATH = "com.galvano.platform.billing.pg.galvano.GalvanoIabService";
    private static final String BILLING_FACEBOOK_PATH = "com.galvano.platform.billing.pg.facebook.FacebookIabService";

    /**
     * True unless the code is -106 or one that IsConsume accepts; for example 0 gives true, while
     * -6 or -106 give false.
     */
    public static boolean IsSaveReceiptRetry(int errorCode) {
        return 		errorCode != -106
                && 	!IsConsume(errorCode);
    }

    /**
     * Keeps every character that is not a digit, whitespace, dot or comma, in order: "US$ 4.99"
     * yields "US$", "12.50 EUR" yields "EUR", and a price made only of digits and separators
     * yields an empty string.
     */
    public static String GetCurrencySymbol(String price) {
        StringBuilder symbolBuilder = new StringBuilder();

        Pattern tempPattern = Pattern.compile("[^0-9\\s.,]");
        Matcher matcher = tempPattern.matcher(price);
        while (matcher.find()) {
            symbolBuilder.append(matcher.group());
        }

        return symbolBuilder.toString();
    }

    public static void SaveLocalPayInfo(Context context, String paymentKey, String orderId) {
        // A null or empty payment key is ignored, so nothing is stored for it.
        if (paymentKey == null || paymentKey.length() <= 0) {
            return;
        }

        SharedPreferences preferences = JoypleSharedPreferenceManager.getCommonPreferences(context);
        // The stored value is a JSON array string; the empty default means nothing has been saved
        // yet.
        String local_save_payinfo = preferences.getString(LOCAL_SAVE_PAYINFO_KEY, "");

        JSONArray localPayinfoAy = null;

        try {
            if (local_save_payinfo.length() == 0) {
                localPayinfoAy = new JSONArray();
            }
            else {
                localPayinfoAy = new JSONArray(local_save_payinfo);
                // Scans from the newest entry backwards and stops at the first one with the same
                // payment key, so at most one old entry is replaced per call.
                for (int i = localPayinfoAy.length() - 1; i >= 0; --i) {
                    JSONObject savedPayinfoInfo = localPayinfoAy.optJSONObject(i);
                    if (savedPayinfoInfo != null) {
                        String tempPaymentKey = savedPayinfoInfo.getString("payment_key");
                        String tempOrderID = savedPayinfoInfo.getString("order_id");

                        if (tempPaymentKey.equals(paymentKey)) {
                            // The identical pair is already stored, so preferences are not
                            // rewritten; saving (k, 7) over [(k, 7)] writes nothing, while saving
                            // (k, 8) turns it into [(k, 8)].
                            if (tempOrderID.equals(orderId)) {
                                return;
                            }
                            localPayinfoAy.remove(i);
                            break;
                        }
                    }
                }
            }

            JSONObject saveObj = new JSONObject();
            saveObj.put("payment_key", paymentKey);
            saveObj.put("order_id", orderId);
            // The new pair goes at the end, making it the newest entry, which GetLocalPayInfo
            // finds first.
            localPayinfoAy.put(saveObj);
        }
        catch (JSONException e) {
            JoypleLogger.d(TAG + "exception: " + e);
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOCAL_SAVE_PAYINFO_KEY, localPayinfoAy.toString());

        // commit writes synchronously, so the record is persisted before the method returns.
        editor.commit();
    }

    /**
     * Returns the newest stored pair for the payment key. It returns null when the key is null or
     * empty, when nothing is saved, when no entry matches, or when the stored JSON cannot be read,
     * because the JSONException is swallowed and falls through to null.
     */
    public static LocalPayInfo GetLocalPayInfo(Context context, String paymentKey) {
        if (paymentKey != null && paymentKey.length() > 0) {
            SharedPreferences preferences = JoypleSharedPreferenceManager.getCommonPreferences(context);
            String local_save_payinfo = preferences.getString(LOCAL_SAVE_PAYINFO_KEY, "");
            if (local_save_payinfo.length() == 0) return null;
            JoypleLogger.d(TAG + "localPayInfo : " + local_save_payinfo);
            try {
                JSONArray localPayinfoAy = new JSONArray(local_save_payinfo);

                for (int i = localPayinfoAy.length() - 1; i >= 0; --i) {
                    JSONObject savedPinfoInfo = localPayinfoAy.optJSONObject(i);
                    if (savedPinfoInfo != null) {
                        String localPaymentKey = savedPinfoInfo.getString("payment_key");
                        if (localPaymentKey.equals(paymentKey)) {
                            String localOrderId = savedPinfoInfo.getString("order_id");
                            return new LocalPayInfo(localPaymentKey, localOrderId);
                        }
                    }
                }
            }

            catch (JSONException e) {

            }
        }

        return null;
    }


    /**
     * Checks run in order: a null service fails with code 15 before the billing user is read, an
     * empty billing user then fails with -3600, and otherwise the result is success.
     */
    static public JoypleResult<Void> CheckDefaultBilling(IIabService iabService) {

        if(iabService == null){
            return JoypleResult.GetFailResult(15, "Market initialization failed. Please call after Market initialization.");
        }


        if(ObjectUtils.isEmpty(JoypleGameInfoManager.GetInstance().getBillingUser())){
            return JoypleResult.GetFailResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
        }

        return JoypleResult.GetSuccessResult();
    }

    /**
     * Reads each element with optString, so ["a","b"] gives a list of a and b; text that is not a
     * valid JSON array is swallowed and gives an empty list.
     */
    static public List<String> GetPaymentKeys(String enablePaymentKeys) {
        List<String> usePaymentKeysList = new LinkedList<String>();
        try{
            JSONArray paymentKeysArray = new JSONArray(enablePaymentKeys);
            for (int index = 0; index < paymentKeysArray.length(); index++) {
                usePaymentKeysList.add(paymentKeysArray.optString(index));
            }
        }
        catch (JSONException e){

        }

        return usePaymentKeysList;
    }

    /**
     * Probes for the Google Play Billing client class, letting the GOOGLE case fail with -3602
     * rather than a reflection error when that library is absent.
     */
    public static boolean existsGoogleBillingLib() {
        try {
            Class.forName("com.android.billingclient.api.BillingClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Loads the backend class for the market set in JoypleGameInfoManager by name and calls a
     * public constructor whose parameters differ per market: Activity, the JSONObject extras,
     * both, or none. Any missing class or constructor, constructor failure or failed cast is
     * caught and logged, and the method returns fail code 3 with errorMsg.
     */
    public static JoypleResult<IIabService> CreateIabServe(Activity activity, JSONObject marketExtras) {
        // Each case appends its module name before loading, so a failure message names the module
        // that could not be created.
        String errorMsg = "Not Found IAP Module (";

        try {
            switch (JoypleGameInfoManager.GetInstance().getMarket()) {
                case GOOGLE:
                    if (existsGoogleBillingLib() == false) {
                        return JoypleResult.GetFailResult(-3602, "Not Found Google Billing SDK");
                    }

                    errorMsg += "GOOGLE)";
                    Class<?> googleServiceClass = Class.forName(BILLING_GOOGLE_PATH);
                    Constructor<?> googleServiceConstructor = googleServiceClass.getConstructor(Activity.class);
                    return JoypleResult.GetSuccessResult((IIabService) googleServiceConstructor.newInstance(activity));
                case ONESTORE:
                    // The version comes from manifest metadata and picks the class: 4 and 5 take
                    // (Activity, JSONObject), while 6 and 7 take only Activity. For example,
                    // metadata value 5 loads the V5 class with the extras.
                    int apiVersion = getOneStoreClinetApiVersion(activity);

                    if(apiVersion == 4) {
                        errorMsg = errorMsg + "ONESTORE V4)";
                        Class<?> OneStoreV4ServiceClass = Class.forName(BILLING_ONESTORE_V4_PATH);
                        Constructor<?> OneStoreV4Constructor = OneStoreV4ServiceClass.getConstructor(Activity.class, JSONObject.class);
                        return JoypleResult.GetSuccessResult((IIabService) OneStoreV4Constructor.newInstance(activity, marketExtras));
                    }
                    else if(apiVersion == 5) {
                        errorMsg = errorMsg + "ONESTORE V5)";
                        Class<?> OneStoreV5ServiceClass = Class.forName(BILLING_ONESTORE_V5_PATH);
                        Constructor<?> OneStoreV5Constructor = OneStoreV5ServiceClass.getConstructor(Activity.class, JSONObject.class);
                        return JoypleResult.GetSuccessResult((IIabService) OneStoreV5Constructor.newInstance(activity, marketExtras));
                    }
                    else if(apiVersion == 6) {
                        errorMsg = errorMsg + "ONESTORE V6)";
                        Class<?> OneStoreV6ServiceClass = Class.forName(BILLING_ONESTORE_V6_PATH);
                        Constructor<?> OneStoreV6Constructor = OneStoreV6ServiceClass.getConstructor(Activity.class);
                        return JoypleResult.GetSuccessResult((IIabService) OneStoreV6Constructor.newInstance(activity));
                    }
                    else if(apiVersion == 7) {
                        errorMsg = errorMsg + "ONESTORE V7)";
                        Class<?> OneStoreV7ServiceClass = Class.forName(BILLING_ONESTORE_V7_PATH);
                        Constructor<?> OneStoreV7Constructor = OneStoreV7ServiceClass.getConstructor(Activity.class);
                        return JoypleResult.GetSuccessResult((IIabService) OneStoreV7Constructor.newInstance(activity));
                    }
                    // Reached for any version other than 4 to 7; control falls to fail code 3 with
                    // a message that names no module.
                    break;
                case MYCARD:
                    errorMsg += "MYCARD)";
                    Class<?> myCardServiceClass = Class.forName(BILLING_MYCARD_PATH);
                    Constructor<?> myCardServiceConstructor = myCardServiceClass.getConstructor(JSONObject.class);
                    return JoypleResult.GetSuccessResult((IIabService) myCardServiceConstructor.newInstance(marketExtras));
                case ALIPAY:
                    errorMsg += "ALIPAY)";
                    Class<?> alipayServiceClass = Class.forName(BILLING_ALIPAY_PATH);
                    Constructor<?> alipayServiceConstructor = alipayServiceClass.getConstructor(Activity.class, JSONObject.class);
                    return JoypleResult.GetSuccessResult((IIabService) alipayServiceConstructor.newInstance(activity, marketExtras));
                case AMAZON:
                    errorMsg += "AMAZON)";
                    Class<?>amazonServiceClass = Class.forName(BILLING_AMAZON_PATH);
                    Constructor<?>amazonServiceConstructor = amazonServiceClass.getConstructor(Activity.class);
                    return JoypleResult.GetSuccessResult((IIabService) amazonServiceConstructor.newInstance(activity));
                case PG_JOYPLE:
                    errorMsg += "GALVANO)";
                    Class<?>galvanoServiceClass = Class.forName(BILLING_GALVANO_PATH);
                    Constructor<?>galvanoServiceConstructor = galvanoServiceClass.getConstructor();
                    return JoypleResult.GetSuccessResult((IIabService) galvanoServiceConstructor.newInstance());
                case FACEBOOK_CLOUD:
                    errorMsg += "FACEBOOK_CLOUD)";
                    Class<?>facebookServiceClass = Class.forName(BILLING_FACEBOOK_PATH);
                    Constructor<?>facebookServiceConstructor = facebookServiceClass.getConstructor(Activity.class);
                    return JoypleResult.GetSuccessResult((IIabService) facebookServiceConstructor.newInstance(activity));
                // Markets without a case also end in fail code 3.
                default:
                    break;
            }
        }
        catch(Exception e) {
            JoypleLogger.e(e,"%s",e.getMessage());
        }

        return JoypleResult.GetFailResult(3, errorMsg);
    }

    /**
     * Holds the last version read from metadata. It stays -1 until metadata is found, and keeps
     * its previous value when metadata is null or the package lookup fails.
     */
    public static int oneStoreApiVersion = -1;
    public static int getOneStoreClinetApiVersion(Activity activity) {
        try {
            ApplicationInfo appInfo;
            appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // Bundle.getInt returns 0 when the key is absent, so a manifest without it gives
                // version 0, and CreateIabServe then creates no backend.
                oneStoreApiVersion = appInfo.metaData.getInt("iap:api_version");
            }

        } catch (PackageManager.NameNotFoundException e) {
            JoypleLogger.d(TAG + " Could not get package name " + e);
        }

        return oneStoreApiVersion;
    }

    /**
     * True for exactly five listed codes; IsSaveReceiptRetry reports each of them as not to be
     * retried.
     */
    public static boolean IsConsume(int errorCode) {

        return  errorCode == -6
                || errorCode == -104
                || errorCode == -110
                || errorCode == -115
                || errorCode == -419;
    }
}
