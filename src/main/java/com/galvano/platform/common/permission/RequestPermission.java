/*
 * Wraps one runtime permission request for an Activity. The constructor classifies the permission
 * at once: no activity, not declared in the manifest, already granted, or still needed. A needed
 * permission is put in the pending map that isExist, isAllowed, getRequestCode and toString read.
 * After the system answers, the caller passes each result to setRequestResult. That method updates
 * the shared RuntimePermission status and records denial and don't-show-again details, which the
 * getters expose.
 */
package com.galvano.platform.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class RequestPermission {
  private static String TAG = JoypleUtil.GetClassTagName(RequestPermission.class);

  private RuntimePermission mRequestPermission;
  private Activity mActivity;
  private IJoypleResultCallback<JoyplePermissionInfo> mPermissionCallback;
  /**
   * Pending permissions keyed by name; only the constructor adds to it, at most one entry, and
   * nothing removes entries.
   */
  private Map<String, RuntimePermission> mNeedPermission = new HashMap<String, RuntimePermission>();

  /**
   * Stays true unless the activity is null or the permission is not declared in the manifest.
   */
  private boolean mSomeExit = true;
  private boolean mSomeAllowed = false;

  private String mDontShowCheckPermission;
  /**
   * Starts at 0, which equals PackageManager.PERMISSION_GRANTED, and only a denied result changes
   * it, to PERMISSION_DENIED.
   */
  private int mGrantResult = 0;
  private boolean mExistDesc = false;

  public RequestPermission(Activity activity, RuntimePermission permission,
    IJoypleResultCallback<JoyplePermissionInfo> callback) {
    mActivity = activity;
    mRequestPermission = permission;
    mPermissionCallback = callback;

    // 퍼미션 설명이 있는지 체크한다.
    if (PermissionUtils.ExistDescription((mRequestPermission.getPermission()))) {
      mExistDesc = true;
    } else {
      JoypleLogger.d(TAG + mRequestPermission.getPermissionName() + " Not description");
    }

    if (activity == null) {
      JoypleLogger.d(TAG + mRequestPermission.getPermissionName() + "activity is null");
      mRequestPermission.setPermissionStatus(PermissionStatus.NOT_OPEND);
      mSomeExit = false;
      return;
    }

    if (!isExistPermission(activity, permission.getPermissionName())) {
      JoypleLogger.d(
        TAG + mRequestPermission.getPermissionName() + " is not android dangerous permission or not exist AndroidManifest.xml");
      mRequestPermission.setPermissionStatus(PermissionStatus.PERMISSION_NOT_EXIST);
      mSomeExit = false;
      return;
    }

    // Reached only when the activity exists and the manifest declares the permission; only a
    // permission not yet granted goes on to be queued.
    if (Joyple.AndroidPermission.IsPermissionGranted(activity, permission.getPermissionName())) {
      JoypleLogger.d(TAG + mRequestPermission.getPermissionName() + " already permission.");
      mRequestPermission.setPermissionStatus(PermissionStatus.USER_ALLOWED);
      mSomeAllowed = true;
      return;
    }

    mNeedPermission.put(mRequestPermission.getPermissionName(), mRequestPermission);
  }

  public void setRequestResult(String permission, int result) {
    // Cleared on every call, including calls for a different permission name, so
    // isDontShowPermission reflects only the latest result.
    mDontShowCheckPermission = "";
    // 다시보지 않기를 한 권한을 기록한다.
    if (permission.equals(mRequestPermission.getPermissionName())) {

      if (result == PackageManager.PERMISSION_GRANTED) {
        mRequestPermission.setPermissionStatus(PermissionStatus.USER_ALLOWED);
      } else {
        mRequestPermission.setPermissionStatus(PermissionStatus.USER_DENIED);
        mGrantResult = PackageManager.PERMISSION_DENIED;
        boolean shouldShowRequestPermissionRationale = Joyple.AndroidPermission.ShouldShowRequestPermissionRationale(mActivity, permission);
        // 이전에 한번도 RequestPermission을 요청한 적이 없었다면, 두 조건을 걸치게 된다.
        if (!PermissionUtils.IsDontShowPermission(permission, mActivity) && !shouldShowRequestPermissionRationale) {
          PermissionUtils.SaveDontShowPermission(permission, mActivity);
        } else {
          if (!shouldShowRequestPermissionRationale) {
            mDontShowCheckPermission = permission;
          }
        }
      }
    }
  }

  /**
   * 안드로이드 메니패스트에 존재하는지 여부
   */
  private boolean isExistPermission(Activity activity, String permission) {
    try {
      String[] permissionlist = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions;

      // requestedPermissions is null when the manifest declares no permissions.
      if (permissionlist == null) {
        return false;
      }

      for (String permissionStr : permissionlist) {
        if (permissionStr.compareTo(permission) == 0) {
          return true;
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return false;
  }

  public Activity getActivity() {
    return mActivity;
  }

  public IJoypleResultCallback<JoyplePermissionInfo> getCallback() {
    return mPermissionCallback;
  }

  public RuntimePermission getRequestPermission() {
    return mRequestPermission;
  }

  public String getRequestPermissionWithStr() {
    return mRequestPermission.getPermissionName();
  }

  public int getRequestCode() {
    int ret = 0;

    // With nothing pending the result stays at OTHERS' code, 149; with CAMERA pending it becomes
    // 56. The extra 149 + 50 is added only when more than one entry is pending.
    ret = RuntimePermission.Permission.OTHERS.getRequestCode();

    for (String key : mNeedPermission.keySet()) {
      ret = mNeedPermission.get(key).getRequestCode();
    }

    if (mNeedPermission.size() > 1) {
      ret += RuntimePermission.Permission.OTHERS.getRequestCode() + 50;
    }
    return ret;
  }

  public boolean isAllowed() {
    // False while the permission is pending; otherwise true only if the constructor found it
    // already granted, since later results do not change this.
    if (mNeedPermission.size() > 0) {
      return false;
    } else {
      return mSomeAllowed;
    }
  }

  public boolean isExist() {
    // True while the permission is pending; otherwise false only after a null activity or a
    // permission missing from the manifest.
    if (mNeedPermission.size() > 0) {
      return true;
    } else {
      return mSomeExit;
    }
  }

  public int getGrantResult() {
    return mGrantResult;
  }

  public boolean getExistDesc() {
    return mExistDesc;
  }

  public boolean isDontShowPermission() {
    return !TextUtils.isEmpty(mDontShowCheckPermission);
  }

  public String getDontShowPermissionNames() {
    return mDontShowCheckPermission;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Produces, for example, "( android.permission.CAMERA, )", or "(  )" when nothing is pending.
    sb.append("( ");
    for (String key : mNeedPermission.keySet()) {
      sb.append(key);
      sb.append(",");
    }
    sb.append(" )");
    return sb.toString();
  }
}
