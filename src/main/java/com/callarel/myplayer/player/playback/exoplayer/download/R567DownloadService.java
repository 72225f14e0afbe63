package com.callarel.myplayer.player.playback.exoplayer.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.media.app.R;
import app.player.download.DownloadUtil;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.Util;


import java.util.List;

/**
 * 音频下载服务
 *
 */
public class R567DownloadService extends DownloadService {
    public R567DownloadService() {
        super(1, 1000L, "download_channel",
                R.string.exo_download_notification_channel_name, 0);
    }
    @Override
    public DownloadManager getDownloadManager() {
        // The download manager is built through the DownloadUtil singleton, and each call
        // registers another notification listener on it.
        DownloadUtil downloadUtil = DownloadUtil.getInstance(this);
        //初始
        downloadUtil.initDownloadManager();
        DownloadManager downloadManager = downloadUtil.downloadManager;
        DownloadUtil downloadUtil1 = DownloadUtil.getInstance(this);
        // The builder is created lazily and kept on the singleton so this method and the
        // notification method share one instance.
        if (downloadUtil1.notificationHelper == null) {
            downloadUtil1.notificationHelper = new DownloadNotificationHelper(downloadUtil1.context, "download_channel");
        }
        DownloadNotificationHelper notificationBuilder = downloadUtil1.notificationHelper;
        // 注册监听
        downloadManager.addListener(new DownloadNotificationListener(this, notificationBuilder, 2));
        return downloadManager;
    }
    @Override
    public PlatformScheduler getScheduler() {
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
    }
    @Override
    public Notification getForegroundNotification(List<Download> downloads) {
        DownloadUtil downloadUtil1 = DownloadUtil.getInstance(this);
        if (downloadUtil1.notificationHelper == null) {
            downloadUtil1.notificationHelper = new DownloadNotificationHelper(downloadUtil1.context, "download_channel");
        }
        DownloadNotificationHelper notificationBuilder = downloadUtil1.notificationHelper;
        return notificationBuilder.buildProgressNotification(this, R.drawable.ic_download, null, null, downloads);
    }
    /**
     * Posts a separate notification for each download that finishes or fails.
     */
    public static final class DownloadNotificationListener implements DownloadManager.Listener {
        public final Context appContext;
        public final DownloadNotificationHelper notificationBuilder;
        /**
         * Starts at 2 and grows by one per notification, so notifications never replace each
         * other: for example, the first finished download gets id 2 and the next gets id 3.
         */
        public int nextNotificationId;
        public DownloadNotificationListener(
                Context context, DownloadNotificationHelper notificationBuilder, int firstNotificationId) {
            appContext = context.getApplicationContext();
            this.notificationBuilder = notificationBuilder;
            nextNotificationId = firstNotificationId;
        }
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;
            // 3: 下载完成, 4: 下载失败
            switch (download.state) {
                case 3:
                    notification =
                            notificationBuilder.buildDownloadCompletedNotification(
                                    appContext,
                                    R.drawable.ic_download_done,
                                    null,
                                    Util.fromUtf8Bytes(download.request.data));
                    break;
                case 4:
                    notification =
                            notificationBuilder.buildDownloadFailedNotification(
                                    appContext,
                                    R.drawable.ic_download_done,
                                    null,
                                    Util.fromUtf8Bytes(download.request.data));
                    break;
                // Any other state returns early: nothing is posted or cancelled and the id counter
                // is not advanced.
                default:
                    return;
            }
            int notificationId = nextNotificationId++;
            NotificationManager notificationManager =
                    (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notification != null) {
                notificationManager.notify(notificationId, notification);
            } else {
                // A null notification cancels the id that was just reserved.
                notificationManager.cancel(notificationId);
            }
        }
    }
}
