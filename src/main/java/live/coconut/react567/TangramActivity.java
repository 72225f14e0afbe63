/*
 * Hosts a Tangram card screen. onCreate builds a TangramEngine and a TangramHost around it, binds
 * the engine to the RecyclerView, and requests the screen named by the launching intent's "id"
 * extra. The answer to that request comes back through loadScreen's callback and is posted as a
 * runnable to a main-looper handler. After setup, lifecycle callbacks, EventBus player and
 * PageInfo events, new intents and activity results all forward string keys or payloads into
 * tangramManager. tangramManager is created before EventBus registration, so the subscriber
 * methods never see it null.
 */
package live.coconut.react567;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Fade;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.command.DemoApi.DemoResponse;
import app.api.request.ApiCallback;
import app.api.request.ApiCommand;
import ads.pages.model.BillingManager;
import ads.pages.model.PageInfo;
import ads.callback.Callback;
import app.tangram.loader.BaseCard;
import app.tangram.loader.DefaultCard;
import app.tangram.loader.EngineHolder;
import app.tangram.loader.TangramHost;
import app.tangram.loader.TangramImageLoader;
import app.tangram.loader.TangramLoadSupport;
import app.tangram.loader.ToastClickSupport;
import app.tangram.view.RefreshLoadRunnable;
import app.tangram.view.StopRefreshRunnable;
import app.tangram.view.TangramEventProcessor;
import app.tangram.view.TangramScrollListener;

import app.player.core.media.event.MediaChangedEvent;
import app.player.core.media.event.PlaybackProgressEvent;
import app.player.core.media.event.PlaybackStateChanged;
import app.player.core.media.event.PlaylistChangedEvent;

import com.callarel.myplayer.player.act.BaseMusicActivity;
import com.libra.Utils;
import com.tmall.wireless.tangram.TangramBuilder;
import com.tmall.wireless.tangram.TangramEngine;
import com.tmall.wireless.vaf.framework.VafContext;

import java.util.HashMap;

import live.coconut.player.playerview.MusicPlayerViewActivity;
import com.media.app.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TangramActivity extends BaseMusicActivity implements Callback {
    public RecyclerView recyclerView;
    public TangramHost tangramManager;
    public TangramEngine engine;
    public TangramBuilder.InnerBuilder builder;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Sent as "screenId" in every loadScreen request; set to "SCREEN.BROWSER.REQUEST" when the
     * launching intent has no "id" extra.
     */
    public String screenId;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    @Override
    public void onMessage(String id) {
        // Passes the id straight to the host; the Callback interface gives other components this
        // way to change the screen.
        tangramManager.loadScreen(id);
    }

    /**
     * Sends {"screenId": screenId} through the host's screen command and does nothing with the
     * result itself. Both outcomes are handed to runnables on the main handler, so a callback made
     * during onCreate still runs only after onCreate returns, when every field, swipeRefreshLayout
     * included, is set.
     */
    public void loadScreen() {
        ApiCommand<DemoResponse> screenEngine = tangramManager.getScreenEngine();
        HashMap<String, String> map = new HashMap<>();
        map.put("screenId", screenId);

        screenEngine.request(map, new ApiCallback<DemoResponse>() {
            @Override
            public void onResult(DemoResponse data) {
                // An error answer never reaches RefreshLoadRunnable; only StopRefreshRunnable is
                // posted, and the early return skips the normal path.
                if (data.error != null) {
                    handler.post(new StopRefreshRunnable(TangramActivity.this));
                    return;
                }

                handler.post(new RefreshLoadRunnable(TangramActivity.this, data));

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingManager gets the result first; when it reports the result as handled, neither
        // super nor the request-code switch runs.
        if (!BillingManager.INSTANCE.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                // For this request code, the "MESSAGE" string extra is loaded as a screen. A null
                // data intent is skipped.
                case 2723:
                    if (data != null) {
                        String cityjson = data.getStringExtra("MESSAGE");
                        tangramManager.loadScreen(cityjson);
                    }
                    break;
                default: {
                    break;
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        if (tangramManager != null)
            tangramManager.loadScreenByKey("onBackPressed");
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTransitions();
        setContentView(R.layout.main_activity);
        recyclerView = findViewById(R.id.main_view);
        screenId = getIntent().getStringExtra("id");


        if (screenId == null)
            screenId = "SCREEN.BROWSER.REQUEST";


        // The engine comes from this builder, and both are passed to TangramHost, so the host
        // works on the same engine that is later bound to the view.
        builder = TangramBuilder.newInnerBuilder(this);
        engine = builder.build();
        //Current screen manager
        tangramManager = new TangramHost(this, builder, engine);

        // Template registration goes through the host before any card support is added or any
        // screen is loaded.
        tangramManager.registerTemplates(null);


        // VirtualView's design width is static, so this value applies to every screen, not just
        // this one.
        Utils.setUedScreenWidth(720);


        ((VafContext) engine.getService(VafContext.class)).setImageLoaderAdapter(new TangramImageLoader());
        ((VafContext) engine.getService(VafContext.class)).registerService(EngineHolder.class, new EngineHolder(tangramManager));

        engine.addSimpleClickSupport(new ToastClickSupport());
        engine.addCardLoadSupport(new TangramLoadSupport(tangramManager));


        ((VafContext) engine.getService(VafContext.class)).getViewManager();


        // enable to Auto load more data while the Tangram cards at the bottom of current screen
        engine.enableAutoLoadMore(true);

        engine.register(BaseCard.class, new DefaultCard());
        // Binding comes after the card type and click and load supports are registered on the
        // engine.
        engine.bindView(recyclerView);

        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new TangramScrollListener(this));


        engine.getLayoutManager().setFixOffset(0, 0, 0, 0);

        ((VafContext) engine.getService(VafContext.class)).getEventManager().register(0, new TangramEventProcessor(this));

        // Called before EventBus registration and before the refresh listener exists; the answer
        // is handled through the posted runnables.
        loadScreen();

        // An intent with action "OPEN_MAIN_PLAYER" opens the player screen on top of this one as
        // well as loading the card screen.
        if (getIntent().getAction() != null && getIntent().getAction().equals("OPEN_MAIN_PLAYER")) {
            Intent intent1 = new Intent(TangramActivity.this, MusicPlayerViewActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
        }


        EventBus.getDefault().register(this);


        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Set the listener to be notified when a refresh is triggered via the swipe gesture
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // The reload starts 2000 ms after the swipe. new Handler() takes the looper of
                    // the current thread, which for this listener is the UI thread.
                    new Handler().postDelayed(() -> {
                        loadScreen();
                    }, 2000);
                }
        );


        // Runs last, so a screen named by the "action" extra is requested after the default screen
        // request.
        handleIntent(getIntent());
    }


    /**
     * Shared by onCreate and onNewIntent. A thrown exception from loading the "action" extra is
     * printed and swallowed, so a bad value cannot end the activity.
     */
    public final void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getStringExtra("action") != null) {
                try {
                    tangramManager.loadScreen(intent.getStringExtra("action"));
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // The host is released before the engine's view is unbound and the engine destroyed.
        // Unregistering from EventBus here pairs with the registration in onCreate.
        if (tangramManager != null) {
            tangramManager.release();
        }

        if (engine != null) {
            engine.unbindView();
            engine.destroy();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJSMessageEvent(PageInfo event) {
        // Forwards the event's label as a key, the same path the lifecycle methods use with fixed
        // strings.
        tangramManager.loadScreenByKey(event.label);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tangramManager != null)
            tangramManager.loadScreenByKey("onPause");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerDurationChanged(PlaybackProgressEvent event) {
        // Each player event maps to one fixed key; the event's contents are not read.
        tangramManager.loadScreenByKey("DurationChange");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerMetadataChangedEvent(MediaChangedEvent info) {
        tangramManager.loadScreenByKey("PlayerMetadataChange");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerQueueChangedEvent(PlaylistChangedEvent info) {
        tangramManager.loadScreenByKey("PlayerQueueChange");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerStateEvent(PlaybackStateChanged appMusicInfo) {
        tangramManager.loadScreenByKey("PlayerStateChange");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tangramManager != null)
            tangramManager.loadScreenByKey("onResume");
    }

    /**
     * truncateCards(0, ...) can throw JSONException; it is printed and the current cards are left
     * as they are.
     */
    public void renderJson(JSONObject array) {
        try {

            tangramManager.truncateCards(0, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setupTransitions() {
        // Window transitions exist only from Lollipop on. One 350 ms decelerating fade serves as
        // both enter and exit transition; it is set before setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade ts = new Fade();
            ts.setInterpolator(new DecelerateInterpolator());
            ts.setDuration(350);
            getWindow().setExitTransition(ts);
            getWindow().setEnterTransition(ts);
        }
    }




}
