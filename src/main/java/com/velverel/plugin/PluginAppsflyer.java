/*
 * Forwards game analytics events to the AppsFlyer SDK. The constructor reads the app id from a
 * string resource, and changeConfigs may replace it before the Create lifecycle event. On Create,
 * the SDK is given device identifiers, initialised and started. sendCommand with func 3 maps the
 * game's ctype names to AppsFlyer event names through two parallel arrays. It then drops the
 * event, passes it to a builder that shapes the event name or parameters, or sends the params
 * object unchanged through onEvent.
 */
package com.velverel.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.quabedex.avengerswars.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAppsflyer implements InterfacePlugin{
	private boolean inited = false;	
	private final static String TAG_APPSFLYER = "PluginAppsflyer";
	private int curRequestCode = -1;
	private Activity mContext;
	private String appId;
	
	@Override
	public void setDebugMode(boolean bDebug) {

	}
	
	@Override
	public int getPluginFunc() {
		return 8;
	}
	
	@Override
	public void changeConfigs(JSONObject jsonParam) {
		if (jsonParam.has("appId")) {
			appId = jsonParam.optString("appId");
		}
		
	}

	public PluginAppsflyer(){
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = mContext.getResources().getString(R.string.af_app_id);
	}
	
	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycleName, Bundle bundle) {
		switch (lifeCycleName) {
		case Create:
			MoYuLog.i("PluginTalkingDataInit");
			AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
				@Override
				public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

				}

				@Override
				public void onInstallConversionFailure(String errorMessage) {
				}

				@Override
				public void onAppOpenAttribution(Map<String, String> attributionData) {

				}

				@Override
				public void onAttributionFailure(String errorMessage) {
				}
			};

			// Each identifier step has its own try, so a failure there does not stop the SDK calls
			// below.
			String androidId;
			try {
				androidId = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				AppsFlyerLib.getInstance().setAndroidIdData(androidId);
			} catch (Exception e) {}

			String imei;
			try{
				if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
					imei = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					AppsFlyerLib.getInstance().setImeiData(imei);
				}
			} catch (Exception e) {}
			try{
				// init is called before startTracking, and a failure in any of the three calls is
				// only printed.
				AppsFlyerLib.getInstance().init(appId, conversionDataListener, mContext);
				AppsFlyerLib.getInstance().startTracking(mContext.getApplication());
				AppsFlyerLib.getInstance().sendDeepLinkData(mContext);
			}catch (Exception e){
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public String getPluginInfo() {
		return TAG_APPSFLYER;		}
	
	@Override
	public void sendCommand(final int requestCode, int func, JSONObject jsonParam) {
		try {
			if (func == 3) {
				if (jsonParam.has("ctype")) {
					String ctypeValue = jsonParam.getString("ctype");
					// ctypes and afctypes are aligned by index and must keep the same length:
					// "login" at index 1 becomes "af_loginloading". An unknown ctype gives -1 and
					// keeps its own name.
					String[] ctypes = new String[]{"register", "login", "userinfo", "tutorial", "dayretention", "prebuy", "overbuy", "baseachieved", "onlinereward", "dailypoints", "goldnums"};
					String[] afctypes = new String[]{"register", "af_loginloading", "af_activate", "af_tutorial_completion", "dayretention", "af_initiated_checkout","af_purchase","baseachieved","af_3onlinereward","af_350dailytask","Kgoldnumber"};
					int index = StaticUtil.indexOfObject(ctypes, ctypeValue);
					if (index != -1) {
						ctypeValue = afctypes[index];
					}

					// A missing params object throws here, and the outer catch drops the whole
					// command.
					JSONObject params = jsonParam.getJSONObject("params");
					// Cases switch on the index, not the mapped name: 0 (register) sends nothing;
					// 2, 4, 6, 7 and 10 go to their builders; every other index, including -1, is
					// sent unchanged under ctypeValue.
					switch (index) {
					case 0:
						break;
					case 2:
						setUserInfos(params);
						break;
					case 4:
						statRetention(params);
						break;
					case 6:
						statPurchase(params);
						break;
					case 7:
						statBaseAchieved(params);
						break;
					case 10:
						statGoldNums(params);
						break;
					default://用于其他事件的上传
						onEvent(params, ctypeValue);

						break;
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sets the customer user id first, then sends af_activate with all params.
	 */
	public void setUserInfos(JSONObject params) {
		String uid = params.optString("uid");
		AppsFlyerLib.getInstance().setCustomerUserId(uid);
		onEvent(params,"af_activate");
	}
	public void statPurchase(JSONObject jsonParam){//接入道具购买
		// A price that is missing or not numeric gives NaN revenue through optDouble.
		if(jsonParam.optInt("success")==1){//购买成功的事件才进行上传
			Map<String, Object> bparams = new HashMap<String, Object>();
			bparams.put("af_revenue",jsonParam.optDouble("price"));
			bparams.put("af_content_id", jsonParam.optString("itemId"));
			bparams.put("af_currency", jsonParam.optString("currency"));
			AppsFlyerLib.getInstance().trackEvent(mContext,"af_purchase",bparams);
		}
	}
	public void statBaseAchieved(JSONObject params){//基地到达
		String level = params.optString("level");
		String eventId = String.format("%s%s%s","af_level_",level,"baseachieved");//生成事件名方式：“af_level_1/2/3/4/5......baseachieved”
		onEvent(params, eventId);
	}

	public void statGoldNums(JSONObject params){//钻石达到指定数量
		String gold = params.optString("gold");
		// For example, gold "5" gives "af_5Kgoldnumber"; the event carries all params.
		String eventId = String.format("%s%s%s","af_",gold,"Kgoldnumber");//生成事件名方式
		onEvent(params, eventId);
	}
	public void statRetention(JSONObject params){//记录留存
		String day = params.optString("day");
		// For example, day "7" gives "af_7dayretention".
		String eventId = String.format("%s%s%s","af_",day,"dayretention");
		onEvent(params, eventId);
	}

	public void onEvent(JSONObject jsonParam, String eventId){
		Map<String, Object> subParams = null;
		try {
			subParams = new HashMap<String, Object>();
			// Copies each top-level key; nested objects and arrays stay as org.json values. If get
			// throws midway, the keys copied so far are still sent.
			Iterator<String> it = jsonParam.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object v = jsonParam.get(key);
				subParams.put(key, v);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (eventId != null) {
			AppsFlyerLib.getInstance().trackEvent(mContext,eventId, subParams);
		}
	}
}
