/*
 * Keeps an in-memory map of downloads keyed by request id, updated from DownloadManager callbacks.
 * A changed download is inserted or replaced, and a removed one is dropped. The map starts empty
 * and nothing is read from the index here, so it reflects only changes reported after the listener
 * is registered. getDownloads hands out a copy rather than the live map.
 */
package app.player.download.tracker;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;

import com.google.android.exoplayer2.scheduler.Requirements;

import java.util.HashMap;

/**
 * Tracks media that has been downloaded.
 */
public class DownloadTracker {
    @NonNull
    public final DownloadManager downloadManager;
    public final HashMap<String, Download> downloads;
    public final DownloadIndex downloadIndex;

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Mirrors the manager's downloads in a map keyed by download.request.id.
     */
    public DownloadTracker(
            @NonNull DownloadManager downloadManager,
            @NonNull DataSource.Factory dataSourceFactory) {

        this.downloadManager = downloadManager;
        DownloadManager.Listener downloadManagerListener = new DownloadManager.Listener() {


            public void onInitialized(DownloadManager manager) {
            }

            public void onDownloadsPausedChanged(DownloadManager manager, boolean downloadsPaused) {
            }

            public void onIdle(DownloadManager manager) {
            }

            public void onWaitingForRequirementsChanged(DownloadManager manager, boolean waitingForRequirements) {
            }

            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // put replaces any earlier snapshot with the same id, so each id holds the latest
                // reported state.
                DownloadTracker.this.downloads.put(download.request.id, download);
            }

            @Override
            public void onRequirementsStateChanged(DownloadManager manager, Requirements requirements, int notMetRequirements) {

            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                // Removing an id that was never tracked does nothing.
                DownloadTracker.this.downloads.remove(download.request.id);
            }


        };
        downloadManager.addListener(downloadManagerListener);
        downloadIndex = downloadManager.getDownloadIndex();
        downloads = new HashMap<>();

    }

    public HashMap<String, Download> getDownloads() {
        // This is a shallow copy: callers can change the map without touching the tracked one, but
        // the Download objects are shared.
        return new HashMap<>(downloads);
    }
}
