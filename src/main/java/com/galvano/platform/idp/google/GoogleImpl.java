/*
 * Checks that the Google library and Google Play services are usable, then creates one sign-in
 * service and one Play Games service and routes each request to one of them by auth type. The two
 * service fields are the only shared state: they stay null until an init call finds Play services
 * available. After that they are reused for the life of this object. Calls made before a
 * successful init return an empty string or false, report a failure, or return without ever
 * invoking their callback.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.google.EGoogeAuthType;
import com.galvano.platform.common.idp.google.IGoogleHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.ApplicationUtils;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.googlepc.GoogleInputGroup;

import java.util.List;

public class GoogleImpl implements IGoogleHelper {
    /**
     * Request code given to the Play services error dialog, so the activity's result handling can
     * tell the recovery flow apart from other requests.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 3001;
    private static String TAG = JoypleUtil.GetClassTagName(GoogleImpl.class);

    private GooglePlayGameService mGooglePlayGameService;
    private GoogleSignService mGoogleSignService;

    /**
     * Each path answers the callback once. The resolvable-error path answers later, from the
     * dialog's dismiss listener on the UI thread, and always with a failure. A caller whose user
     * installs or updates Play services must therefore call init again to get the services
     * created.
     */
    public void init(final Activity activity, boolean ignoreUpdate, final IJoypleResultCallback<Void> callback) {

        if (!ApplicationUtils.existsGoogleLib()) {
            callback.onResult(JoypleResult.GetFailResult(-500, "Not Find Google library..."));
            return;
        }

        // Any status other than SUCCESS, such as missing, disabled or outdated Play services, goes
        // down the failure branches.
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                // With ignoreUpdate set, a fixable problem fails at once without showing any UI.
                if (ignoreUpdate) {
                    callback.onResult(JoypleResult.GetFailResult(-500, "Ignore Google Update"));
                } else {
                    // The dialog is built and shown through runOnUiThread, so init can be called
                    // from a thread other than the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, REQUEST_CODE_RECOVER_PLAY_SERVICES);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    JoypleLogger.d(TAG + "isGooglePlayServicesAvailable false ");
                                    callback.onResult(JoypleResult.GetFailResult(-500, "Google Play Services must be installed"));
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            } else {
                // The error cannot be resolved by the user, so no dialog is offered, only a toast
                // (shown on the UI thread, like the dialog) and a failure.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "This device does not support Google Play services.", Toast.LENGTH_LONG).show();
                    }
                });
                // The failure is reported straight away, possibly before the posted toast appears.
                callback.onResult(JoypleResult.GetFailResult(-500, "This device does not support Google Play services."));
            }
        } else {
            // Creation is lazy and guarded, so repeated successful init calls keep the existing
            // services and do not run their init again.
            if (mGoogleSignService == null) {
                mGoogleSignService = new GoogleSignService();
                mGoogleSignService.init();
            }

            if (mGooglePlayGameService == null) {
                mGooglePlayGameService = new GooglePlayGameService();
                mGooglePlayGameService.init(activity);
            }

            callback.onResult(JoypleResult.GetSuccessResult());
        }
    }

    /**
     * Key mappings passed here are ignored.
     */
    public void setInputKeyMapping(Activity activity, List<GoogleInputGroup> groups) {
        // No-op in this implementation.
    }

    /**
     * Dispatches only GOOGLE and PLAY_GAME. For any other type, or when the matching service was
     * never created, the callback is never invoked, so a caller waiting on it would wait forever.
     */
    public void goolgeLogIn(Activity activity, EGoogeAuthType type, IJoypleResultCallback<Void> callback) {

        if (type == EGoogeAuthType.GOOGLE) {
            if (mGoogleSignService != null) {
                mGoogleSignService.logIn(activity, callback);
            }
        }

        if (type == EGoogeAuthType.PLAY_GAME) {
            if (mGooglePlayGameService != null) {
                mGooglePlayGameService.logIn(activity, callback);
            }
        }
    }

    public void googleAutoLogin(Activity activity, EGoogeAuthType type, IJoypleResultCallback<Void> callback) {

        if (type == EGoogeAuthType.GOOGLE) {
            if (mGoogleSignService != null) {
                mGoogleSignService.autoLogin(activity, callback);
            }
        }

        if (type == EGoogeAuthType.PLAY_GAME) {
            if (mGooglePlayGameService != null) {
                mGooglePlayGameService.autoLogin(activity, callback);
            }
        }
    }

    /**
     * For GOOGLE the sign-out call returns no result, so success is reported here once it
     * finishes. For PLAY_GAME the callback is handed to the service. With no service, nothing is
     * reported.
     */
    public void googleLogOut(EGoogeAuthType type, IJoypleResultCallback<Void> callback) {
        if (type == EGoogeAuthType.GOOGLE) {
            if (mGoogleSignService != null) {
                mGoogleSignService.logOut();
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        }

        if (type == EGoogeAuthType.PLAY_GAME) {
            if (mGooglePlayGameService != null) {
                mGooglePlayGameService.logOut(callback);
            }
        }
    }

    /**
     * Signs out of both services without reporting to anyone; the Play Games sign-out is passed a
     * null callback.
     */
    public void expires() {
        if (mGoogleSignService != null) {
            mGoogleSignService.logOut();
        }

        if (mGooglePlayGameService != null) {
            mGooglePlayGameService.logOut(null);
        }
    }

    /**
     * Unlike login, every type other than GOOGLE, null included, falls to the Play Games service.
     * An empty string means the service was not created.
     */
    public String getUserId(EGoogeAuthType type) {
        if (type == EGoogeAuthType.GOOGLE) {
            return mGoogleSignService != null ? mGoogleSignService.getUserId() : "";
        } else {
            return mGooglePlayGameService != null ? mGooglePlayGameService.getUserId() : "";
        }
    }

    /**
     * Same routing and empty-string default as getUserId.
     */
    public String getIdToken(EGoogeAuthType type) {
        if (type == EGoogeAuthType.GOOGLE) {
            return mGoogleSignService != null ? mGoogleSignService.getIdToken() : "";
        } else {
            return mGooglePlayGameService != null ? mGooglePlayGameService.getIdToken() : "";
        }
    }

    /**
     * Only the Play Games service supplies a server auth code. Before init this reports a failure
     * instead of staying silent.
     */
    public void reqeustServerAuthCode(Activity activity, IJoypleResultCallback<String> callback) {
        if (mGooglePlayGameService == null) {
            callback.onResult(JoypleResult.GetFailResult(-500, "mGooglePlayGameService is null!!"));
        } else {
            mGooglePlayGameService.reqeustServerAuthCode(activity, callback);
        }
    }

    /**
     * False both before init and when Play Games is not signed in.
     */
    public boolean isPlayGmaeLoginIn() {
        return mGooglePlayGameService != null && mGooglePlayGameService.isSignedIn();
    }

    /**
     * Always a success result; the Boolean inside carries the actual sign-in state.
     */
    public void requestLoginStateByPGS(Activity activity, IJoypleResultCallback<Boolean> callback) {
        callback.onResult(JoypleResult.GetSuccessResult(isPlayGmaeLoginIn()));
    }

    public int getVersion() {
        return 1;
    }

    /**
     * Achievement, leaderboard and recording calls depend on the Play Games service and are
     * dropped without a callback before init.
     */
    public void showAchievements(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null) {
            mGooglePlayGameService.showAchievements(activity, callback);
        }
    }

    public void reportProgress(Activity activity, String achivementId, double value, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null) {
            mGooglePlayGameService.reportProgress(activity, achivementId, value, callback);
        }
    }

    public void showLeaderBoardById(Activity activity, String leaderboardId, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null) {
            mGooglePlayGameService.showLeaderBoardById(activity, leaderboardId, callback);
        }
    }

    /**
     * Score submission takes no callback, so a call made before init cannot be detected.
     */
    public void submitScore(Activity activity, long score, String leaderboardId) {
        if (mGooglePlayGameService != null) {
            mGooglePlayGameService.submitScore(activity, score, leaderboardId);
        }
    }

    public void videoRecording(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null) {
            mGooglePlayGameService.videoRecording(activity, callback);
        }
    }
}
