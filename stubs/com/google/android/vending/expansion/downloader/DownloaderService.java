/*
 * Stand-in for Google Play's expansion-file download service and the licence check in front of
 * it. Google Play can't be had here, so the licence check always refuses and nothing downloads.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DownloaderService {
    public interface DownloadListener {
        void onDownloadCompleted();

        void onDownloadFailed(String reason);
    }

    /**
     * Starts the download behind the licence check; the listener hears on the main thread.
     */
    public static void startDownload(Context context, final DownloadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed("licence check refused");
            }
        });
    }
}
