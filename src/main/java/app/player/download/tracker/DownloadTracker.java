package app.player.download.tracker;

import androidx.annotation.NonNull;

import c.i.b.c.c1.d0;
import c.i.b.c.c1.n;
import c.i.b.c.c1.s;
import c.i.b.c.i1.m;

import com.google.android.exoplayer2.scheduler.Requirements;

import java.util.HashMap;

/**
 * Tracks media that has been downloaded.
 */
public class DownloadTracker {
    @NonNull
    public final s downloadManager;
    public final HashMap<String, n> downloads;
    public final d0 downloadIndex;

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Mirrors the manager's downloads in a map keyed by download.a.a_4.
     */
    public DownloadTracker(
            @NonNull s downloadManager,
            @NonNull m.a dataSourceFactory) {

        this.downloadManager = downloadManager;
        s.d_2 downloadManagerListener = new s.d_2() {


            public void a(s dM) {
            }

            public void a(s dM, boolean limited) {
            }

            public void b(s dM) {
            }

            public void b(s dM, boolean initialized) {
            }

            @Override
            public void a(s dM, n download) {
                // A download reported again replaces the entry under the same key.
                DownloadTracker.this.downloads.put(download.a.a_4, download);
            }

            @Override
            public void a(s dM, Requirements act, int sRS) {

            }

            @Override
            public void b(s dM, n download) {
                DownloadTracker.this.downloads.remove(download.a.a_4);
            }


        };
        downloadManager.e.add(downloadManagerListener);
        downloadIndex = downloadManager.b;
        // The map starts empty and fills only from callbacks received after registration.
        downloads = new HashMap<>();

    }

    /**
     * Callers get a copy, so changing it does not affect tracking.
     */
    public HashMap<String, n> getDownloads() {
        return new HashMap<>(downloads);
    }
}
