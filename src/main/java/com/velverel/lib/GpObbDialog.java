package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Shown while the expansion file is checked and downloaded from Google Play. A finished download
 * dismisses it and runs continueGame; a failed one says so and runs showDialog; Quit runs quitGame
 * and closes the game activity.
 */
public class GpObbDialog extends Dialog implements DownloaderService.DownloadListener {
	private final Activity mActivity;
	private final Runnable mContinueGame;
	private final Runnable mShowDialog;
	private final TextView mStatus;

	public GpObbDialog(Activity activity, Runnable continueGame, Runnable showDialog, final Runnable quitGame) {
		super(activity);
		mActivity = activity;
		mContinueGame = continueGame;
		mShowDialog = showDialog;
		// Back cannot close it. It leaves only through a finished download or through Quit.
		setCancelable(false);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		mStatus = new TextView(activity);
		mStatus.setText("Checking game data...");
		layout.addView(mStatus);
		Button quit = new Button(activity);
		quit.setText("Quit");
		quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before quitGame runs and before the activity finishes.
				dismiss();
				quitGame.run();
				mActivity.finish();
			}
		});
		layout.addView(quit);
		setContentView(layout);
	}

	public void realStartDownload() {
		mStatus.setText("Downloading game data from Google Play...");
		// This dialog is the listener, so the outcome arrives in onDownloadCompleted or
		// onDownloadFailed.
		DownloaderService.startDownload(mActivity, this);
	}

	@Override
	public void onDownloadCompleted() {
		dismiss();
		mContinueGame.run();
	}

	@Override
	public void onDownloadFailed(String reason) {
		mStatus.setText("Download failed: " + reason);
		mShowDialog.run();
	}
}
