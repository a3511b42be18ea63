/*
 * Connects the game to the WeChat open SDK for sharing, login and payment, and reports each
 * outcome through PluginUtils.onPluginResultAsync under the request code that started it.
 * curRequestCode holds the single request in progress: sendCommand rejects new commands while it
 * is set, and the result paths reset it to -1. The Create lifecycle event registers the app with
 * the SDK. Share, login and pay requests are sent on the UI thread, and WeChat's answer arrives
 * through onResp. onResp posts the result, or for login first exchanges the auth code at loginUrl
 * on a worker thread. generateUrl, loginUrl and clientId are set through changeConfigs and read by
 * the payment and login calls.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.velverel.plugin.helper.MoYuLog;
import com.velverel.plugin.weiXinUtil.Util;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.quabedex.avengerswars.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWechat implements InterfacePlugin  {
	private final static String TAG_WEI_XIN = "PluginWechat";
	private final static String REFRESH_TOKEN = "refresh_token";
	private static final String PayFunc = "wechat";
	private IWXAPI api;
	/**
	 * -1 means idle, and any value of 0 or more is the request still awaiting a result; both the
	 * busy check in sendCommand and the cancel check on Resume test it.
	 */
	private int curRequestCode = -1;
	private Activity mContext;
	/**
	 * Every share goes to the timeline scene; nothing in this class changes it.
	 */
	private int mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
	private String appId;
	/**
	 * Set once an auth request reaches WeChat, so that Resume, which runs when the user comes back
	 * from WeChat, does not post a cancel while the login result is still coming.
	 */
	private Boolean isLogin = false;
	private Boolean isShare = false;
	private String generateUrl = null;
	private String loginUrl = null;
	/**
	 * Holds the result of registerApp; judgeSupport refuses every share, login and pay request
	 * while it is false, which is the case until Create has run.
	 */
	private Boolean registerFlag = false;
	private int clientId;
	/**
	 * Kept in a field so that the delayed image-share thread reads the params of this command.
	 */
	private JSONObject shareParams;
	private boolean firstRefresh = false;
	
	public PluginWechat() {
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = mContext.getResources().getString(R.string.wei_xin_app_id);
	}
	
	@Override
	public int getPluginFunc() {
		return 18;
	}

	@Override
	public String getPluginInfo() {
		return TAG_WEI_XIN;
	}

	@Override
	public void changeConfigs(JSONObject params) {
		// Only keys that are present overwrite their field, so a partial update keeps the earlier
		// values.
		MoYuLog.i(params + "");
		if (params.has("generateUrl")) {
			generateUrl = params.optString("generateUrl");
		}
		if (params.has("clientId")) {
			clientId = params.optInt("clientId");
		}
		
		if (params.has("loginUrl")) {
			loginUrl = params.optString("loginUrl");
		}
	}

	@Override
	public void setDebugMode(boolean debug) {
	}

	@Override
	public void sendCommand(int requestCode, int func, final JSONObject params) {
		MoYuLog.i("params:"+params+requestCode);
		// While a request is pending, the new one is answered with code 2 under its own request
		// code, and the pending request is left untouched.
		if (curRequestCode >= 0) {
			// 重入
			PluginUtils.onPluginResultAsync(requestCode, 2, null);
			return;
		}
		
		curRequestCode = requestCode;
		// url and text together give a webpage share, and an image alone is shared 300 ms later on
		// a new thread; with neither, the request stays pending until the next Resume posts code
		// 2.
		if (func == 1) {//分享
			MoYuLog.i("share" + params);
			shareParams = params;
			if (params.has("url") && params.has("text")) {
				shareUrl(params);
			} else if (params.has("image")) {
				// 无url和text时只分享图片
				new Thread() {
					public void run() {
						try {
							Thread.sleep(300);//300ms
							shareImage(shareParams);
						} catch (InterruptedException e) { }
					}
				}.start();
			}

		} else if (func == 4){//登录
			try {
				// Logout sends nothing to WeChat, so the request stays pending until the Resume
				// check answers it.
				if ( params != null && params.has("logout") && params.getBoolean("logout")) {
					//log out
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			sendOAuthRequest();
		} else if (func == 0) {//支付
			// 向服务器请求订单
			getDataForServer(params);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		switch (lifeCycle) {
		case Create:
			pluginWeiXinInit(mContext);
			break;

		case Destroy:
			break;
		case Resume:
			MoYuLog.i("onResume" + curRequestCode);
			// A pending request with neither flag set is taken as the user backing out: it is
			// answered with code 2 and freed.
			if (curRequestCode >= 0 && !isLogin && !isShare) {
				// 认为界面回退取消
				PluginUtils.onPluginResultAsync(curRequestCode,
						2, null);
				curRequestCode = -1;
			}
			break;

		default:
			break;
		}
		
	}
	
	public Boolean pluginWeiXinInit(Activity activity){
        // The true argument asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        registerFlag = api.registerApp(appId);
        MoYuLog.i(registerFlag.toString());
        return registerFlag;
	}
	
	/**
	 * Passes an intent that the game received on to the SDK, which calls the handler's onReq or
	 * onResp; api only exists after Create has run pluginWeiXinInit.
	 */
	public Boolean handleIntent(Intent intent,IWXAPIEventHandler handle) {
		Boolean handleFlag = api.handleIntent(intent, handle);
		MoYuLog.i(handleFlag.toString());
		return handleFlag;
	}

    private void shareImage(JSONObject params) {
        // When judgeSupport returns false, it has already posted code 4 and freed the request.
        if (judgeSupport()) {

            try {
	            	
    				String image = params.getString("image");

    				// 初始化一个WXImageObject对象
    				Bitmap bmp = Util.getSDCardImg(image);
    				WXImageObject imgObj = new WXImageObject(bmp);

    				// 初始化一个WXMediaMessage对象
    				WXMediaMessage msg = new WXMediaMessage();
    				msg.mediaObject = imgObj;

    				// 构造一个Req
    				final SendMessageToWX.Req req = new SendMessageToWX.Req();
    				req.transaction = buildTransaction("img");
    				req.message = msg;
    				req.scene = mTargetScene;

    				// This method runs on the delayed worker thread, so sendReq is moved onto the
    				// UI thread.
    				mContext.runOnUiThread(new Runnable(){
                        public void run(){
        					// 调用api接口发送数据到微信
        					Boolean shareFlag = api.sendReq(req);
        					// A failed image share posts code 4 directly instead of going through
        					// onError.
        					if (!shareFlag) {
    	        	        	PluginUtils.onPluginResultAsync(curRequestCode,
    	        	    				4, null);
    	        	        	curRequestCode = -1;
    	    					MoYuLog.i("share failed");
    	    				} else {
    	    					isShare = true;
    	    				}
        					MoYuLog.i(shareFlag.toString());
    						
                        }
                    });
    				

            } catch (JSONException e) {
                e.printStackTrace();
                // A missing image key frees the request without posting a result.
                curRequestCode = -1;
            }
           
        }
    }
    
    private void shareUrl(JSONObject params) {
        try {
				// 初始化一个WXWebpageObject，填写url
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = params.getString("url");

				// 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
				WXMediaMessage message = new WXMediaMessage(webpage);
				message.title = params.getString("text");
				// The thumbnail comes from the image path if it loads, otherwise from a bundled
				// logo asset, and is left unset if neither one decodes.
				String image = params.optString("image");
				Bitmap bitmap = null;
				if (image != null) {
					bitmap = Util.getSDCardImg(image);
				}
				if (bitmap == null) {
					bitmap = getImageFromAssetsFile("res/creator/PlistFiles/Common_02/icon_logo_weixin.png");
				}
				if (bitmap != null) {
					message.thumbData = Util.bmpToByteArray(bitmap, true);
				}
				

				// 构造一个Req
				final SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
				req.message = message;
				req.scene = mTargetScene;
				mContext.runOnUiThread(new Runnable(){
                    public void run(){
    					// 调用api接口发送数据到微信
    					Boolean shareFlag = api.sendReq(req);
    					// A failed send posts error 4 through onError. A successful one sets
    					// isShare so that Resume does not report a cancel before onResp arrives.
    					if (!shareFlag) {
	    		        	onError(null);
    						MoYuLog.i("share url failed");
    					} else {
    						isShare = true;
    					}
    					MoYuLog.i(shareFlag.toString());
    					
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
            onError("JSON Error");
        }
    }
    
    /**
     * Returns null when the asset cannot be opened or BitmapFactory cannot decode it.
     */
    private Bitmap getImageFromAssetsFile(String fileName)
	{
		Bitmap image = null;
		AssetManager am = mContext.getResources().getAssets();
		try
		{
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return image;

	}
    
    private void sendOAuthRequest(){
        if (judgeSupport()) {

			final SendAuth.Req req = new SendAuth.Req();
			// The snsapi_userinfo scope asks for the user's profile; the code WeChat sends back is
			// exchanged in getLoginMessage.
			req.scope = "snsapi_userinfo";
			req.state = "koa";
			mContext.runOnUiThread(new Runnable(){
                public void run(){
					Boolean loginFlag = api.sendReq(req);
					if (!loginFlag) {
						onError(null);
					} else {
						isLogin = true;
					}
					MoYuLog.i(loginFlag.toString()+curRequestCode);
                }
            });
        }
    }
    
    /**
     * Posts the order fields as a UTF-8 form to generateUrl on a worker thread, parses the reply
     * as JSON and calls pay on the UI thread with it.
     */
    private void getDataForServer(final JSONObject params) {
    	if (judgeSupport()) {
    		new Thread(new Runnable() {

				@Override
				public void run() {
		            try {
		            	// All six keys are required, and any missing one ends in the JSON format
		            	// error.
		            	String productId = params.getString("product");
		                String uid = params.getString("uid");
		                String sid = params.getString("sid");
		                String platform = params.getString("plat");
		                String ext = params.getString("ext");
		                String lan = params.getString("lan");
		                HttpPost httpPost = new HttpPost(generateUrl);
		                try {
		                    List<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();
		                    formParams.add(new BasicNameValuePair("clientId",String.valueOf(clientId)));
		                    formParams.add(new BasicNameValuePair("func", PayFunc));
		                    formParams.add(new BasicNameValuePair("product", productId));
		                    formParams.add(new BasicNameValuePair("uid", uid));
		                    formParams.add(new BasicNameValuePair("sid", sid));
		                    formParams.add(new BasicNameValuePair("plat", platform));
		                    formParams.add(new BasicNameValuePair("lan", lan));
		                    formParams.add(new BasicNameValuePair("ext", ext));
		                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		                    httpPost.setEntity(entity);
		                } catch (UnsupportedEncodingException e) {
		                    onError("{\"reason\":\"Http Param error\"}");
		                    return;
		                }
		                DefaultHttpClient httpClient = new DefaultHttpClient();
		                try {
		                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		                    final String orderInfo = httpClient.execute(httpPost, responseHandler);
		                    final JSONObject orderParams = new JSONObject(orderInfo);
							mContext.runOnUiThread(new Runnable() {
								public void run() {
									MoYuLog.i("orderInfo" + orderInfo);
									pay(orderParams);
								}
							});
		                } catch (Exception e) {
		                    onError("{\"reason\":\"Http Request error\"}");
		                } finally {
		                    // The client is shut down on every path, so each order uses a new
		                    // client.
		                    httpClient.getConnectionManager().shutdown();
		                }
		            } catch (JSONException e) {
		                onError("{\"reason\":\"JSON format error\"}");
		            }
				}
            }).start();
        }
    }
    
    /**
     * The order reply must carry the seven signed fields under these lowercase keys, and ext is
     * optional; a successful send posts nothing here, because the result comes through onResp.
     */
    private void pay(JSONObject params) {
        try {

	            PayReq req = new PayReq();
	            req.appId = params.getString("appid");
	            req.partnerId = params.getString("partnerid");
	            req.prepayId = params.getString("prepayid");
	            req.nonceStr = params.getString("noncestr");
	            req.timeStamp = params.getString("timestamp");
	            req.packageValue = params.getString("package");
	            req.sign = params.getString("sign");
	            req.extData = params.optString("ext");
	            
				Boolean payFlag = api.sendReq(req);
				if (!payFlag) {
					onError(null);
					MoYuLog.i("pay failed");
				}
				MoYuLog.i("正常拉起支付" + payFlag);
        } catch (JSONException e) {
            e.printStackTrace();
            onError("JSON Error");
            MoYuLog.i("pay failed");
        }
    }
    
    private void onError(String msg) {
    	// The code is read before it is cleared, so the error goes to the request that failed
    	// while the plugin is already idle.
    	int requestCode = curRequestCode;
        curRequestCode = -1;
    	PluginUtils.onPluginResultAsync(requestCode,
				4, msg);
        MoYuLog.i("onError_"+msg);
    }
    
    /**
     * Checks registration first, then whether WeChat is installed; either failure posts code 4,
     * frees the request and shows a toast on the UI thread.
     */
    private Boolean judgeSupport() {
        // check if weixin is install or not
        if (!registerFlag) {
            PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
            curRequestCode = -1;
            mContext.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(mContext, "微信应用注册失败，请检查配置！",
	                        Toast.LENGTH_SHORT).show();
				}
            });
            return false;
        }
        if (!api.isWXAppInstalled()) {
            PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
            curRequestCode = -1;
            mContext.runOnUiThread(new Runnable(){
				@Override
				public void run() {
                    Toast.makeText(mContext, "暂不支持微信功能",
                            Toast.LENGTH_LONG).show();
				}
            });
            return false;
        }
        return true;
    }
    
    private String buildTransaction(final String type) {
        // For example, type "img" at millisecond count 1234 gives "img1234", and a null type gives
        // "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

	public void onReq(BaseReq baseReq) {
		MoYuLog.i(""+curRequestCode);
	}

	public void onResp(BaseResp baseResp) {
		// isShare is cleared for every response. A share or pay success posts 0 right away, while
		// a login success posts nothing yet and passes the auth code to getLoginMessage, keeping
		// the request pending.
		isShare = false;
		MoYuLog.i(""+curRequestCode);
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX
					|| baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				// 分享或支付成功
				PluginUtils
						.onPluginResultAsync(curRequestCode,
								0, null);
				curRequestCode = -1;
				MoYuLog.i("resp ok");
			} else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
				SendAuth.Resp resp = (SendAuth.Resp) baseResp;
				getLoginMessage(resp.code);
			}
			break;
		// Cancel posts 2, auth denied and unknown codes post 4, and unsupported posts 1; each one
		// frees the request and clears isLogin.
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			PluginUtils.onPluginResultAsync(curRequestCode,
					2, baseResp.errStr);
			curRequestCode = -1;
			isLogin = false;
			MoYuLog.i("resp cancel");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
        	PluginUtils.onPluginResultAsync(curRequestCode,
    				4, baseResp.errStr);
        	curRequestCode = -1;
        	isLogin = false;
			MoYuLog.i("resp auth denied");
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			PluginUtils.onPluginResultAsync(curRequestCode,
					1, baseResp.errStr);
			curRequestCode = -1;
			isLogin = false;
			MoYuLog.i("resp unsupport");
			break;
		default:
        	PluginUtils.onPluginResultAsync(curRequestCode,
    				4, baseResp.errStr);
        	curRequestCode = -1;
        	isLogin = false;
			MoYuLog.i("resp unknow error");
			break;
        }
	}
	
	private void getLoginMessage(String code) {
		// For example, loginUrl L, code ab and clientId 7 give L?code=ab&clientId=7; the code is
		// appended without URL encoding.
		final String url = loginUrl + "?code=" + code + "&clientId=" + clientId;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String resultData = Util.executeHttpGet(url);
				JSONObject resultJson;
				try {
					// A failed GET returns null, which becomes an empty string, so the JSONObject
					// constructor throws and the JSON Error path runs.
					if (resultData == null) {
						resultData = "";
					}
					resultJson = new JSONObject(resultData);
					// Success needs a code of exactly 0; a missing code counts as failure and
					// posts 4 with errmsg.
					if (!resultJson.has("code") || resultJson.getInt("code") != 0) {
						String errmsg = resultJson.optString("errmsg");
						int requestCode = curRequestCode;
						curRequestCode = -1;
						isLogin = false;
						PluginUtils.onPluginResultAsync(requestCode,
								4, errmsg);
						MoYuLog.i("getLoginMessage failed:" + errmsg);
					} else {
						// id and name are required on success, and a missing one leads to the JSON
						// Error path.
						String openid = resultJson.getString("id");
						String name = resultJson.getString("name");
						// 使用JSONObject生成结果，保证特殊字符被正确转义
						JSONObject result = new JSONObject();
						result.put("id", openid);
						result.put("name", name);
						String resultStr = result.toString();
						// The request is freed before the result is posted, so a command that the
						// game sends on this result does not find the plugin busy.
						int requestCode = curRequestCode;
						curRequestCode = -1;
						isLogin = false;
						PluginUtils.onPluginResultAsync(requestCode,
								0, resultStr);
						MoYuLog.i("login success" + resultStr + requestCode);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					isLogin = false;
					onError("JSON Error");
				}
				
			}
        }).start();
	}
}
