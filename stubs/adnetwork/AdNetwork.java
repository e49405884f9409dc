/*
 * Stand-in for the ad networks' SDKs (the AdMob and MAX mediation SDKs) that the in-app ads module
 * shows rewarded ads from, which can't be had here. One instance per network name, keeping what
 * such an SDK keeps in the app: the app it was initialized for, the app volume, and the rewarded
 * ads it loaded, each of which can be shown once. Results arrive on the main looper.
 */
package adnetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdNetwork {

    /** Error codes handed to LoadListener.onFailed and ShowListener.onFailed. */
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_INVALID_REQUEST = 2;
    public static final int ERROR_AD_REUSED = 3;
    public static final int ERROR_NO_ACTIVITY = 4;

    public interface InitListener {
        void onInitialized(List<AdapterStatus> statuses);
    }

    public interface LoadListener {
        void onLoaded(RewardedAd ad);

        void onFailed(int code, String message);
    }

    public interface ShowListener {
        void onRewarded();

        void onDismissed();

        void onFailed(int code, String message);
    }

    /** State of one adapter after initialize. */
    public static final class AdapterStatus {
        private final boolean mbReady;
        private final String mDescription;

        AdapterStatus(boolean ready, String description) {
            mbReady = ready;
            mDescription = description;
        }

        public boolean isReady() {
            return mbReady;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /** A loaded rewarded ad for one network ad unit. */
    public final class RewardedAd {
        private final String mAdUnitId;
        private boolean mbShown;

        RewardedAd(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public void show(Activity activity, final ShowListener listener) {
            final boolean noActivity = activity == null || activity.isFinishing();
            final boolean reused;
            synchronized (AdNetwork.this) {
                reused = mbShown;
                if (!reused && !noActivity) {
                    mbShown = true;
                }
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (noActivity) {
                        listener.onFailed(ERROR_NO_ACTIVITY, "No activity to show " + mAdUnitId);
                    } else if (reused) {
                        listener.onFailed(ERROR_AD_REUSED, "Ad " + mAdUnitId + " was already shown");
                    } else {
                        // The ad plays to its end: the user earns the reward, then the ad closes.
                        listener.onRewarded();
                        listener.onDismissed();
                    }
                }
            });
        }
    }

    private static final Map<String, AdNetwork> NETWORKS = new HashMap<>();

    private final String mName;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mInitializedPackage;
    private float mAppVolume = 1.0f;

    private AdNetwork(String name) {
        mName = name;
    }

    public static synchronized AdNetwork get(String name) {
        AdNetwork network = NETWORKS.get(name);
        if (network == null) {
            network = new AdNetwork(name);
            NETWORKS.put(name, network);
        }
        return network;
    }

    public void initialize(Context context, final InitListener listener) {
        final String packageName = context.getPackageName();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (AdNetwork.this) {
                    mInitializedPackage = packageName;
                }
                List<AdapterStatus> statuses = new ArrayList<>();
                // Initialization here always reports one ready adapter. A real mediation SDK
                // reports a status for each adapter, and some of those may not be ready.
                statuses.add(new AdapterStatus(true, mName + " adapter ready for " + packageName));
                listener.onInitialized(statuses);
            }
        });
    }

    public synchronized void setAppVolume(float volume) {
        mAppVolume = volume;
    }

    public void loadRewardedAd(Context context, final String adUnitId, final LoadListener listener) {
        final String packageName = context.getPackageName();
        final boolean initialized;
        synchronized (this) {
            initialized = packageName.equals(mInitializedPackage);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    listener.onFailed(ERROR_NOT_INITIALIZED, mName + " is not initialized for " + packageName);
                } else if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onFailed(ERROR_INVALID_REQUEST, "Invalid ad unit id");
                } else {
                    // This stub loads an ad for any non-empty ad unit id. A real network can also
                    // fail a load, for example when it has no ad to fill.
                    listener.onLoaded(new RewardedAd(adUnitId));
                }
            }
        });
    }
}
