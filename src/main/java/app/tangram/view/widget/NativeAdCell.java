/*
 * Virtual-view cell that hosts a native ad layout from the ads library. Its one custom attribute
 * is the ad unit key, stored directly or handed to the view cache when it is an expression. When
 * attribute parsing finishes, loadFacebookNativeAd is started with that key and the inner view.
 * Measurement and layout are forwarded to the inner NativeAdLayoutView, which is also the native
 * view handed to the framework.
 */
package app.tangram.view.widget;

import android.content.Context;
import android.view.View;

import ads.style.NativeAdLoader;

import com.facebook.ads.NativeAdLayout;
import com.libra.Utils;
import com.libra.expr.common.StringSupport;
import com.tmall.wireless.vaf.framework.VafContext;
import com.tmall.wireless.vaf.virtualview.core.IView;
import com.tmall.wireless.vaf.virtualview.core.ViewBase;
import com.tmall.wireless.vaf.virtualview.core.ViewCache;

public class NativeAdCell extends ViewBase {

    /**
     * Id for "unitKey", resolved once from the string loader; setAttribute compares incoming keys
     * against it.
     */
    public int unitKeyId;
    /**
     * Null until a literal unit key is parsed; it is passed as it stands to the loader.
     */
    public String adUnitKey;
    /**
     * Created once per cell in the constructor and reused across every rebind.
     */
    public NativeAdLayoutView adView;

    public NativeAdCell(VafContext context, ViewCache cache) {
        super(context, cache);
        this.adView = new NativeAdLayoutView(context.forViewConstruction());
        StringSupport stringLoader = context.getStringLoader();
        this.unitKeyId = stringLoader.getStringId("unitKey", false);
    }

    @Override
    public void comLayout(int l, int t, int r, int b) {
        super.comLayout(l, t, r, b);
        // The base layout runs first, then the ad view is placed at the same coordinates.
        this.adView.layout(l, t, r, b);
    }

    @Override
    public boolean setAttribute(int key, float value) {
        // Numeric values for the unit key are accepted and ignored, so they never reach the base
        // class; other keys go to super.
        return key == this.unitKeyId ? true : super.setAttribute(key, value);
    }

    @Override
    public boolean setAttribute(int key, String value) {
        if (key == this.unitKeyId) {
            // When Utils.isEL(value) holds, the value goes to mViewCache with type 2 and adUnitKey
            // is left unchanged.
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.unitKeyId, value, 2);
            } else {
                this.adUnitKey = value;
            }
            return true;
        }

        return super.setAttribute(key, value);
    }

    @Override
    public int getComMeasuredHeight() {
        // Sizes come from the inner view, so onComMeasure must have run before these are read.
        return this.adView.getMeasuredHeight();
    }

    @Override
    public int getComMeasuredWidth() {
        return this.adView.getMeasuredWidth();
    }

    @Override
    public View getNativeView() {
        return this.adView;
    }

    @Override
    public void onComLayout(boolean changed, int l, int t, int r, int b) {
        this.adView.layout(l, t, r, b);
    }

    @Override
    public void onComMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.adView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onParseValueFinished() {
        super.onParseValueFinished();
        // Called on every parse completion, so each rebind starts a new load into the same adView,
        // even with an unchanged key.
        NativeAdLoader.loadFacebookNativeAd(this.mContext.forViewConstruction(), this.adUnitKey, this.adView);
    }

    @Override
    public void reset() {
        super.reset();
        // Bound data is cleared after the base reset; adUnitKey and adView are kept for the next
        // bind.
        this.mData = null;
    }

    /**
     * Factory the framework calls to create a new cell for each instance.
     */
    public static class Builder implements IBuilder {
        @Override
        public ViewBase build(VafContext context, ViewCache cache) {
            return new NativeAdCell(context, cache);
        }
    }

    /**
     * Transparent NativeAdLayout that meets IView by forwarding each framework measure and layout
     * call to the platform View methods.
     */
    public class NativeAdLayoutView extends NativeAdLayout implements IView {
        public NativeAdLayoutView(Context context) {
            super(context);
            this.setBackgroundColor(0);
        }

        @Override
        public void comLayout(int l, int t, int r, int b) {
            this.layout(l, t, r, b);
        }

        @Override
        public int getComMeasuredHeight() {
            return this.getMeasuredHeight();
        }

        @Override
        public int getComMeasuredWidth() {
            return this.getMeasuredWidth();
        }

        @Override
        public void measureComponent(int widthMeasureSpec, int heightMeasureSpec) {
            this.measure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public void onComLayout(boolean changed, int l, int t, int r, int b) {
            this.layout(l, t, r, b);
        }

        @Override
        public void onComMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            this.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
