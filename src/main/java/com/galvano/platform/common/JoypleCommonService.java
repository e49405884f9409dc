/*
 * Offers SDK-wide calls. initialize hands the game's settings to JoypleGameInfoManager, and
 * requestCountryCode asks the common server for a country code and passes it back through the
 * callback.
 */
package com.galvano.platform.common;

import android.app.Activity;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Singleton reached through GetInstance; it keeps no state of its own.
 */
public class JoypleCommonService {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleCommonService.class);

    /**
     * The holder class loads only on the first GetInstance call, and class loading makes that
     * single creation thread-safe without locks.
     */
    private static final class CommonServiceHolder {
        public static final JoypleCommonService INSTANCE = new JoypleCommonService();
    }

    public static JoypleCommonService GetInstance() {
        return CommonServiceHolder.INSTANCE;
    }

    /**
     * Starts the SDK for the game. Call it once from the game's first activity before other calls.
     */
    public void initialize(Activity activity, String clientSecret, int gameCode, Market market) {
        JoypleLogger.d(TAG + "initialize gameCode : %d, market : %s", gameCode, market);
        JoypleGameInfoManager.GetInstance().initialize(activity, clientSecret, gameCode, market);
    }

    /**
     * Asks the server for the country code of the given address ("" for this device). The server
     * also reads the device's MCC and locale.
     */
    public void requestCountryCode(String ip, final IJoypleResultCallback<String> callback) {
        String url = JoypleServer.getInstance().getCommonServerUrl() + "/country/code";

        // Sent as GET query parameters; the locale goes as a language tag such as "en-US".
        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("ip", ip)
                .addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc())
                .addParameters("locale", Locale.getDefault().toLanguageTag());

        new JSONRequestRunner(builder)
                .call(new JoypleServerResponseHandler(TAG + "requestCountryCode", new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> joypleResult) {
                        // A failed call is passed on as a fail result without reading the content.
                        if (!joypleResult.isSuccess()) {
                            callback.onResult(JoypleResult.GetFailResult(joypleResult));
                            return;
                        }
                        // The answer is the content's "country_code", or "" when the server sends
                        // none.
                        callback.onResult(JoypleResult.GetSuccessResult(joypleResult.getContent().optString("country_code")));
                    }
                }));
    }
}
