package app.player.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;

import androidx.core.app.NotificationCompat;

import com.media.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.callarel.myplayer.player.model.MediaModel;
import com.callarel.myplayer.player.service.MusicPlayer;

import app.player.controller.PlayerController.InstanceHolder;

/**
 * Builds the media-style playback notification and handles its button broadcasts. It is registered
 * as a receiver exactly while foreground is true.
 */
public class MediaNotificationManager extends BroadcastReceiver {
    public static final String NOTIFY_NEXT = "____next";
    public static final String NOTIFY_PAUSE = "____pause";
    public static final String NOTIFY_PLAY = "____play";
    public static final String NOTIFY_PREV = "____prev";
    public static final String NOTIFY_STOP = "____stop";
    public static final int NOTIFY_TAG = 1019;
    public NotificationCompat.Builder builder;
    public Target artTarget;

    public boolean foreground = false;
    public Handler handler = new Handler();
    public final MusicPlayer player;
    public MediaSessionCompat.Token sessionToken;
    public final NotificationManager notificationManager;
    public final PendingIntent nextPendingIntent;
    public final PendingIntent prevPendingIntent;
    public final PendingIntent stopPendingIntent;
    public final PendingIntent pausePendingIntent;
    public final PendingIntent playPendingIntent;

    public MediaNotificationManager(MusicPlayer mediaPlayer) throws RemoteException {
        player = mediaPlayer;
        MediaSessionCompat.Token token = player.getSessionToken();
        // sessionToken is still null at this point, so it takes the player's token whenever that
        // token is non-null.
        if (sessionToken == null && token != null) {
            sessionToken = token;
        } else if (sessionToken != null && !sessionToken.equals(token)) {
            sessionToken = token;
        }

        notificationManager = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        String packageName = player.getPackageName();

        // All five broadcasts share request code 1430 but carry different actions, so they remain
        // distinct PendingIntents. FLAG_CANCEL_CURRENT replaces earlier copies.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        // setPackage limits delivery to receivers inside this app.
        pausePendingIntent = PendingIntent.getBroadcast(player, 1430,
                new Intent(NOTIFY_PAUSE).setPackage(packageName), flags);
        playPendingIntent = PendingIntent.getBroadcast(player, 1430,
                new Intent(NOTIFY_PLAY).setPackage(packageName), flags);
        prevPendingIntent = PendingIntent.getBroadcast(player, 1430,
                new Intent(NOTIFY_PREV).setPackage(packageName), flags);
        nextPendingIntent = PendingIntent.getBroadcast(player, 1430,
                new Intent(NOTIFY_NEXT).setPackage(packageName), flags);
        stopPendingIntent = PendingIntent.getBroadcast(player, 1430,
                new Intent(NOTIFY_STOP).setPackage(packageName), flags);

        // Clears every notification posted by this app, not only NOTIFY_TAG.
        notificationManager.cancelAll();
    }

    /**
     * Returns null when no media is current, and callers then post nothing. Each call replaces
     * builder, which the artwork callback reuses.
     */
    public final Notification buildNotification() {
        MediaModel media = InstanceHolder.instance.getCurrentMedia();
        if (media == null) {
            return null;
        }
        Uri uri = media.artworkUrl == null ? null : Uri.parse(media.artworkUrl);
        Bitmap bitmap = BitmapFactory.decodeResource(player.getResources(), R.drawable.ic_notification);

        // The channel id is the package name and must match the builder's channel id. The channel
        // is created once, with low importance so that updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(player.getPackageName()) == null) {
            NotificationChannel channel = new NotificationChannel(player.getPackageName(), player.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(player.getString(R.string.app_name));
            notificationManager.createNotificationChannel(channel);
        }

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        builder = new NotificationCompat.Builder(player, player.getPackageName());
        builder.addAction(R.drawable.ic_skip_previous_black_24dp, "Previous", prevPendingIntent);
        // play state 0 means playing
        if (InstanceHolder.instance.getPlayState() == 0) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_pause_black_24dp, "Pause", pausePendingIntent));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_play_arrow_black_24dp, "Play", playPendingIntent));
        }
        builder.addAction(R.drawable.ic_skip_next_black_24dp, "Next", nextPendingIntent);

        // Compact view shows action index 1, which is the play or pause button only while Previous
        // is added first.
        builder.setStyle(mediaStyle.setShowActionsInCompactView(1).setShowCancelButton(true)
                .setCancelButtonIntent(stopPendingIntent)
                .setMediaSession(sessionToken)).setDeleteIntent(stopPendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true);

        Intent intent = player.getPackageManager().getLaunchIntentForPackage(player.getPackageName());
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(player, 1430, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentTitle(media.title)
                .setContentText(media.subtitle)
                .setLargeIcon(bitmap);


        // When not in foreground, any foreground state is dropped and its notification removed. In
        // foreground, the notification is ongoing only while play state is 0.
        if (!foreground) {
            player.stopForeground(true);
        } else {
            builder.setOngoing(InstanceHolder.instance.getPlayState() == 0);
        }

        // Artwork loads asynchronously through artTarget, which is created once and reused. The
        // notification returned below still carries the default large icon.
        if (uri != null) {
            if (artTarget == null) {
                artTarget = new NotificationArtCallback(this);
            }
            RequestCreator request = Picasso.get().load(uri);
            request.resize(150, 150);
            request.centerCrop(Gravity.CENTER);
            request.into(artTarget);
        }


        return builder.build();
    }

    /**
     * Acts only while foreground. An IllegalArgumentException from unregistering is ignored so
     * that stopForeground still runs.
     */
    public void stopForegroundService() {
        if (foreground) {
            foreground = false;
            try {
                notificationManager.cancel(NOTIFY_TAG);
                player.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
            }
            player.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is ignored. Unknown actions match no case and do nothing.
        String str = intent.getAction();
        if (str == null) {
            return;
        }

        switch (str) {
            case NOTIFY_PAUSE:
                InstanceHolder.instance.pause();
                break;
            case NOTIFY_PLAY:
                InstanceHolder.instance.play();
                break;
            case NOTIFY_NEXT:
                InstanceHolder.instance.playNext();
                break;
            case NOTIFY_PREV:
                InstanceHolder.instance.playPrevious();
                break;
            // Stop also leaves foreground and unregisters this receiver.
            case NOTIFY_STOP:
                InstanceHolder.instance.stopPlaybackAndMonitor();
                stopForegroundService();
                break;
        }
    }


    /**
     * Debounced: each call drops anything still queued and runs 200 ms later, so a burst of calls
     * posts a single update. A command of 4 leaves foreground.
     */
    public void updateNotification(final MediaModel media, final int command) {
        if (handler == null) {
            handler = new Handler();
        }
        // A null token removes every callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (command == 4) {
                    stopForegroundService();
                } else {
                    // Already foreground: the notification is reposted. The service stays
                    // foreground only while playing; otherwise stopForeground(false) detaches it
                    // but keeps the notification.
                    if (foreground) {
                        Notification build = buildNotification();
                        if (build != null) {
                            notificationManager.notify(NOTIFY_TAG, build);
                            if (InstanceHolder.instance.isPlaying()) {
                                player.startForeground(NOTIFY_TAG, build);
                            } else {
                                player.stopForeground(false);
                            }
                        }
                    } else if (!foreground) {
                        Notification build2 = buildNotification();
                        if (build2 != null) {
                            // First show: the receiver is registered before going foreground.
                            // foreground becomes true only if a notification was built, so a null
                            // build is retried on the next call.
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(NOTIFY_NEXT);
                            intentFilter.addAction(NOTIFY_PAUSE);
                            intentFilter.addAction(NOTIFY_PLAY);
                            intentFilter.addAction(NOTIFY_PREV);
                            intentFilter.addAction(NOTIFY_STOP);
                            player.registerReceiver(MediaNotificationManager.this, intentFilter);
                            player.startForeground(NOTIFY_TAG, build2);
                            foreground = true;
                        }
                    }
                }
            }
        }, 200);

    }


}
