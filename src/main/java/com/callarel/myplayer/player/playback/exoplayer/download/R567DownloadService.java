package com.callarel.myplayer.player.playback.exoplayer.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.media.app.R;
import app.player.download.DownloadUtil;

import c.i.b.c.c1.n;
import c.i.b.c.c1.s;
import c.i.b.c.c1.t;
import c.i.b.c.c1.v;
import c.i.b.c.h1.b;
import c.i.b.c.h1.d_2;
import c.i.b.c.j1.h0;

import com.google.android.exoplayer2.scheduler.Requirements;

import java.util.List;

/**
 * 音频下载服务
 *
 */
public class R567DownloadService extends v {
    public R567DownloadService() {
        super(1, 1000L, "download_channel",
                R.string.exo_download_notification_channel_name, 0);
    }
    @Override
    public s a() {
        // The download manager is built through the DownloadUtil singleton, and each call
        // registers another notification listener on it.
        DownloadUtil downloadUtil = DownloadUtil.getInstance(this);
        //初始
        downloadUtil.initDownloadManager();
        s downloadManager = downloadUtil.downloadManager;
        DownloadUtil downloadUtil1 = DownloadUtil.getInstance(this);
        // The builder is created lazily and kept on the singleton so this method and the
        // notification method share one instance.
        if (downloadUtil1.notificationHelper == null) {
            downloadUtil1.notificationHelper = new b(downloadUtil1.context, "download_channel");
        }
        b notificationBuilder = downloadUtil1.notificationHelper;
        // 注册监听
        downloadManager.e.add(new DownloadNotificationListener(this, notificationBuilder, 2));
        return downloadManager;
    }
    @Override
    public c.i.b.c.d1.b b() {
        return h0.a_4 >= 21 ? new c.i.b.c.d1.b(this, 1) : null;
    }
    @Override
    public Notification a(List<n> downloads) {
        DownloadUtil downloadUtil1 = DownloadUtil.getInstance(this);
        if (downloadUtil1.notificationHelper == null) {
            downloadUtil1.notificationHelper = new b(downloadUtil1.context, "download_channel");
        }
        b notificationBuilder = downloadUtil1.notificationHelper;
        return notificationBuilder.a(R.drawable.ic_download, null, null, downloads);
    }
    /**
     * Posts a separate notification for each download that finishes or fails.
     */
    public static final class DownloadNotificationListener implements s.d_2 {
        public final Context appContext;
        public final b notificationBuilder;
        /**
         * Starts at 2 and grows by one per notification, so notifications never replace each
         * other: for example, the first finished download gets id 2 and the next gets id 3.
         */
        public int nextNotificationId;
        public DownloadNotificationListener(
                Context context, b notificationBuilder, int firstNotificationId) {
            appContext = context.getApplicationContext();
            this.notificationBuilder = notificationBuilder;
            nextNotificationId = firstNotificationId;
        }
        @Override
        public void a(s downloadManager, n download) {
            Notification notification;
            // 3: 下载完成, 4: 下载失败
            switch (download.b) {
                case 3:
                    notification =
                            notificationBuilder.a(
                                    R.drawable.ic_download_done,
                                    null,
                                    h0.a(download.a.f),
                                    d_2.exo_download_completed);
                    break;
                case 4:
                    notification =
                            notificationBuilder.a(
                                    R.drawable.ic_download_done,
                                    null,
                                    h0.a(download.a.f),
                                    d_2.exo_download_failed);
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
        @Override
        public void a(s downloadManager) {
            t.a(this, downloadManager);
        }
        @Override
        public void b(s downloadManager, n download) {
            t.a(this, downloadManager, download);
        }
        @Override
        public void b(s downloadManager) {
            t.b(this, downloadManager);
        }
        @Override
        public void b(s downloadManager, boolean waitingForRequirements) {
            t.b(this, downloadManager, waitingForRequirements);
        }
        @Override
        public void a(s downloadManager, Requirements requirements, int failureReason) {
            t.a(this, downloadManager, requirements, failureReason);
        }
        @Override
        public void a(s downloadManager, boolean isWaitingForRequirements) {
            t.a(this, downloadManager, isWaitingForRequirements);
        }
    }
}
