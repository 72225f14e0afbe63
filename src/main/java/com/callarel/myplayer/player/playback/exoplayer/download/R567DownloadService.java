/*
 * ExoPlayer download service for audio. It gets its DownloadManager and notification helper from
 * the shared DownloadUtil instance and shows a progress notification while in the foreground. On
 * API 21 and up it schedules resumption through PlatformScheduler. Whenever the manager is
 * requested it attaches a DownloadNotificationListener, which posts a separate notification under
 * a new id each time a download completes or fails.
 */
package com.callarel.myplayer.player.playback.exoplayer.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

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
        // Arguments: foreground notification id 1, the default update interval, channel id
        // "download_channel" with its name string resource, and 0 as the final resource argument.
        super(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, "download_channel",
                R.string.exo_download_notification_channel_name, 0);
    }
    @Override
    public DownloadManager getDownloadManager() {
        DownloadUtil downloadUtil = DownloadUtil.getInstance(this);
        //初始
        downloadUtil.initDownloadManager();
        DownloadManager downloadManager = downloadUtil.downloadManager;
        // The helper is created lazily on the shared DownloadUtil; whichever of this method or
        // getForegroundNotification runs first creates it, and the other reuses it.
        if (downloadUtil.notificationHelper == null) {
            downloadUtil.notificationHelper = new DownloadNotificationHelper(downloadUtil.context, "download_channel");
        }
        // 注册监听
        downloadManager.addListener(new DownloadNotificationListener(this, downloadUtil.notificationHelper, 2));
        // The listener starts its ids at 2, one above foreground id 1, so completion and failure
        // notices never replace the progress notification.
        return downloadManager;
    }
    @Override
    public PlatformScheduler getScheduler() {
        // PlatformScheduler relies on JobScheduler, which exists from API 21; below that no
        // scheduler is returned. Job id 1 is used.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, 1) : null;
    }
    @Override
    public Notification getForegroundNotification(List<Download> downloads) {
        DownloadUtil downloadUtil = DownloadUtil.getInstance(this);
        if (downloadUtil.notificationHelper == null) {
            downloadUtil.notificationHelper = new DownloadNotificationHelper(downloadUtil.context, "download_channel");
        }
        // Builds the progress notification with the download icon, no content intent and no
        // message; the progress comes from the given downloads list.
        return downloadUtil.notificationHelper.buildProgressNotification(this, R.drawable.ic_download, null, null, downloads);
    }
    public static final class DownloadNotificationListener implements DownloadManager.Listener {
        public final Context appContext;
        public final DownloadNotificationHelper notificationHelper;
        /**
         * Incremented for each posted notice, so every completed or failed download keeps its own
         * entry instead of overwriting the previous one.
         */
        public int nextNotificationId;
        public DownloadNotificationListener(
                Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId) {
            // Keeps the application context rather than the service, since the listener outlives
            // individual calls.
            appContext = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;
            // 3: 下载完成, 4: 下载失败
            switch (download.state) {
                case Download.STATE_COMPLETED:
                    // The request's custom data is decoded as UTF-8 and shown as the notification
                    // message.
                    notification =
                            notificationHelper.buildDownloadCompletedNotification(
                                    appContext,
                                    R.drawable.ic_download_done,
                                    null,
                                    Util.fromUtf8Bytes(download.request.data));
                    break;
                case Download.STATE_FAILED:
                    notification =
                            notificationHelper.buildDownloadFailedNotification(
                                    appContext,
                                    R.drawable.ic_download_done,
                                    null,
                                    Util.fromUtf8Bytes(download.request.data));
                    break;
                // Queued, downloading and other states post nothing and consume no id.
                default:
                    return;
            }
            // Example: the first finished download gets id 2, the next one id 3.
            int notificationId = nextNotificationId++;
            NotificationManager notificationManager =
                    (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notification != null) {
                notificationManager.notify(notificationId, notification);
            } else {
                notificationManager.cancel(notificationId);
            }
        }
    }
}
