/*
 * execute hands work to a single-thread executor made on first use for its type, so COMMON and
 * BILLING work run side by side while each keeps its own order.
 */
package com.galvano.platform.common.core;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background worker thread per type. Work of one type runs in the order it was handed in.
 */
public class JoypleThreadManager {

    public enum EThreadType {
        COMMON,
        BILLING
    }

    private final Map<EThreadType, ExecutorService> mExecutors = new EnumMap<>(EThreadType.class);

    private static final class ThreadManagerHolder {
        public static final JoypleThreadManager INSTANCE = new JoypleThreadManager();
    }

    public static JoypleThreadManager GetInstance() {
        return ThreadManagerHolder.INSTANCE;
    }

    /**
     * Synchronized so two threads asking for a new type at once create only one executor.
     */
    public synchronized void execute(EThreadType type, Runnable runnable) {
        ExecutorService executor = mExecutors.get(type);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "Joyple-" + type.name());
                // Daemon threads do not keep the JVM from exiting; the name, such as
                // Joyple-BILLING, shows the type in thread dumps.
                thread.setDaemon(true);
                return thread;
            });
            mExecutors.put(type, executor);
        }
        executor.execute(runnable);
    }
}
