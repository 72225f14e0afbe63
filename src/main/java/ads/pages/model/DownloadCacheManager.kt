/*
 * Provides a single DownloadTracker built from the ExoPlayer DownloadManager and the cache
 * DataSource.Factory that DownloadUtil supplies. On its first call, getInstance has DownloadUtil
 * set up its download manager, then builds the tracker and keeps it for later calls.
 */
package ads.pages.model

import android.content.Context
import app.player.download.DownloadUtil
import app.player.download.tracker.DownloadTracker
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DataSource

class DownloadCacheManager : DownloadTracker {

    constructor(downloadManager: DownloadManager, cacheFactory: DataSource.Factory) : super(
        downloadManager,
        cacheFactory
    )

    companion object {
        private var instance: DownloadCacheManager? = null

        fun getInstance(context: Context): DownloadCacheManager = instance ?: DownloadCacheManager(
            DownloadUtil.getInstance(context).apply { initDownloadManager() }.downloadManager,
            DownloadUtil.getInstance(context).buildDataSourceFactory()
        ).also { instance = it }
    }
}
