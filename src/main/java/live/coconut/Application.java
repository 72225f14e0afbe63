/*
 * Sets up process-wide services at startup: a background worker thread, Tangram image loading
 * through Picasso, an EventBus subscription, a screen-state receiver and an install-referrer
 * connection. A process lifecycle observer moves video from the current media into a floating
 * window when the app goes to the background, and dismisses that window when the app returns.
 * Player and page events arrive on the main thread and are forwarded as screen keys to a lazily
 * built TangramHost. getWebSession caches that host only after its APPLICATION screen request
 * succeeds, and until then events are dropped.
 */
package live.coconut;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import app.ScreenStateReceiver;
import app.api.command.DemoApi.DemoResponse;
import app.api.request.ApiCallback;
import app.api.request.ApiCommand;
import ads.pages.model.InstallReferrerFetcher;
import ads.pages.model.InstallReferrerListener;
import ads.pages.model.PageInfo;
import app.tangram.loader.TangramHost;
import app.tangram.PageLoader;
import app.floatwindow.FloatWindowManager;
import app.player.controller.PlayerController;
import app.player.core.media.event.MediaChangedEvent;
import app.player.core.media.event.PlaybackProgressEvent;
import app.player.core.media.event.PlaybackStateChanged;
import app.player.core.media.event.PlaylistChangedEvent;

import com.android.installreferrer.api.InstallReferrerClient;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tmall.wireless.tangram.TangramBuilder;
import com.tmall.wireless.tangram.util.IInnerImageSetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Application extends MultiDexApplication {
  /**
   * restartWorkerThread replaces this Handler, so read the field at each post instead of keeping
   * an older Handler.
   */
  public Handler workerHandler; //Background
  public HandlerThread workerThread;

  /**
   * Assigned in onCreate and null before it runs.
   */
  public static Application instance;

  public TangramHost cachedWebSession;
  public FloatWindowManager castManager;
  public ApplicationObserver lifecycleObserver;

  /**
   * Milliseconds of the last accepted restart; it starts at zero, so the first call passes the
   * 4-second check.
   */
  public long lastRestartTime;

  public Application() {
    new ArrayList<>();
  }

  public void restartWorkerThread() {
    long timeStamp = new Date().getTime();

    //avoid too many restarts, limiting to every 4 seconds
    if ((timeStamp - lastRestartTime < 4000)) {
      return; //skip for now
    }

    lastRestartTime = timeStamp;

    // Quitting the old looper drops its pending messages; the new thread must be started before
    // getLooper can hand a looper to the new Handler.
    workerThread.quit();
    workerThread = new HandlerThread("MyHandlerThread");
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
  }

  public class ApplicationObserver implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
      castManager.showFloatWindow();
      boolean canCastOverlay = castManager.hasOverlayPermission();
      // the current media is only looked up when the overlay is allowed
      if (canCastOverlay && PlayerController.InstanceHolder.instance.getCurrentMedia() != null) {
        // Attaching the video view to the floating window's display view lets playback continue
        // after the activities stop; without overlay permission or current media, playback is
        // paused instead.
        castManager.floatWindow.showWindow();
        PlayerController.InstanceHolder.instance.attachVideoView(castManager.floatWindow.getDisplayView());
      } else {
        PlayerController.InstanceHolder.instance.pause();
      }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
      castManager.showFloatWindow();
      // floatWindow can be null here.
      if (castManager.hasOverlayPermission() && castManager.floatWindow != null) {
        castManager.floatWindow.dismiss();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned first so that code reached from the steps below can use Application.instance.
    instance = this;

    // Created before the observer is registered, because the observer's callbacks dereference
    // castManager.
    this.castManager = new FloatWindowManager(this);

    workerThread = new HandlerThread("MyHandlerThread");
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());

    lifecycleObserver = new ApplicationObserver();
    // ProcessLifecycleOwner reports ON_START and ON_STOP for the whole app, not for each activity.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

    TangramBuilder.init(getApplicationContext(), new IInnerImageSetter() {
      @Override
      public <IMAGE extends ImageView> void doLoadImageUrl(@NonNull IMAGE imageView, @Nullable String url) {
        // Tangram image views load through the Picasso singleton that is configured below.
        Picasso.get().load(url).into(imageView, null);
      }
    }, ImageView.class);

    PlayerController.InstanceHolder.instance.pageClass = PageLoader.class;

    // Integer.MAX_VALUE is the disk cache size in bytes, so the cache is limited only by available
    // space.
    Picasso picasso = new Picasso
      .Builder(this)
      .downloader(new OkHttp3Downloader(this, Integer.MAX_VALUE))
      .build();
    // Picasso throws if a singleton already exists, so this must run before any Picasso.get() call
    // creates one.
    Picasso.setSingletonInstance(picasso);


    // Registers the @Subscribe handlers below, which run on the main thread.
    EventBus.getDefault().register(this);

    IntentFilter filter = new IntentFilter();
    // Screen on and off broadcasts reach only receivers registered at runtime, which is why the
    // receiver is registered here.
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    screenStateReceiver = new ScreenStateReceiver(this);
    getApplicationContext().registerReceiver(screenStateReceiver, filter);

    // The client is stored in a static field of InstallReferrerFetcher, and its listener receives
    // this Application.
    InstallReferrerFetcher.mReferrerClient = InstallReferrerClient.newBuilder(this).build();
    InstallReferrerFetcher.mReferrerClient.startConnection(new InstallReferrerListener(this));
  }

    //region JS Messaging
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJSMessageEvent(PageInfo message) {
      // While no session is cached, each getWebSession call builds a new host, sends a new request
      // and returns null, so the event is dropped.
      if (getWebSession() != null) {
        getWebSession().loadScreenByKey(message.label);
      }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerStateEvent(PlaybackStateChanged event) {
      if (getWebSession() != null) {
        getWebSession().loadScreenByKey("PlayerStateChange");
      }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerQueueChangedEvent(PlaylistChangedEvent event) {
      if (getWebSession() != null) {
        getWebSession().loadScreenByKey("PlayerQueueChange");
      }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerMetadataChangedEvent(MediaChangedEvent event) {
      if (getWebSession() != null) {
        getWebSession().loadScreenByKey("PlayerMetadataChange");
      }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerDurationChanged(PlaybackProgressEvent event) {
      // A progress event is forwarded under the key DurationChange.
      if (getWebSession() != null) {
        getWebSession().loadScreenByKey("DurationChange");
      }
    }

  public BroadcastReceiver screenStateReceiver;

  @Override
  public void onTerminate() {
      // Undoes the EventBus and receiver registrations made in onCreate.
      EventBus.getDefault().unregister(this);

      if (screenStateReceiver != null) {
          getApplicationContext().unregisterReceiver(screenStateReceiver);
      }

    super.onTerminate();
  }

  /**
   * Returns the cached host, or null if none is ready yet; in that case it starts an APPLICATION
   * screen request and caches the host only when the response has no error.
   */
  public TangramHost getWebSession() {
    if (cachedWebSession != null) {
      return cachedWebSession;
    }

    TangramHost host = new TangramHost(this, null, null);
    ApiCommand command = host.getScreenEngine();
    Map<String, Object> args = new HashMap<>();
    args.put("screenId", "APPLICATION");

    command.request(args, (ApiCallback<DemoResponse>) apiResponse -> {
      // On error the cache stays null, so the next call retries with a new host.
      if (apiResponse.error != null) {
        return;
      }

      // The assignment is posted to the main looper, where the event handlers read the field.
      new Handler(getMainLooper()).post(() -> {
        cachedWebSession = host;
      });
    });
    return null;
  }

  /**
   * Forwards any event name through the given instance and drops it, like the handlers, while no
   * session is cached.
   */
  public static void sendMessage(Application me, String eventName) {
    if (me.getWebSession() != null) {
      me.getWebSession().loadScreenByKey(eventName);
    }
  }


}
