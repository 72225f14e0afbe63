package app.player.notification;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Artwork target. When a bitmap arrives, it becomes the large icon and the last built notification
 * is reposted under NOTIFY_TAG.
 */
public class NotificationArtCallback implements Target {
    public final MediaNotificationManager owner;

    public NotificationArtCallback(MediaNotificationManager mediaNotificationManager) {
        owner = mediaNotificationManager;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // Skipped until buildNotification has created a builder.
        if (bitmap != null && owner.builder != null) {
            owner.builder.setLargeIcon(bitmap);
            owner.notificationManager.notify(MediaNotificationManager.NOTIFY_TAG, owner.builder.build());
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {

    }

    /**
     * A failed load leaves the default icon in place.
     */
    @Override
    public void onBitmapFailed(Exception exception, Drawable drawable) {

    }
}
