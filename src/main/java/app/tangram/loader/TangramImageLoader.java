package app.tangram.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import app.tangram.view.widget.RoundedBitmapDrawable;

import c.n.a.d0;
import c.n.a.e_2;
import c.n.a.r;
import c.n.a.u;
import c.n.a.y;

import com.tmall.wireless.vaf.virtualview.Helper.ImageLoader;
import com.tmall.wireless.vaf.virtualview.view.image.ImageBase;

/**
 * Values containing "http" are loaded as URLs. Anything else is decoded as base64 image bytes.
 */
public class TangramImageLoader implements ImageLoader.IImageLoaderAdapter {
    @Override
    public void bindImage(String url, ImageBase imageView, int width, int height) {

        if(url == null || url.isEmpty()) return;
        if(url.contains("http")) {

            y creator = u.a().a(url);
            creator.a(r.OFFLINE, new r[0]);
            ImageView v = (ImageView) imageView.getNativeView();

            // On error, a fresh request for the same URL is built without the OFFLINE option set
            // above and bound to the same view.
            creator.a((ImageView) imageView.getNativeView(), new e_2() {
                @Override
                public void a(Exception e) {

                    y creatorNet = u.a().a(url);
                    creatorNet.a((ImageView) imageView.getNativeView(), null);

                }
            });
        } else {
            // Invalid base64 throws here. Bytes that are not an image give a null bitmap, which is
            // still passed to setBitmap.
            byte[] imageData = Base64.decode(url, 0);
            Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            imageView.setBitmap(image);
        }
    }

    @Override
    public void getBitmap(String url, int width, int height, ImageLoader.Listener listener) {
        u.a().a(url).a(new TangramImageLoader.BitmapLoadCallback(listener));
    }

    /**
     * The constructor sets only listener. target and url must be assigned before a result arrives.
     */
    public static class BitmapLoadCallback implements d0 {

        public String url;
        public ImageBase target;
        public ImageLoader.Listener listener;
        public BitmapLoadCallback(ImageLoader.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void a(Bitmap bitmap, u.d_2 loadedFrom) {
            // A positive border radius wraps the bitmap in a rounded drawable.
            if(target.getBorderRadius() > 0) {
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
        public void a(Exception e, Drawable placeholder) {
            // Requests the same URL again with this same callback, then reports the failure.
            u.a().a(url).a(this);
            if (listener!= null) {
                listener.onImageLoadFailed();
            }
        }

        @Override
        public void a(Drawable placeHolderDrawable) {
            target.setBitmap(null);
        }
    }
}
