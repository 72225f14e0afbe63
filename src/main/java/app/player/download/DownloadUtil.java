/*
 * Lazily builds and holds the shared ExoPlayer download machinery: a process-wide instance, a
 * SimpleCache under the app's files directory, a database provider and a DownloadManager.
 * getDownloadCache and initDownloadManager create their objects on the first call and reuse them
 * afterwards. Both go through the same databaseProvider, so the cache and the download index share
 * one database. buildDataSourceFactory gives playback a factory that reads from that same cache
 * and falls back to HTTP.
 */
package app.player.download;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Provides the download cache, the download manager and cached data source factories.
 */
public class DownloadUtil {

    public static DownloadUtil instance;
    @NonNull
    public Context context;

    public String userAgent;
    public File downloadDirectory;
    public Cache downloadCache;
    public DownloadManager downloadManager;
    public DatabaseProvider databaseProvider;
    public DownloadNotificationHelper notificationHelper;

    public DownloadUtil(@NonNull Context context) {
        // Keeps the application context so the singleton does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        userAgent = Util.getUserAgent(context, "Safari/605.1.15");
    }


    @NonNull
    public static synchronized DownloadUtil getInstance(@NonNull Context context) {
        // Because the method is synchronized, concurrent first calls still create only one
        // instance; the first caller's context is the one kept.
        if (instance == null) {
            instance = new DownloadUtil(context);
        }
        return instance;
    }

    public synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), "downloads");

            // The no-op evictor never removes cached downloads to free space. The cache reuses
            // databaseProvider if initDownloadManager already created it and otherwise creates it
            // here.
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(),
                    databaseProvider == null ? (databaseProvider = new ExoDatabaseProvider(context)) : databaseProvider,
                    null, false, false);

        }
        return downloadCache;
    }

    public final File getDownloadDirectory() {
        if (downloadDirectory == null) {
            // App-specific external storage is preferred, and the internal files directory is used
            // when getExternalFilesDir returns null.
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    public final synchronized void initDownloadManager() {
        // downloadManager stays null until this runs, and later calls do nothing once it exists.
        if (downloadManager == null) {

            if (databaseProvider == null) {
                databaseProvider = new ExoDatabaseProvider(context);
            }
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(databaseProvider);


            // Legacy action files are migrated into the index and deleted before the manager is
            // built on that index; entries from tracked_actions are added as completed.
            upgradeActionFile("actions", downloadIndex, false);

            upgradeActionFile("tracked_actions", downloadIndex, true);


            // Downloaders fetch over HTTP with the same user agent and write into the download
            // cache.
            DefaultHttpDataSource.Factory upstreamFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
            CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory().setCache(getDownloadCache())
                    .setUpstreamDataSourceFactory(upstreamFactory);


            DefaultDownloaderFactory downloaderFactory = new DefaultDownloaderFactory(cacheFactory);

            downloadManager = new DownloadManager(context, downloadIndex, downloaderFactory);
        }
    }

    public DataSource.Factory buildDataSourceFactory() {
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(context, new DefaultHttpDataSource.Factory().setUserAgent(userAgent));
        // Playback reads cached bytes from files and fetches misses from the network without
        // writing them back, because the sink factory is null. The cache is bypassed after any
        // cache error.
        return new CacheDataSource.Factory().setCache(getDownloadCache())
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setEventListener(null);
    }

    public final void upgradeActionFile(
            String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted) {
        try {
            // The fourth argument asks for the file to be deleted even if reading it fails.
            ActionFileUpgradeUtil.upgradeAndDelete(
                    new File(getDownloadDirectory(), fileName),
                    /* downloadIdProvider= */ null,
                    downloadIndex,
                    true,
                    addNewDownloadsAsCompleted);
        } catch (IOException e) {
            // A failed upgrade is only logged, so setting up the manager continues.
            Log.e(
                    "DemoApplication", "Failed to upgrade action file: " + fileName, e);
        }
    }

}
