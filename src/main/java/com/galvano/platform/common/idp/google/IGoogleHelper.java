package com.galvano.platform.common.idp.google;

import android.app.Activity;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.googlepc.GoogleInputGroup;

import java.util.List;

/**
 * Google sign-in and Play Games, as the SDK calls them.
 */
public interface IGoogleHelper {
    void init(Activity activity, boolean ignoreUpdate, IJoypleResultCallback<Void> callback);

    void setInputKeyMapping(Activity activity, List<GoogleInputGroup> groups);

    void goolgeLogIn(Activity activity, EGoogeAuthType type, IJoypleResultCallback<Void> callback);

    void googleAutoLogin(Activity activity, EGoogeAuthType type, IJoypleResultCallback<Void> callback);

    void googleLogOut(EGoogeAuthType type, IJoypleResultCallback<Void> callback);

    void expires();

    String getUserId(EGoogeAuthType type);

    String getIdToken(EGoogeAuthType type);

    void reqeustServerAuthCode(Activity activity, IJoypleResultCallback<String> callback);

    boolean isPlayGmaeLoginIn();

    void requestLoginStateByPGS(Activity activity, IJoypleResultCallback<Boolean> callback);

    int getVersion();

    void showAchievements(Activity activity, IJoypleResultCallback<Void> callback);

    void reportProgress(Activity activity, String achivementId, double value, IJoypleResultCallback<Void> callback);

    void showLeaderBoardById(Activity activity, String templeteId, IJoypleResultCallback<Void> callback);

    void submitScore(Activity activity, long score, String templeteId);

    void videoRecording(Activity activity, IJoypleResultCallback<Void> callback);
}
