/*
 * Static helpers for the tests. startSdk starts PlatformServer and initializes the SDK for each
 * test with a fresh game code. await and waitUntil poll a condition while draining the main
 * looper, and fail after ten seconds.
 */
package com.galvano.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galvano.platform.common.JoypleCommonService;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.Market;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import platformserver.PlatformServer;

/**
 * Shared by the tests: starts the SDK as a game does, and waits for results that arrive on the
 * main looper.
 */
public final class TestSupport {

    /**
     * The counter is incremented before each use, so the first game code is 1001 and no two tests
     * in one JVM share a code.
     */
    private static final AtomicInteger GAME_CODE = new AtomicInteger(1000);

    private TestSupport() {
    }

    /** Starts the platform server stand-in and initializes the SDK for a new game code. */
    public static int startSdk(Activity activity) throws Exception {
        PlatformServer.start();
        // The SDK keeps the first context of the process; each Robolectric test has a new one.
        Field mainContext = JoypleGameInfoManager.class.getDeclaredField("mMainContext");
        mainContext.setAccessible(true);
        mainContext.set(JoypleGameInfoManager.GetInstance(), null);
        int gameCode = GAME_CODE.incrementAndGet();
        JoypleCommonService.GetInstance().initialize(activity, "secret-" + gameCode, gameCode, Market.GOOGLE);
        return gameCode;
    }

    /** Idles the main looper until the reference is set; fails after 10 seconds. */
    public static <T> T await(AtomicReference<T> reference) throws InterruptedException {
        waitUntil(() -> reference.get() != null);
        return reference.get();
    }

    /** Idles the main looper until the condition holds; fails after 10 seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            // Idling runs every task already queued on the main looper, where the results arrive;
            // the 5 ms sleep gives other threads time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
