/*
 * Loads images for virtual views through Picasso. bindImage treats a string containing "http" as a
 * URL: it first tries Picasso without the network and falls back to a normal request on failure.
 * Any other string is decoded as Base64 bitmap data. getBitmap loads a bitmap for a listener
 * through a BitmapLoadCallback, which stays in a static set until the load settles.
 */
package app.tangram.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import app.tangram.view.widget.RoundedBitmapDrawable;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.tmall.wireless.vaf.virtualview.Helper.ImageLoader;
import com.tmall.wireless.vaf.virtualview.view.image.ImageBase;

import java.util.HashSet;
import java.util.Set;

public class TangramImageLoader implements ImageLoader.IImageLoaderAdapter {
    @Override
    public void bindImage(String url, ImageBase imageView, int width, int height) {

        // Null or empty strings leave the view untouched.
        if(url == null || url.isEmpty()) return;
        if(url.contains("http")) {

            // OFFLINE keeps the first request off the network; only its onError issues a normal
            // request.
            RequestCreator creator = Picasso.get().load(url);
            creator.networkPolicy(NetworkPolicy.OFFLINE);

            creator.into((ImageView) imageView.getNativeView(), new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {

                    RequestCreator creatorNet = Picasso.get().load(url);
                    creatorNet.into((ImageView) imageView.getNativeView(), null);

                }
            });
        } else {
            // Any non-URL string must be Base64 image data; it is decoded synchronously on the
            // calling thread.
            byte[] imageData = Base64.decode(url, Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            imageView.setBitmap(image);
        }
    }

    @Override
    public void getBitmap(String url, int width, int height, ImageLoader.Listener listener) {
        TangramImageLoader.BitmapLoadCallback callback = new TangramImageLoader.BitmapLoadCallback(listener);
        callback.url = url;
        // url is set before the request so that onBitmapFailed can retry it.
        BitmapLoadCallback.loading.add(callback);
        Picasso.get().load(url).into(callback);
    }

    /**
     * The constructor sets only listener; url must be assigned before a result arrives. Without a
     * target (getBitmap's case) only the listener gets the result.
     */
    public static class BitmapLoadCallback implements Target {
        /** Picasso holds a target only weakly, so each callback is kept here until its load ends. */
        public static final Set<BitmapLoadCallback> loading = new HashSet<>();

        public String url;
        public ImageBase target;
        public ImageLoader.Listener listener;
        public BitmapLoadCallback(ImageLoader.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Removed first, so a success after a retry also releases the callback.
            loading.remove(this);
            if (target == null) {
                // getBitmap's load: only the listener shows it
            } else if(target.getBorderRadius() > 0) {
                // A positive border radius wraps the bitmap in a rounded drawable; otherwise the
                // bitmap is set as is.
                RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(target.getNativeView().getResources(), bitmap, target.getBorderRadius());
                target.setImageDrawable(drawable, true);
            } else {
                target.setBitmap(bitmap, true);

            }
            if (listener != null) {
                listener.onImageLoadSuccess(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable placeholder) {
            // Requests the URL once more with this same callback, then reports the failure.
            if (url != null) Picasso.get().load(url).into(this);
            else loading.remove(this);
            // Cleared after the retry is issued, so a second failure takes the else branch, drops
            // the callback from the set and stops retrying. The listener is told of each failure,
            // the first one included.
            url = null;
            if (listener!= null) {
                listener.onImageLoadFailed();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Clears a bound target while the load is pending.
            if (target != null) target.setBitmap(null);
        }
    }
}
