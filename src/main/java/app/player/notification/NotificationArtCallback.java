package app.player.notification;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import c.n.a.d0;
import c.n.a.u;

/**
 * Artwork target. When a bitmap arrives, it becomes the large icon and the last built notification
 * is reposted under NOTIFY_TAG.
 */
public class NotificationArtCallback implements d0 {
    public final MediaNotificationManager owner;

    public NotificationArtCallback(MediaNotificationManager mediaNotificationManager) {
        owner = mediaNotificationManager;
    }

    @Override
    public void a(Bitmap bitmap, u.d_2 loadedFrom) {
        // Skipped until buildNotification has created a builder.
        if (bitmap != null && owner.builder != null) {
            owner.builder.setLargeIcon(bitmap);
            owner.notificationManager.notify(MediaNotificationManager.NOTIFY_TAG, owner.builder.build());
        }
    }

    @Override
    public void a(Drawable drawable) {

    }

    /**
     * A failed load leaves the default icon in place.
     */
    @Override
    public void a(Exception exception, Drawable drawable) {

    }
}
