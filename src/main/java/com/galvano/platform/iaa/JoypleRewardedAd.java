/*
 * Base for a loaded rewarded ad that holds its type, ad info, tracking and unit ids, and reward
 * item, and can render them as JSON. Subclasses implement show. They guard it with checkShowAd,
 * which enforces a single show across the process and clears itself after LOCK_TIME.
 * flagIAAShowEndAsync releases that guard early.
 */
package com.galvano.platform.iaa;

import android.app.Activity;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.iaa.model.JoypleRewardItem;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JoypleRewardedAd
{
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleRewardedAd.class);
	/**
	 * The flag, lock and start time are static, so one show guard covers every instance of every
	 * subclass.
	 */
	private static boolean sbAsyncJoypleIAAShow = false;
	private static final Object sAsyncJoypleIAAShowLock = new Object();
	private static long sLockStartTime = 0;
	/**
	 * 5000 milliseconds; after this a set flag no longer blocks a new show.
	 */
	private static final long LOCK_TIME = 5*1000;

	private final JoypleAdInfo mAdInfo;
	private final String mIAAType;
	private final String mTrackingId;
    private final String mJoypleAdUniId;
    private final String mAdNetworkAdUnitId;
    protected final JoypleRewardItem mRewardItem;

    public JoypleRewardedAd(String type, JoypleAdInfo joypleAdInfo, String trackingId, String joypleAdUnitId, String adNetworkAdUnitId, JoypleRewardItem rewardItem)
    {
    	mIAAType = type;
    	mTrackingId = trackingId;
    	mJoypleAdUniId = joypleAdUnitId;
        mAdNetworkAdUnitId = adNetworkAdUnitId;
        mRewardItem = rewardItem;
        mAdInfo = joypleAdInfo;
    }

	public String getIAAType() {
		return mIAAType;
	}

	public EAdType getShowAdType() {
		return mAdInfo.getShowAdType();
	}

	public EAdErrorType getShowAdErrorType() {
		return mAdInfo.getShowAdErrorType();
	}

	public JoypleRewardItem getRewardItem() {
		return mRewardItem;
	}

	public String getJoypleAdUniId() {
		return mJoypleAdUniId;
	}

	public String getAdNetworkAdUnitId() {
		return mAdNetworkAdUnitId;
	}

	public String getTrackingId() {
		return mTrackingId;
	}

	public JSONObject getInfoJson() {
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("iaa_type", mIAAType);
			jsonData.put("ad_type", mAdInfo.getShowAdType().getTypeValue());
			jsonData.put("ad_error_type", mAdInfo.getShowAdErrorType().getTypeValue());
			jsonData.put("tracking_id", mTrackingId);
			jsonData.put("joyple_ad_unit_id", mJoypleAdUniId);
			jsonData.put("ad_network_ad_unit_id", mAdNetworkAdUnitId);
			JSONObject jsonReward = new JSONObject();
			jsonReward.put("item_id", mRewardItem.getItemId());
			jsonReward.put("count", mRewardItem.getCount());
			jsonData.put("reward", jsonReward);
		} catch (JSONException e) {
		}
		return jsonData;
	}

    public abstract void show(Activity activity, IJoypleResultCallback<JoypleAdResult> callback);

	protected void checkShowAd(IJoypleResultCallback<Void> callback)
	{
		// A missing user key fails before the lock is touched, so the show flag is left as it was.
		if(ObjectUtils.isEmpty(JoypleGameInfoManager.GetInstance().getIAAUserKey()))
		{
			callback.onResult(JoypleResult.GetFailResult(JoypleIAAErrorCode.NOT_USER_KEY, "userkey is null!!"));
			return;
		}
		
		synchronized (sAsyncJoypleIAAShowLock)
		{
			long currentTime = System.currentTimeMillis();
			long diffTime =  currentTime - sLockStartTime;
			// Example: a show starts at time 1000, and a second call at 4000 gives a diff of 3000,
			// below 5000, so it fails with SHOWING_AD. A call at 7000 gives 6000 and re-arms the
			// guard. After flagIAAShowEndAsync the flag is false and the next call passes at once.
			if(sbAsyncJoypleIAAShow && (diffTime < LOCK_TIME)) {
				callback.onResult(JoypleResult.GetFailResult(JoypleIAAErrorCode.SHOWING_AD, "Ads are already showing."));
				return;
			}

			sbAsyncJoypleIAAShow = true;
			sLockStartTime = System.currentTimeMillis();
			JoypleLogger.d(TAG + "Staring async Joyple IAA Show");
			// The callback runs while the monitor is held, so other threads calling checkShowAd or
			// flagIAAShowEndAsync wait until it returns. A call from the same thread re-enters the
			// monitor.
			callback.onResult(JoypleResult.GetSuccessResult());
		}
	}

	protected void flagIAAShowEndAsync()
	{
		// The start time is also reset, so a later checkShowAd measures its wait from a new arming
		// rather than from the old one.
		synchronized (sAsyncJoypleIAAShowLock)
		{
			JoypleLogger.d(TAG + "Ending async Joyple IAA Show");
			sbAsyncJoypleIAAShow = false;
			sLockStartTime = 0;
		}
	}
}
