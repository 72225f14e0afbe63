package app.api.request;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The app's HTTP clients (OkHttp). Java and Kotlin reach the one helper as
 * NetworkHelper.instance.
 */
public class NetworkHelper {

    public static final NetworkHelper instance = new NetworkHelper();

    private static final long CACHE_BYTES = 10L * 1024 * 1024;

    private OkHttpClient plainClient;
    private OkHttpClient cachingClient;

    /**
     * A client with the app's timeouts. Given a context, its responses are cached (as their
     * headers allow) under the context's cache directory; with null, nothing is cached. Clients
     * share one connection pool.
     */
    public synchronized OkHttpClient createHttpClient(Context context) {
        if (plainClient == null) {
            plainClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        if (context == null) {
            return plainClient;
        }
        if (cachingClient == null) {
            File dir = new File(context.getCacheDir(), "http");
            cachingClient = plainClient.newBuilder().cache(new Cache(dir, CACHE_BYTES)).build();
        }
        return cachingClient;
    }
}
