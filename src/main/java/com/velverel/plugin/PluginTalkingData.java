/*
 * Reports game events to TalkingData Game Analytics. The constructor reads the app and channel ids
 * from string resources. The Create lifecycle event initialises the SDK once, and Resume and Pause
 * are forwarded to it. sendCommand with func 3 drops "register", turns "userinfo" into an account
 * setup and sends any other ctype as a custom event, except "hideLogo", which hides the splash
 * instead. The account made on the first userinfo is kept in mAccount and reused.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.quabedex.avengerswars.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {

	private final static String TAG_TALKING_DATA = "PluginTalkingData";
	/**
	 * Guards PluginTalkingDataInit so that TalkingDataGA.init runs at most once, even if Create is
	 * delivered again.
	 */
	private boolean inited = false;	
	private TDGAAccount mAccount = null;
	private int curRequestCode = -1;
	private Activity mContext;
	private String appId;
	private String channelId;

	@Override
	public void setDebugMode(boolean bDebug) {

	}
	
	@Override
	public int getPluginFunc() {
		return 8;
	}
	
	@Override
	public void changeConfigs(JSONObject jsonParam) {
		
	}

	public PluginTalkingData(){
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = mContext.getResources().getString(R.string.talking_data_app_id);
		channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
	}
	
	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycleName, Bundle bundle) {
		switch (lifeCycleName) {
		case Create:
			PluginTalkingDataInit();
			MoYuLog.i("PluginTalkingDataInit");
			break;
		case Resume:
			TalkingDataGA.onResume(mContext);
			MoYuLog.i("TalkingDataGA.onResume(mContext);");
			break;
		case Pause:
			TalkingDataGA.onPause(mContext);
			MoYuLog.i("TalkingDataGA.onPause(mContext);");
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
		return TAG_TALKING_DATA;		}
	
	public void PluginTalkingDataInit() {
			if (!inited) {
				inited = true;
				TalkingDataGA.init(mContext, appId, channelId);
			}
	}

	@Override
	public void sendCommand(final int requestCode, int func, JSONObject jsonParam) {
		if (func == 3) {
			try {
				// A missing ctype or params throws JSONException, so the command is dropped
				// without reporting anything.
				String ctypeValue = jsonParam.getString("ctype");
				String[] ctypes = new String[]{"register","userinfo"};
				int index = StaticUtil.indexOfObject(ctypes, ctypeValue);
				JSONObject params = jsonParam.getJSONObject("params");
				// A ctype outside this two-entry list gives -1 and is sent under its own name.
				switch (index) {
					case -1://未包含在不参与统计列表,用于其他事件的上传
						onEvent(params, ctypeValue);
						break;
					case 0:
						break;
					case 1:
						setUserInfos(params);
						break;
					default:
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setUserInfos(JSONObject jsonParam) {
		String uid = jsonParam.optString("uid");
		String sid = jsonParam.optString("sid");
		String aType = jsonParam.optString("ltype");
		int level = jsonParam.optInt("level");
		// Only the first call creates the account from uid and sets its server and type; later
		// calls, even with another uid, only update the level on that same account.
		TDGAAccount account = mAccount;
		if(mAccount == null)
		{
			account = TDGAAccount.setAccount(uid);
			mAccount= account;
			account.setGameServer(sid);
			// An ltype outside these seven strings leaves the account type unset; matching is
			// case-sensitive, so "Facebook" matches nothing.
			switch (aType) {
				case "Anonymous":
					account.setAccountType(TDGAAccount.AccountType.TYPE3);
					break;
				case "facebook":
					account.setAccountType(TDGAAccount.AccountType.TYPE1);
					break;
				case "gamecenter":
					account.setAccountType(TDGAAccount.AccountType.TYPE2);
					break;
				case "type3":
					account.setAccountType(TDGAAccount.AccountType.TYPE4);
					break;
				case "type4":
					account.setAccountType(TDGAAccount.AccountType.TYPE5);
					break;
				case "type5":
					account.setAccountType(TDGAAccount.AccountType.TYPE6);
					break;
				case "type7":
					account.setAccountType(TDGAAccount.AccountType.TYPE7);
					break;
			}
			
		}
		account.setLevel(level);
	}
	
	public void onReward(JSONObject jsonParam) {
		try {
			// Every key is read with a get method, so one missing key throws and nothing is
			// reported for the call.
			double virtualCurrencyAmount = jsonParam.getDouble("number");
			String reason = jsonParam.getString("reason");
			TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onPurchase(JSONObject jsonParam) {
		try {
			String item = jsonParam.getString("item");
			int itemNumber = jsonParam.getInt("itemNumber");
			double priceInVirtualCurrency = jsonParam.getDouble("itemPrice");
			TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onUse(JSONObject jsonParam) {
		try {
			String item = jsonParam.getString("item");
			int itemNumber = jsonParam.getInt("itemNumber");
			TDGAItem.onUse(item, itemNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onGameTask(JSONObject jsonParam) {
		try {
			String taskType = jsonParam.getString("taskType");
			// Other taskType values are ignored; missionId is optional, but Failed also needs
			// cause and drops the whole call without it.
			switch (taskType) {
			case "Begin":
				TDGAMission.onBegin(jsonParam.optString("missionId"));
				break;
			case "Completed":
				TDGAMission.onCompleted(jsonParam.optString("missionId"));
				break;
			case "Failed":
				String cause = jsonParam.getString("cause");
				TDGAMission.onFailed(jsonParam.optString("missionId"), cause);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void onEvent(JSONObject jsonParam, String eventId){
		Map<String, Object> subParams = null;
		try {
			subParams = new HashMap<String, Object>();
			// Copies each top-level key; if get throws midway, the keys copied so far are still
			// sent.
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

		    // hideLogo is intercepted: it hides the splash screen and is never sent to
		    // TalkingData.
		    if (eventId.equals("hideLogo")) {
				VelverelActivity.hideSplash();
            } else {
                TalkingDataGA.onEvent(eventId, subParams);
            }
		}
	}

}
