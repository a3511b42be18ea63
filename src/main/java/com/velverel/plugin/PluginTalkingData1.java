/*
 * Forwards game lifecycle events and commands to the TalkingData TCAgent analytics SDK. The
 * constructor reads the app and channel ids from string resources of the main activity. The Create
 * event initialises the agent once, and Resume and Pause are passed to the agent for session
 * tracking. A command with func 3 is routed by its ctype: userinfo reports a login whose account
 * type comes from ltype, and a ctype other than register or userinfo is reported as a custom event
 * carrying the params object as a map.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TCAgent;
import com.tendcloud.tenddata.TDAccount;
import com.quabedex.avengerswars.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData1 implements InterfacePlugin {
	
	private final static String TAG_TALKING_DATA =	"PluginTalkingData";
	/**
	 * Guards PluginTalkingDataInit so that a second Create event does not initialise the agent
	 * again.
	 */
	private boolean inited = false;
	private int curRequestCode = -1;
	private Activity mContext;
	private String appId;
	private String channelId;

	public PluginTalkingData1() {
		// PluginUtils must already hold the main activity, because its resources are read here at
		// construction.
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = mContext.getResources().getString(R.string.talking_data_app_id);
		channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
	}
	
	@Override
	public int getPluginFunc() {
		return 8;
	}

	@Override
	public void setDebugMode(boolean debug) {
		
	}

	@Override
	public void changeConfigs(JSONObject params) {
		
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		switch (lifeCycle) {
		case Create:
			PluginTalkingDataInit();
			MoYuLog.i("PluginTalkingDataInit");
			break;

		case Destroy:
			break;
		case Resume:
			TCAgent.onResume(mContext);
			MoYuLog.i("TCAgent.onResume(mContext);");
			break;
		case Pause:
			TCAgent.onPause(mContext);
			MoYuLog.i("TCAgent.onPause(mContext);");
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
		return TAG_TALKING_DATA;
	}
	
	public void PluginTalkingDataInit() {
		if(inited) {
    		return;
    	}
    	inited = true;
    	TCAgent.LOG_ON = true;
    	TCAgent.init(mContext, appId, channelId);
        TCAgent.setReportUncaughtExceptions(true);
	}
	
	/**
	 * ctype -- register 注册，userinfo 用户信息，其他值作为自定义事件上报
	 */
	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		if (func == 3) {
			try {
				// A missing ctype or params object throws JSONException, which is printed, and the
				// command is dropped.
				String event = params.getString("ctype");
				String[] ctypes = { "register", "userinfo" };
				// indexOfObject gives the position in ctypes or -1; for example, ctype "levelup"
				// gives -1 and is reported as an event named levelup, while "userinfo" gives 1 and
				// "register" gives 0, which calls nothing here.
				int index = StaticUtil.indexOfObject(ctypes, event);
				JSONObject subParams = params
						.getJSONObject("params");
				if (index == -1) {
					onEvent(subParams, event);
				} else {
					if (index == 1) {
						setUserInfos(subParams);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	public void setUserInfos(JSONObject params) {
			// Only uid, ltype and name are used; sid and level are read but not kept.
			String uid = params.optString("uid");
			params.optString("sid");
			String aType = params.optString("ltype");
			params.optInt("level");
			String name = params.optString("name");
			// An ltype that matches no case reaches default, and no login is reported.
			switch (aType) {
			case "facebook":
				TCAgent.onLogin(uid, TDAccount.AccountType.TYPE1, name);
				break;
			case "gamecenter":
				TCAgent.onLogin(uid, TDAccount.AccountType.TYPE2, name);
				break;
			case "Anonymous":
				TCAgent.onLogin(uid, TDAccount.AccountType.TYPE3, name);
				break;
			case "type3":
				TCAgent.onLogin(uid, TDAccount.AccountType.TYPE4, name);
				break;
			case "type4":
				TCAgent.onLogin(uid, TDAccount.AccountType.TYPE5, name);
				break;
			case "type5":
				TCAgent.onLogin(uid, TDAccount.AccountType.TYPE6, name);
				break;
			case "type7":
				TCAgent.onLogin(uid, TDAccount.AccountType.TYPE7, name);
				break;

			default:
				break;
			}
		}
	
		// 日志记录
	public void onEvent(JSONObject params, String eventId) {
			// 将 params 转为 Map，作为自定义事件的参数上报
			Map<String, Object> map = null;
	
			try {
				// Copies every key of params into the map; if a get throws, the map built so far
				// is still reported.
				map = new HashMap<String, Object>();
				for (Iterator<String> iterator = params.keys(); iterator.hasNext();) {
					String key = iterator.next();
					Object v = params.get(key);
					map.put(key, v);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// The event id hideLogo hides the splash screen instead of being reported.
			if (eventId.equals("hideLogo")) {
				VelverelActivity.hideSplash();
	
			} else {
				if (eventId != null){
					// The event id is passed as both the event id and its label.
					TCAgent.onEvent(mContext, eventId, eventId, map);
				}

			}
	}

}
