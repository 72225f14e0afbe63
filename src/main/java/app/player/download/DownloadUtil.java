package app.player.download;

import android.content.Context;

import androidx.annotation.NonNull;

import c.e.a.u.i_2;
import c.i.b.c.c1.l;
import c.i.b.c.c1.m;
import c.i.b.c.c1.s;
import c.i.b.c.c1.x;
import c.i.b.c.i1.i0.c_2;
import c.i.b.c.i1.i0.g_2;
import c.i.b.c.i1.i0.u;
import c.i.b.c.i1.i0.w;
import c.i.b.c.i1.t;
import c.i.b.c.i1.v;
import c.i.b.c.i1.y;
import c.i.b.c.j1.h0;
import c.i.b.c.j1.o;

import java.io.File;
import java.io.IOException;

/**
 * Provides the download cache, the download manager and cached data source factories.
 */
public class DownloadUtil {

    /**
     * One instance per process; getInstance is synchronized so concurrent first calls share it,
     * and later contexts are ignored.
     */
    public static DownloadUtil instance;
    @NonNull
    public Context context;

    public String userAgent;
    public File downloadDirectory;
    public c_2 downloadCache;
    public s downloadManager;
    public c.i.b.c.w0.b databaseProvider;
    public c.i.b.c.h1.b trackSelector;

    public DownloadUtil(@NonNull Context context) {
        // The application context is kept so the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        userAgent = h0.a(context, "Safari/605.1.15");
    }


    @NonNull
    public static synchronized DownloadUtil getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new DownloadUtil(context);
        }
        return instance;
    }

    /**
     * Built once under the lock in a "downloads" folder; it shares databaseProvider with
     * initDownloadManager, so both use one database.
     */
    public synchronized c_2 getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), "downloads");

            downloadCache = new w(downloadContentDirectory, new u(),
                    databaseProvider == null ? (databaseProvider = new c.i.b.c.w0.c_2(context)) : databaseProvider,
                    null, false, false);

        }
        return downloadCache;
    }

    /**
     * Prefers app-specific external storage and falls back to internal storage when
     * getExternalFilesDir returns null.
     */
    public final File getDownloadDirectory() {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * Runs once; later calls do nothing.
     */
    public final synchronized void initDownloadManager() {
        if (downloadManager == null) {

            if (databaseProvider == null) {
                databaseProvider = new c.i.b.c.w0.c_2(context);
            }
            l downloadIndex = new l(databaseProvider);


            // Both action files are upgraded into the index before the manager is built on it; the
            // second passes true for addNewDownloadsAsCompleted.
            upgradeActionFile("actions", downloadIndex, false);

            upgradeActionFile("tracked_actions", downloadIndex, true);


            v upstreamFactory = new v(userAgent);
            x cacheFactory = new x(getDownloadCache()
                    , upstreamFactory);


            // The manager reads through the download cache, so downloaded data lands there.
            m dataSourceFactory = new m(cacheFactory);

            downloadManager = new s(context, downloadIndex, dataSourceFactory);
        }
    }

    /**
     * Each call builds new factories over the shared cache.
     */
    public c.i.b.c.i1.m.a buildDataSourceFactory() {
        c_2 downloadCache = getDownloadCache();
        t upstreamFactory =
                new t(context, new v(userAgent));
        return new g_2(downloadCache,
                upstreamFactory,
                new y.a(),
                null,
                2,
                null);
    }

    /**
     * A failed upgrade is only logged, so manager setup goes on.
     */
    public final void upgradeActionFile(
            String fileName, l downloadIndex, boolean addNewDownloadsAsCompleted) {
        try {
            i_2.a(
                    new File(getDownloadDirectory(), fileName),
                    downloadIndex,
                    true,
                    addNewDownloadsAsCompleted);
        } catch (IOException e) {
            o.a(
                    "DemoApplication", "Failed to upgrade action file: " + fileName, e);
        }
    }

}
