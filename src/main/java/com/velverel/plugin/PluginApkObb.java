/*
 * Checks that the game's OBB expansion file is present with the expected size and MD5, then
 * reports its path back through PluginUtils. A sendCommand with func 5 records the request code
 * and calls doLoad. doLoad shows a GpObbDialog on the UI thread and runs fileIsOk on a background
 * thread. A good file dismisses the dialog and sends result 0 with a path map; otherwise the
 * dialog is told to start its download, and its callbacks lead back into afterLoad.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.velverel.lib.GpObbDialog;
import com.velverel.support.MD5;
import com.google.android.vending.expansion.downloader.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginApkObb implements InterfacePlugin {

    private static final String LOG_TAG = "PluginApkObb";
    protected static boolean bDebug = false;
	/**
	 * Static fields are initialised in textual order, so these defaults are set before xAPKS below
	 * reads them.
	 */
	private static int obbVersion = 2003;
	private static long mainSize = 61988302;
	private static String mainMd5 = "04B4922963135EA322946CC216F63B98";
	private static long patchSize;
    private static String patchMd5;
	/**
	 * Request code of the latest func 5 command; afterLoad sends every result under it, so a newer
	 * command retargets any pending result.
	 */
	private int curRequestCode = -1;
	public String name;
	public String price;
	protected static void LogE(String message, Exception e){
        Log.e(LOG_TAG, message, e);
        e.printStackTrace();
    }

    protected static void LogD(String message){
        if(bDebug)
            Log.d(LOG_TAG, message);
    }

	private static PluginApkObb mPluginApk;
	private Activity mContext;
	
	/**
	 * Also stores itself as the shared instance, so getInstance returns the most recently
	 * constructed object.
	 */
	public PluginApkObb(){
		mContext = PluginUtils.getInstance().getMainActivity();
		mPluginApk = this;
	}
	
	@Override
	public void setDebugMode(boolean bDebug) {
		PluginApkObb.bDebug = bDebug;
	}

	@Override
	public int getPluginFunc() {
		return 32;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android PluginQianxun Plugin; PluginVersion:0.1; SDK Version:1.0; Platform:Android; Programmer:alex";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycleName, Bundle bundle) {}

	@Override
	public void changeConfigs(JSONObject jsonParam) {
		// Keys are read in order; if getInt or getLong throws, the remaining keys are skipped and
		// xAPKS[0] keeps its previous entry. For example {"obbVersion":2004} alone rebuilds the
		// main entry with version 2004 and the default size 61988302.
		try {
			if (jsonParam.has("obbVersion")) {
				obbVersion = jsonParam.getInt("obbVersion");
			}
			if (jsonParam.has("mainMd5")) {
				mainMd5 = jsonParam.optString("mainMd5");
			}
			if (jsonParam.has("mainSize")) {
				mainSize = jsonParam.getLong("mainSize");
			}
			if (jsonParam.has("patchMd5")) {
				patchMd5 = jsonParam.optString("patchMd5");
			}
			if (jsonParam.has("patchSize")) {
				patchSize = jsonParam.getLong("patchSize");
			}
			xAPKS[0] = new XAPKFile(true, obbVersion, mainSize, "main", mainMd5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static PluginApkObb getInstance() {
		if (mPluginApk == null) {
			mPluginApk = new PluginApkObb();
		}
		return mPluginApk;
	}
	
	public static XAPKFile[] getXapks() {
		return xAPKS;
	}

	public static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        public final String mFileType;
        public final String mFileMd5;

        XAPKFile(boolean isMain, int fileVersion, long fileSize, String fileType, String fileMd5) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
            mFileType = fileType;
            mFileMd5 = fileMd5;
        }
    }

    /**
     * Built from the default values when the class is initialised; changeConfigs rebuilds the
     * main entry from the configured version, size and MD5.
     */
    private static final XAPKFile[] xAPKS = {
        new XAPKFile(
            true, // true: use main APK expansion file, false: use patch file.
            obbVersion,     // the version of the APK expansion file
            mainSize, // the length of the APK expansion file in bytes
            "main",   // file type main or patch
            mainMd5
            )
    };

	/**
	 * Stops at the first entry whose file, named from the main flag and version, is absent or not
	 * exactly mFileSize bytes; the false argument keeps a mismatched file on disk.
	 */
	public boolean expansionFilesDelivered() {
		boolean bResult = true;
		for (XAPKFile xf : getXapks()) {
			String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
			boolean fileMissing = !Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false);
			Log.d(LOG_TAG, "fileName:"+fileName +" size:" + xf.mFileSize + fileMissing);
			if (fileMissing) {
				bResult = false;
				break;
			}
		}
        return bResult;
	}
	
	/**
	 * Does not stop early: every entry is hashed, and the log line hashes the file a second time,
	 * so each check reads the file twice.
	 */
	public boolean checkMd5() {
		boolean bResult = true;
		for (XAPKFile xf : getXapks()) {
			String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
			String filePath = Helpers.generateSaveFileName(mContext, fileName);
			boolean md5Result = MD5.checkMD5Sum(filePath, xf.mFileMd5);
			Log.d(LOG_TAG, "md5:"+xf.mFileMd5 +" md5:" + MD5.md5sum(filePath));
			if (!md5Result) {
				bResult = false;
			}
		}
        return bResult;
	}

	/**
	 * The MD5 pass runs only when every file exists with the right size.
	 */
	public boolean fileIsOk() {
		boolean result = expansionFilesDelivered();
		if (result) {
			result = checkMd5();
		}
		return result;
	}

	private GpObbDialog mDialog;
	private Runnable continueGame;
	private Runnable showDialog;
	private Runnable quitGame;

	/**
	 * Flag 1 sends result 0 with a JSON object mapping each entry's mFileType, here "main", to its
	 * save path; flag 2 sends result 4 with an empty string; any other flag, such as 3 from
	 * quitGame, sends nothing.
	 */
	private void afterLoad(int flag) {
		if (flag == 1) {
			JSONObject pathJson = new JSONObject();
			for (XAPKFile xf : getXapks()) {
				String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
				String filePath = Helpers.generateSaveFileName(mContext, fileName);
				try {
					pathJson.put(xf.mFileType, filePath);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.d(LOG_TAG, pathJson.toString());
			PluginUtils.onPluginResultAsync(curRequestCode, 0, pathJson.toString());
		} else if (flag == 2) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "");
		}

	}

	private void doLoad() {
		// These three runnables are the dialog's callbacks and map to afterLoad flags 1, 2 and 3.
		continueGame = new Runnable() {
			@Override
			public void run() {
				afterLoad(1);
			}
		};
		showDialog = new Runnable() {
			@Override
			public void run() {
				afterLoad(2);
			}
		};
		quitGame = new Runnable() {
			@Override
			public void run() {
				afterLoad(3);
			}
		};
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isDestroyed exists only from API 17, so older devices check isFinishing alone;
				// if the activity is gone, no dialog is created.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if(mContext==null || mContext.isDestroyed() || mContext.isFinishing()){
						return;
					}
				}else {
					if(mContext==null || mContext.isFinishing()){
						return;
					}
				}
				mDialog = new GpObbDialog(mContext, continueGame, showDialog, quitGame);
				mDialog.show();
			}
		});

		// Keeps the size check and whole-file hashing off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				boolean fileOk = fileIsOk() ;
				Log.d(LOG_TAG, "falg="+fileOk);
				if (fileOk) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The null checks cover a dialog that was never created because the
							// activity was finishing.
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
							}
						}
					});
					afterLoad(1);
				} else {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mDialog != null) {
								mDialog.realStartDownload();
							}
						
						}
					});
				}
			}
		}).start();


	}


	@Override
	public void sendCommand(final int requestCode, int func, JSONObject jsonParam) {
		Log.e("QianxunSdk","QianxunSdkSendCommand"+func);
		// Only func 5 starts a load; other values are logged and ignored.
		if (func == 5) {
			curRequestCode = requestCode;
			doLoad();
		}
	}

}
