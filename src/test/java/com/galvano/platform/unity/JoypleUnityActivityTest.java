/*
 * Starts JoypleUnityActivity with Robolectric and checks what it forwards: lifecycle calls and the
 * keep-screen-on flag, activity results split between billing and ActivityResultHelper, permission
 * results to JoyplePermissionService, and billing shutdown on destroy. A dynamic proxy is written
 * by reflection into JoypleBillingService's reference as the started billing service, and it
 * records the name of every call it receives.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.galvano.platform.TestSupport;
import com.galvano.platform.billing.IIabService;
import com.galvano.platform.billing.JoypleBillingService;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.permission.JoyplePermissionInfo;
import com.galvano.platform.common.permission.JoyplePermissionService;
import com.galvano.platform.common.permission.PermissionStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** JoypleUnityActivity, started as Android starts it, hands its lifecycle and results to the plug-ins, and stops billing when destroyed. */
@RunWith(RobolectricTestRunner.class)
public class JoypleUnityActivityTest {

    /**
     * Request code the proxy claims as the store's own; any other code is left for other handlers.
     */
    private static final int STORE_REQUEST = 7001;

    @SuppressWarnings("unchecked")
    private static AtomicReference<IIabService> billingService() throws Exception {
        Field ref = JoypleBillingService.class.getDeclaredField("mBillingServiceRef");
        ref.setAccessible(true);
        // Returns the AtomicReference inside the singleton that holds the started billing service,
        // so setting it changes what the activity forwards to.
        return (AtomicReference<IIabService>) ref.get(JoypleBillingService.GetInstance());
    }

    @After
    public void stopStore() throws Exception {
        // Clears the proxy so a later test does not find a started store in the shared singleton.
        billingService().set(null);
    }

    @Test
    public void forwardsLifecycleActivityResultsAndPermissionResults() throws Exception {
        // A started store that takes the results of its own request code.
        final List<String> store = new ArrayList<>();
        billingService().set((IIabService) Proxy.newProxyInstance(IIabService.class.getClassLoader(),
                new Class<?>[] {IIabService.class}, (proxy, method, args) -> {
                    store.add(method.getName());
                    // handleActivityResult returns true only for STORE_REQUEST, meaning the result
                    // was consumed; every other method gets null.
                    return method.getName().equals("handleActivityResult") ? (Object) (STORE_REQUEST == (Integer) args[0]) : null;
                }));

        // setup runs create, start and resume, so by now the store has seen onResume and the
        // window flag is set.
        ActivityController<JoypleUnityActivity> host = Robolectric.buildActivity(JoypleUnityActivity.class).setup();
        Activity activity = host.get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(store.contains("onResume"));
        host.pause();
        // Pausing clears the keep-screen-on flag again.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(store.contains("onPause"));

        // Activity results: the store's goes to billing only; another reaches ActivityResultHelper.
        final AtomicReference<Integer> helper = new AtomicReference<>();
        ActivityResultHelper.startActivityForResult(activity, STORE_REQUEST, new Intent("store.PURCHASE"), (code, data) -> helper.set(code));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // The store consumed the 7001 result, so the helper's callback never ran.
        assertNull(helper.get());
        ActivityResultHelper.startActivityForResult(activity, 7002, new Intent("web.FILE"), (code, data) -> helper.set(code));
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // For 7002 the proxy returns false, so the result falls through to the helper, whose
        // callback gets RESULT_OK.
        assertEquals(Integer.valueOf(Activity.RESULT_OK), helper.get());

        // A permission result reaches the permission service and the game's callback.
        host.resume();
        final AtomicReference<JoyplePermissionInfo> answer = new AtomicReference<>();
        JoyplePermissionService.GetInstance().requestPermission(activity, "android.permission.CAMERA", false,
                result -> answer.set(result.getContent()));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Delivers the answer the way Activity receives permission results, under the
        // requestPermissions who-string, with granted results for the asked names.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertEquals(PermissionStatus.USER_ALLOWED, TestSupport.await(answer).getPermissionStatus());
        // The name comes back without its android.permission prefix.
        assertEquals("CAMERA", answer.get().getPermissionName());

        // A destroyed host leaves billing stopped.
        host.pause().stop().destroy();
        assertTrue(store.contains("stopIabService"));
        // Destroying the activity calls stopIabService on the store and empties the billing
        // reference.
        assertNull(billingService().get());
    }
}
