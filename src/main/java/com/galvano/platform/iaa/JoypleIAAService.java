/*
 * Lazily created singleton facade over an in-app-ad implementation that is loaded by class name
 * through reflection. init must succeed before loadRewardedAd; otherwise the helper stays null and
 * loads fail with NOT_INIT. A failed init clears the helper, so the next init loads the
 * implementation again. Results that come back from the helper are reposted to the main thread.
 * The setters write only to JoypleGameInfoManager, so they work with or without init.
 */
package com.galvano.platform.iaa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleIAAService 
{
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleIAAService.class);
	private final static String JOYPLE_IAA_CORE_PATH = "com.galvano.platform.iaa.JoypleIAAImpl";
	/**
	 * Bound to the main looper, so the helper's callbacks reach the caller on the UI thread
	 * whatever thread they arrive on.
	 */
	private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());

	private IJoypleIAAHelper mJoypleIAAHelper;

	public static JoypleIAAService GetInstance()
	{
		return JoypleIAAServiceHolder.INSTANCE;
	}
	
	/**
	 * The nested holder class is initialized on first GetInstance call, and the JVM's class-init
	 * locking makes that creation happen once.
	 */
	private static final class JoypleIAAServiceHolder 
	{
		static final JoypleIAAService INSTANCE = new JoypleIAAService();
	}

	public void init(final Activity activity, final EAdNetworkType adNetworkType, final IJoypleResultCallback<Void> callback)
	{
		try
		{
			if(Joyple.GooglePC.IsGooglePC(activity)) {
				// This failure, like the catch path below, reaches the caller on its own thread
				// and is not posted to the UI thread.
				callback.onResult(JoypleResult.GetFailResult(JoypleIAAErrorCode.ANDROID_ON_PC, "Joyple IAA cannot be called on Android On PC.!"));
				return;
			}

			if (null == mJoypleIAAHelper)
			{
				// Reflection failures such as a missing class land in the catch below. So does any
				// exception thrown synchronously by the helper's init.
				mJoypleIAAHelper = getJoypleIAAHelper();
			}

			mJoypleIAAHelper.init(activity, adNetworkType, new IJoypleResultCallback<Void>() {
				@Override
				public void onResult(final JoypleResult<Void> result)
				{
					if (!result.isSuccess())
					{
						// Clearing the helper makes loadRewardedAd report NOT_INIT and makes the
						// next init reload the class.
						mJoypleIAAHelper = null;
					}

					mUiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(result);
						}
					});
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			JoypleLogger.d(TAG + "Not Found JoypleIAACore!!");
			callback.onResult(JoypleResult.GetFailResult(JoypleIAAErrorCode.NOT_FOUND_JOYPLE_IAA_CORE, "Not Found JoypleIAACore!!"));
		}
	}
	
	public void setUserInfo(String key, String value)
	{
		JoypleGameInfoManager.GetInstance().setUserInfo(key,value);
	}
	
	public void setVolume(float volume)
	{
		JoypleGameInfoManager.GetInstance().setIAAVolume(volume);
	}
	
	public void setTestMode(boolean isTestMode)
	{
		JoypleGameInfoManager.GetInstance().setIAATestMode(isTestMode);
	}
	
	public void loadRewardedAd(final Activity activity, final String joypleAdUnitId, final IJoypleResultCallback<JoypleRewardedAd> callback)
	{
		if(Joyple.GooglePC.IsGooglePC(activity)) {
			callback.onResult(JoypleResult.GetFailResult(JoypleIAAErrorCode.ANDROID_ON_PC, "Joyple IAA cannot be called on Android On PC.!"));
			return;
		}

		if (null == mJoypleIAAHelper)
		{
			callback.onResult(JoypleResult.GetFailResult(JoypleIAAErrorCode.NOT_INIT, "Joyple IAA Not Init!!"));
			return;
		}

		mJoypleIAAHelper.loadRewardedAd(activity, joypleAdUnitId, new IJoypleResultCallback<JoypleRewardedAd>() {
			@Override
			public void onResult(final JoypleResult<JoypleRewardedAd> result) {
				mUiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(result);
					}
				});
			}
		});
	}

	private IJoypleIAAHelper getJoypleIAAHelper() throws Exception
	{
		// The class must have a public no-argument constructor and implement IJoypleIAAHelper; a
		// failed cast is also caught by init.
		return (IJoypleIAAHelper) Class.forName(JOYPLE_IAA_CORE_PATH)
				.getConstructor().newInstance();
	}
}
