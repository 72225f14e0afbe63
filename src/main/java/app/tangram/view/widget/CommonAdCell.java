/*
 * Virtual-view cell that hosts a styled native ad view. Attribute parsing stores an ad unit key
 * and a native type, or hands expression values to the view cache. When parsing finishes, the
 * native type is applied to the ad view only if it changed, and an ad load is started with the
 * unit key. Measurement and layout go straight to the inner AdLayoutView, which is also the native
 * view the framework shows.
 */
package app.tangram.view.widget;

import android.content.Context;
import android.view.View;

import ads.style.NativeAdLoader;
import ads.style.StyledNativeAdView;

import com.libra.Utils;
import com.libra.expr.common.StringSupport;
import com.tmall.wireless.vaf.framework.VafContext;
import com.tmall.wireless.vaf.virtualview.core.IView;
import com.tmall.wireless.vaf.virtualview.core.ViewBase;
import com.tmall.wireless.vaf.virtualview.core.ViewCache;

public class CommonAdCell extends ViewBase {

    /**
     * Resolved once in the constructor from the string loader; setAttribute compares incoming keys
     * against these ids.
     */
    public int unitKeyId;
    public String adUnitKey;
    /**
     * Created in the constructor before any attribute arrives, so nativeType is still null there;
     * the parsed type is applied later in onParseValueFinished.
     */
    public AdLayoutView adView;

    public int nativeTypeId;
    public String nativeType;
    /**
     * Native type last pushed to adView, kept so that an unchanged value does not call
     * setNativeType again.
     */
    public String appliedNativeType;

    public CommonAdCell(VafContext context, ViewCache cache) {
        super(context, cache);
        StringSupport stringLoader = context.getStringLoader();
        this.adView = new AdLayoutView(this.mContext.forViewConstruction(), this.nativeType);
        this.unitKeyId = stringLoader.getStringId("unitKey", false);
        this.nativeTypeId = stringLoader.getStringId("nativeType", false);
    }

    @Override
    public void comLayout(int l, int t, int r, int b) {
        super.comLayout(l, t, r, b);
        // The base layout runs first, then the ad view is placed at the same coordinates.
        this.adView.layout(l, t, r, b);
    }

    @Override
    public boolean setAttribute(int key, float value) {
        // A numeric value for the unit key is accepted and dropped, so it never reaches the base
        // class; other keys go to super.
        return key == this.unitKeyId ? true : super.setAttribute(key, value);
    }

    @Override
    public boolean setAttribute(int key, String value) {
        if (key == this.unitKeyId) {
            // When Utils.isEL(value) holds, the value goes to mViewCache with type 2 instead of the
            // field.
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.unitKeyId, value, 2);
            } else {
                this.adUnitKey = value;
            }
            return true;
        } else if (key == this.nativeTypeId) {
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.nativeTypeId, value, 2);
            } else {
                this.nativeType = value;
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
        // The first parse always applies, because appliedNativeType starts null. For example,
        // "small" then "small" calls setNativeType once, and a later "large" calls it again.
        if (this.appliedNativeType == null || !this.nativeType.equals(this.appliedNativeType)) {
            this.appliedNativeType = this.nativeType;
            this.adView.setNativeType(this.appliedNativeType);
        }
        // The load starts on every parse completion, even when the unit key and type are
        // unchanged.
        NativeAdLoader.loadGoogleNativeAd(this.mContext.forViewConstruction(), this.adUnitKey, this.adView);
    }

    @Override
    public void reset() {
        super.reset();
        // After the base reset the bound data reference is also cleared; adView, adUnitKey and
        // appliedNativeType are kept.
        this.mData = null;
    }

    /**
     * Factory the framework calls to create a new cell for each instance it needs.
     */
    public static class Builder implements IBuilder {
        @Override
        public ViewBase build(VafContext context, ViewCache cache) {
            return new CommonAdCell(context, cache);
        }
    }

    /**
     * Inner ad view that meets the framework's IView by forwarding each measure and layout call to
     * the platform View methods. Its background is set to colour 0, which is fully transparent.
     */
    public class AdLayoutView extends StyledNativeAdView implements IView {

        public AdLayoutView(Context context, String nativeType) {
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
